/*
 * Holds one immutable bundle of usage statistics for a single time range, grouped by section:
 * traffic, speed, rhythm, charts, engine shares, snippets, predictions, style data, dictionary,
 * milestones and storage info. All values arrive through the constructor, and the class computes
 * nothing itself.
 */
package com.elsalin.ime.data.stats

/**
 * The constructor enforces no relation between fields, such as totalChars against voiceChars plus
 * keyChars. As a data class, equality compares every field, with lists compared by content. Adding
 * or reordering a field changes copy and positional destructuring. jevAxisTendency is the only
 * nullable field.
 */
data class InsightsSnapshot(
    // Core
    val range: StatsTimeRange,
    val isColdStart: Boolean,

    // Traffic (8)
    val totalChars: Int,
    val voiceChars: Int,
    val keyChars: Int,
    val voiceCount: Int,
    val keyCommits: Int,
    val savedMinutes: Int,
    val averageWpm: Int,
    val hasMeasuredWpm: Boolean,

    // Speed Insight (2)
    val speedMultiplier: Float,
    val avgLatencyMs: Long,

    // Help & Write
    val helpWriteLeverage: Float,
    val offlinePercent: Int,
    val hasOfflineSplitData: Boolean,

    // Rhythm
    val streakDays: Int,
    val activeDaysInRange: Int,
    val lifetimeActiveDays: Int,
    val lifetimeTotalChars: Int,
    val metaphorLine: String,
    val rhythmHeadline: String,

    // 7-day mini bar chart
    val mini7DayChars: List<Int>,

    // Heatmap
    val heatmapDays: List<HeatmapDayCell>,

    // Monthly trend
    val monthlyTrend: List<MonthlyTrendPoint>,

    // Hour distribution
    val hourlyVoiceChars: List<Int>,
    val hourlyKeyChars: List<Int>,

    // Scheme engine
    val schemeShares: List<SchemeShareItem>,
    val intentShares: List<IntentShareItem>,

    // App Scene
    val topAppScenes: List<AppSceneShareItem>,

    // Snippet (2)
    val snippetHits: Int,
    val snippetSavedChars: Int,

    // Prediction (2)
    val predictionHits: Int,
    val predictionSavedKeys: Int,

    // J-EV DNA
    val jevDnaItems: List<JevStyleDnaItem>,
    val jevAxisTendency: JevAxisTendencySummary?,
    val jevSessionCount: Int,
    val jevTotalInteractions: Int,

    // Personal Dictionary & Semantic Graph
    val autoLearnedDictCount: Int,
    val totalDictCount: Int,
    val personalBigramCount: Int,
    val personalTrigramCount: Int,
    val topWordChains: List<String>,

    // Milestones
    val milestones: List<MilestoneItem>,

    // DB info
    val statsDbSizeBytes: Long,
    val statsTrackedDays: Int
)
