/*
 * Sorts by the selected downloadsTotal in descending order, because the arguments are swapped
 * before compareValues.
 */
package com.elsalin.ime.bazaar

class MarketDownloadsTotalComparator<T>(
    private val selector: (T) -> BazaarMarketStats
) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(selector(b).downloadsTotal, selector(a).downloadsTotal)
}
