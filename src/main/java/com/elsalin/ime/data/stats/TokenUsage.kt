/*
 * Records the token counts of one call or a running total, and the getters clamp negative or
 * inconsistent fields when read. plus merges two records, and estimateFromTexts builds an
 * estimated record from the lengths of the input and output texts.
 */
package com.elsalin.ime.data.stats

import kotlin.math.ceil

data class TokenUsage(
    val promptTokens: Long = 0L,
    val cachedTokens: Long = 0L,
    val completionTokens: Long = 0L,
    val reasoningTokens: Long = 0L,
    val totalTokensOverride: Long = 0L,
    val isEstimated: Boolean = false,
) {
    val safePromptTokens: Long
        get() = promptTokens.coerceAtLeast(0L)

    val safeCachedTokens: Long
        get() = cachedTokens.coerceIn(0L, safePromptTokens)

    val uncachedPromptTokens: Long
        get() = (safePromptTokens - safeCachedTokens).coerceAtLeast(0L)

    val visibleOutputTokens: Long
        get() = completionTokens.coerceAtLeast(0L)

    val safeReasoningTokens: Long
        get() = reasoningTokens.coerceAtLeast(0L)

    val totalTokens: Long
        get() {
            val sum = safePromptTokens + visibleOutputTokens + safeReasoningTokens
            // Cached tokens are left out because they are part of the prompt count. An override
            // only wins when it is larger: an override of 50 with a sum of 80 gives 80.
            return if (totalTokensOverride > 0L) maxOf(totalTokensOverride, sum) else sum
        }

    val hasUsage: Boolean
        get() = safePromptTokens > 0L || visibleOutputTokens > 0L || safeReasoningTokens > 0L || totalTokensOverride > 0L

    operator fun plus(other: TokenUsage?): TokenUsage {
        // When one side is null or empty, the other record is returned unchanged and keeps its own
        // override.
        if (other == null || !other.hasUsage) return this
        if (!hasUsage) return other
        return TokenUsage(
            promptTokens = safePromptTokens + other.safePromptTokens,
            cachedTokens = (safeCachedTokens + other.safeCachedTokens).coerceAtMost(safePromptTokens + other.safePromptTokens),
            completionTokens = visibleOutputTokens + other.visibleOutputTokens,
            reasoningTokens = safeReasoningTokens + other.safeReasoningTokens,
            totalTokensOverride = totalTokens + other.totalTokens,
            isEstimated = isEstimated || other.isEstimated,
        )
    }

    companion object {
        /** 本地估算：非 ASCII 字符（如中文）按更高权重计，非空文本至少 1。 */
        private fun estimateTokens(text: String): Long {
            // Text made only of whitespace counts as 0, not 1.
            if (text.isBlank()) return 0L
            var asciiChars = 0
            var other = 0
            text.forEach { ch ->
                if (ch.code <= 127) asciiChars++ else other++
            }
            // For example, "ab中" gives 2*0.3+0.8=1.4, which rounds up to 2.
            val estimated = asciiChars * 0.3 + other * 0.8
            return ceil(estimated).toLong().coerceAtLeast(1L)
        }

        fun estimateFromTexts(inputText: String, outputText: String): TokenUsage {
            val prompt = estimateTokens(inputText)
            val completion = estimateTokens(outputText)
            return TokenUsage(
                promptTokens = prompt,
                completionTokens = completion,
                totalTokensOverride = prompt + completion,
                isEstimated = true,
            )
        }
    }
}
