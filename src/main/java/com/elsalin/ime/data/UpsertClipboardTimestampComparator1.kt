/*
 * Orders clipboard entries by timestamp, newest first; equal timestamps compare as zero.
 */
package com.elsalin.ime.data

import kotlin.comparisons.compareValues

class UpsertClipboardTimestampComparator : Comparator<ClipboardEntry> {
    override fun compare(o1: ClipboardEntry, o2: ClipboardEntry): Int =
        compareValues(o2.timestamp, o1.timestamp)
}
