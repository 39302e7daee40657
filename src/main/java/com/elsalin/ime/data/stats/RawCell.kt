package com.elsalin.ime.data.stats

/** Raw heatmap cell for one day; record is null when that day has no stats. */
internal data class RawCell(
    val dateKey: Int,
    val dateLabel: String,
    val record: DailyStatsRecord?,
)
