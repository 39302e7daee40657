/*
 * Holds aggregated usage totals and per-category personalization progress; it computes none of
 * these values itself.
 */
package com.elsalin.ime.data

data class UsageStatsSummary(
    val totalDictations: Int,
    val totalCharacters: Int,
    val averageWpm: Int,
    val savedMinutes: Int,
    val overallPersonalizationPercent: Int,
    val categoryProgress: Map<String, Float>
)
