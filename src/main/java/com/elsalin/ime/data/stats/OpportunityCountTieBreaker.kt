/*
 * Extends a base FeatureCounter comparator by ordering its ties on opportunityCount ascending, so
 * a counter with fewer opportunities comes first.
 */
package com.elsalin.ime.data.stats

import com.elsalin.ime.ime.jev.memory.FeatureCounter
import java.util.Comparator

/** 次级 opportunityCount — 升序。 */
internal class OpportunityCountTieBreaker(
    private val base: Comparator<FeatureCounter>,
) : Comparator<FeatureCounter> {
    override fun compare(a: FeatureCounter, b: FeatureCounter): Int {
        val r = base.compare(a, b)
        if (r != 0) return r
        return compareValues(a.opportunityCount, b.opportunityCount)
    }
}
