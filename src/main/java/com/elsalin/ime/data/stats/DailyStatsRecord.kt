/*
 * Holds one day's aggregated usage counters, keyed by an integer date: voice, keyboard,
 * writing-help, snippet, prediction and cloud token figures, plus 24-slot hourly lists and
 * string-keyed breakdown maps. The totals below are computed from the stored fields on each read.
 */
package com.elsalin.ime.data.stats

/** 单日聚合指标 */
data class DailyStatsRecord(
    val dateKey: Int,
    val voiceChars: Int = 0,
    val voiceCount: Int = 0,
    val voiceDurationMs: Long = 0L,
    val voiceLatencySumMs: Long = 0L,
    val voiceLatencyCount: Int = 0,
    val helpWriteRawChars: Int = 0,
    val helpWritePolishedChars: Int = 0,
    val helpWriteCount: Int = 0,
    val keyChars: Int = 0,
    val keyCommits: Int = 0,
    val offlineCount: Int = 0,
    val cloudCount: Int = 0,
    val snippetHits: Int = 0,
    val snippetSavedChars: Int = 0,
    val predictionHits: Int = 0,
    val predictionSavedKeys: Int = 0,
    val jevAdopts: Int = 0,
    val hourlyVoiceChars: List<Int> = List(24) { 0 },
    val hourlyKeyChars: List<Int> = List(24) { 0 },
    val schemeChars: Map<String, Int> = emptyMap(),
    /** 意图桶命中次数 */
    val intentCounts: Map<String, Int> = emptyMap(),
    /** 按应用统计的命中次数 */
    val appCounts: Map<String, Int> = emptyMap(),
    /** 样式档位命中次数 */
    val styleCounts: Map<String, Int> = emptyMap(),
    // ===== 云端 token 用量（按日聚合）=====
    val cloudPromptTokens: Long = 0L,
    val cloudCachedTokens: Long = 0L,
    val cloudCompletionTokens: Long = 0L,
    val cloudReasoningTokens: Long = 0L,
    val cloudEstimatedTokenCalls: Int = 0,
    // ===== 语音时长按云端/离线拆分 =====
    val cloudVoiceDurationMs: Long = 0L,
    val offlineVoiceDurationMs: Long = 0L,
    // ===== 云端模型 token 拆分 =====
    /** 云端 token 按模型维度拆分 */
    val tokenByModel: Map<String, Long> = emptyMap(),
    /** 云端 token 按 feature 维度拆分 */
    val tokenByFeature: Map<String, Long> = emptyMap()
) {
    // Counts only voice and keyed characters, not help-write ones: 120 voice plus 30 keyed gives
    // 150.
    val totalChars: Int get() = voiceChars + keyChars
    // A day with only cloud tokens or snippet hits still reads as inactive, since neither is
    // checked here.
    val hasActivity: Boolean
        get() = totalChars > 0 || voiceCount > 0 || keyCommits > 0 || jevAdopts > 0
    // Each part is clamped at zero so a negative count cannot lower the sum, and cached tokens are
    // left out: prompt 100, completion 40, reasoning -5 gives 140.
    val totalCloudTokens: Long
        get() = cloudPromptTokens.coerceAtLeast(0L) +
                cloudCompletionTokens.coerceAtLeast(0L) +
                cloudReasoningTokens.coerceAtLeast(0L)
}
