/*
 * Combines a caller-supplied comparator with a stats lookup, so elements of any type sort by the
 * primary rule first and then by recent downloads.
 */
package com.elsalin.ime.bazaar

import java.util.Comparator

/**
 * Applies [comparator] first; on ties, orders by 7-day downloads, highest first.
 */
internal class MarketStatsDescendingComparator<T>(
    private val comparator: Comparator<T>,
    private val statsSelector: (T) -> BazaarMarketStats,
) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val comparison = comparator.compare(first, second)
        return if (comparison != 0) {
            comparison
        } else {
            // Arguments are swapped to sort descending: if first has 500 and second has 200,
            // compareValues(200, 500) is negative, so first comes first.
            compareValues(
                statsSelector(second).downloads7d,
                statsSelector(first).downloads7d,
            )
        }
    }
}
