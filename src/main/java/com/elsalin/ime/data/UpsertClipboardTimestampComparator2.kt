/*
 * Orders clipboard entries newest first by timestamp, the same ordering as
 * UpsertClipboardTimestampComparator.
 */
package com.elsalin.ime.data

import kotlin.comparisons.compareValues

class UpsertClipboardTimestampComparator2 : Comparator<ClipboardEntry> {
    override fun compare(o1: ClipboardEntry, o2: ClipboardEntry): Int {
        return compareValues(o2.timestamp, o1.timestamp)
    }
}
