/*
 * Wraps a comparator; only when it reports a tie are entries ordered by createdAt, larger value
 * first.
 */
package com.elsalin.ime.network

import com.elsalin.ime.data.DictionaryEntry

internal class CreatedAtTieBreaker<T>(private val thisComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val res = thisComparator.compare(a, b)
        if (res != 0) return res
        // Passing b before a gives descending order; non-DictionaryEntry elements throw
        // ClassCastException.
        return compareValues(
            (b as DictionaryEntry).createdAt,
            (a as DictionaryEntry).createdAt
        )
    }
}
