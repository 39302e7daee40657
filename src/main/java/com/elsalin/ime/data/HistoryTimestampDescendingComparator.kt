/*
 * Orders history records newest first by comparing their timestamps with the arguments swapped.
 */
package com.elsalin.ime.data

import kotlin.comparisons.compareValues

class HistoryTimestampDescendingComparator : Comparator<HistoryRecord> {
    override fun compare(o1: HistoryRecord, o2: HistoryRecord): Int =
        compareValues(o2.timestamp, o1.timestamp)
}
