/*
 * Breaks base-comparator ties by progress ratio currentCount over requiredCount, highest first.
 */
package com.elsalin.ime.data.stats

import java.util.Comparator
import kotlin.ranges.coerceAtLeast

/** 次级 ratio 降序。 */
internal class RatioTieBreaker(
    private val base: Comparator<JevStyleDnaItem>,
) : Comparator<JevStyleDnaItem> {
    override fun compare(a: JevStyleDnaItem, b: JevStyleDnaItem): Int {
        val r = base.compare(a, b)
        if (r != 0) return r
        // ratioA holds b's ratio and ratioB holds a's, which yields descending order; a
        // requiredCount of 0 or below is raised to 1, so 3 of 0 counts as 3.0.
        val ratioA = b.currentCount.toFloat() / b.requiredCount.coerceAtLeast(1)
        val ratioB = a.currentCount.toFloat() / a.requiredCount.coerceAtLeast(1)
        return compareValues(ratioA, ratioB)
    }
}
