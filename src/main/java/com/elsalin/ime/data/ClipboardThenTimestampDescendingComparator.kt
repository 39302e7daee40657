/*
 * Wraps a base comparator and breaks its ties by putting newer timestamps first.
 */
package com.elsalin.ime.data

import kotlin.comparisons.compareValues

class ClipboardThenTimestampDescendingComparator(
    private val baseComparator: Comparator<ClipboardEntry>,
) : Comparator<ClipboardEntry> {
    override fun compare(o1: ClipboardEntry, o2: ClipboardEntry): Int {
        val cmp = baseComparator.compare(o1, o2)
        if (cmp != 0) return cmp
        // The swapped arguments give descending order: timestamps 200 and 100 return a negative
        // value, so 200 goes first.
        return compareValues(o2.timestamp, o1.timestamp)
    }
}
