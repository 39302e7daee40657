/*
 * Puts the item with the larger selected updatedAt first, because the arguments are swapped before
 * compareValues.
 */
package com.elsalin.ime.bazaar

class MarketUpdatedAtComparator<T>(
    private val selector: (T) -> BazaarMarketStats
) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(selector(b).updatedAt, selector(a).updatedAt)
}
