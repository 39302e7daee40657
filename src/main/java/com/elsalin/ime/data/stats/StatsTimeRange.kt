/*
 * Defines the stats time ranges, each with a screen label and a poster badge text.
 */
package com.elsalin.ime.data.stats

enum class StatsTimeRange(val label: String, val posterBadge: String) {
    DAYS_7("近 7 天", "近 7 天"),
    THIS_MONTH("本月", "本月"),
    THIS_YEAR("本年", "年度"),
    ALL("全部", "累计"),
}
