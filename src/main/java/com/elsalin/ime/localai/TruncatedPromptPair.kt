package com.elsalin.ime.localai

/**
 * A system prompt and a (possibly trimmed) user prompt, with their total
 * size in bytes and whether truncation took place.
 */
data class TruncatedPromptPair(
    val systemPrompt: String,
    val userPrompt: String,
    val totalBytes: Int,
    val wasTruncated: Boolean,
)
