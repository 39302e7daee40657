/*
 * Choices for how long history is kept, each with a label and a maximum age.
 */
package com.elsalin.ime.data

enum class HistoryRetention(val label: String, val maxAgeMs: Long?) {
    FOREVER("永久保留", null),
    /**
     * 30L × 24 × 60 × 60 × 1000 = 2,592,000,000 ms; the L makes the math use Long, since this
     * value is past Int's range.
     */
    DAYS_30("保留 30 天", 30L * 24 * 60 * 60 * 1000),
    DAYS_7("保留 7 天", 7L * 24 * 60 * 60 * 1000),
    HOURS_24("保留 24 小时", 24L * 60 * 60 * 1000),
    NEVER("从不保留", 0L),
}
