/*
 * Breaks ties left by a base FeatureCounter comparator using emaValue ascending, with the feature
 * key given at construction choosing the direction.
 */
package com.elsalin.ime.data.stats

import com.elsalin.ime.ime.jev.memory.FeatureCounter
import com.elsalin.ime.ime.jev.memory.StyleFeatureKey
import java.util.Comparator

/** 次级 EMA 归一化升序；COMPRESS_LENGTH 取 1 - EMA。 */
internal class EmaTieBreaker(
    private val base: Comparator<FeatureCounter>,
    private val key: StyleFeatureKey,
) : Comparator<FeatureCounter> {
    override fun compare(a: FeatureCounter, b: FeatureCounter): Int {
        val r = base.compare(a, b)
        if (r != 0) return r
        // For COMPRESS_LENGTH the value is flipped to 1 - EMA, so emaValue 0.8 compares as 0.2 and
        // sorts before 0.6 (0.4), putting higher EMA first.
        val emaA = if (key == StyleFeatureKey.COMPRESS_LENGTH) 1.0 - a.emaValue else a.emaValue
        val emaB = if (key == StyleFeatureKey.COMPRESS_LENGTH) 1.0 - b.emaValue else b.emaValue
        return compareValues(emaA, emaB)
    }
}
