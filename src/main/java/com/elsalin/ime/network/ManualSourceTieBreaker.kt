/*
 * Wraps a comparator and breaks its ties by placing entries whose source is MANUAL before all
 * others.
 */
package com.elsalin.ime.network

import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.data.DictionarySource

internal class ManualSourceTieBreaker<T>(private val thisComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val res = thisComparator.compare(a, b)
        if (res != 0) return res
        // false sorts before true, so swapping b and a ranks MANUAL entries first.
        return compareValues(
            (b as DictionaryEntry).source == DictionarySource.MANUAL,
            (a as DictionaryEntry).source == DictionarySource.MANUAL
        )
    }
}
