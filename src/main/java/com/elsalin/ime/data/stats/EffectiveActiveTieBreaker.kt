/*
 * Chains onto a base FeatureCounter comparator and breaks its ties by effectiveActive in natural
 * order, so false sorts before true.
 */
package com.elsalin.ime.data.stats

import com.elsalin.ime.ime.jev.memory.FeatureCounter
import java.util.Comparator

/** 次级 effectiveActive — 升序，false 排前。 */
internal class EffectiveActiveTieBreaker(
    private val base: Comparator<FeatureCounter>,
) : Comparator<FeatureCounter> {
    override fun compare(a: FeatureCounter, b: FeatureCounter): Int {
        val r = base.compare(a, b)
        if (r != 0) return r
        // Operands are not swapped here, which keeps the order ascending.
        return compareValues(a.effectiveActive, b.effectiveActive)
    }
}
