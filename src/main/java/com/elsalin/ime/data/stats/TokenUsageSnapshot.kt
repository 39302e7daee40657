/*
 * Carries usage totals for one stats time range: token counts by kind, voice durations, and
 * per-feature and per-model shares.
 */
package com.elsalin.ime.data.stats

/**
 * Billed count example: total 1000 minus cached 300 gives 700; cached above total clamps to 0.
 */
data class TokenUsageSnapshot(
    val range: StatsTimeRange,
    val hasData: Boolean,
    val totalTokens: Long,
    val promptTokens: Long,
    val cachedTokens: Long,
    val uncachedPromptTokens: Long,
    val visibleOutputTokens: Long,
    val reasoningTokens: Long,
    val cacheHitPercent: Int,
    val estimatedCallCount: Int,
    val cloudVoiceDurationMs: Long,
    val offlineVoiceDurationMs: Long,
    val offlineSavedCloudCalls: Int,
    val byFeature: List<TokenShareItem>,
    val byModel: List<TokenShareItem>
) {
    /** Tokens billed at full price: everything except the cached part of the prompt. */
    val effectiveBilledTokens: Long
        get() = (totalTokens - cachedTokens).coerceAtLeast(0L)
}
