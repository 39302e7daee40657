package com.elsalin.ime.ui.screens.insights

import java.io.File

/** Orders files newest first by last-modified time. */
class SharePosterStudioCacheComparator : Comparator<File> {
    /**
     * Arguments are swapped for descending order; missing files report 0 and sort last.
     */
    override fun compare(o1: File, o2: File): Int =
        compareValues(o2.lastModified(), o1.lastModified())
}
