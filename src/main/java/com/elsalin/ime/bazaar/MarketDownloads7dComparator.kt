/*
 * Sorts by the selected downloads7d in descending order, because the arguments are swapped before
 * compareValues.
 */
package com.elsalin.ime.bazaar

class MarketDownloads7dComparator<T>(
    private val selector: (T) -> BazaarMarketStats
) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(selector(b).downloads7d, selector(a).downloads7d)
}
