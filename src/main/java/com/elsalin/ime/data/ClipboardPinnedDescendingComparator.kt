/*
 * Sorts pinned clipboard entries ahead of unpinned ones.
 */
package com.elsalin.ime.data

import kotlin.comparisons.compareValues

class ClipboardPinnedDescendingComparator : Comparator<ClipboardEntry> {
    /**
     * The arguments are swapped, so true sorts before false; equal pin states give 0.
     */
    override fun compare(o1: ClipboardEntry, o2: ClipboardEntry): Int =
        compareValues(o2.isPinned, o1.isPinned)
}
