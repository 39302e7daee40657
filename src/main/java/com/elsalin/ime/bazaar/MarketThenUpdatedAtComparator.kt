/*
 * Applies the previous comparator first, and only on a tie orders by updatedAt descending, with b
 * compared before a.
 */
package com.elsalin.ime.bazaar

class MarketThenUpdatedAtComparator<T>(
    private val previous: Comparator<T>,
    private val selector: (T) -> BazaarMarketStats
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        return compareValues(selector(b).updatedAt, selector(a).updatedAt)
    }
}
