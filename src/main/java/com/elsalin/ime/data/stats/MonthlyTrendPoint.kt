/*
 * One month's voice and keyboard character counts, with a label and a future flag.
 */
package com.elsalin.ime.data.stats

data class MonthlyTrendPoint(
    val year: Int,
    val month: Int,
    val label: String,
    val voiceChars: Int,
    val keyChars: Int,
    val isFuture: Boolean = false,
) {
    /**
     * Recomputed on each read, so 120 voice plus 80 key gives 200.
     */
    val totalChars: Int get() = voiceChars + keyChars
}
