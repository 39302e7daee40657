/*
 * Wraps a base item comparator and consults currentCount only when the base reports a tie,
 * ordering counts descending, so counts 5 and 3 place the 5 first.
 */
package com.elsalin.ime.data.stats

import java.util.Comparator

/** 次级 count 降序。 */
internal class CountTieBreaker(
    private val base: Comparator<JevStyleDnaItem>,
) : Comparator<JevStyleDnaItem> {
    override fun compare(a: JevStyleDnaItem, b: JevStyleDnaItem): Int {
        val r = base.compare(a, b)
        if (r != 0) return r
        return compareValues(b.currentCount, a.currentCount)
    }
}
