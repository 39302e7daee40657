/*
 * One day's totals for a calendar heatmap cell, with the top app and a precomputed intensity
 * level.
 */
package com.elsalin.ime.data.stats

/** 캘린더 히트맵용 일별 요약 셀. */
data class HeatmapDayCell(
    val dateKey: Int,
    val dateLabel: String,
    val voiceChars: Int,
    val keyChars: Int,
    val voiceCount: Int,
    val topAppName: String,
    val intensityLevel: Int
) {
    /**
     * Recomputed on each read, so it always matches the two counts: 120 voice plus 30 key gives
     * 150.
     */
    val totalChars: Int
        get() = voiceChars + keyChars
}
