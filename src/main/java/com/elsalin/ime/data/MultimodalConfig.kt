/*
 * Holds settings for the multimodal audio channel, defaulting to the Gemini native protocol,
 * temperature 0.2 and thinking mode disabled.
 */
package com.elsalin.ime.data

data class MultimodalConfig(
    val presetId: String = "gemini",
    val protocol: MultimodalProtocol = MultimodalProtocol.GEMINI_NATIVE,
    val baseUrl: String = "https://generativelanguage.googleapis.com/v1beta",
    val apiKey: String = "",
    val model: String = "gemini-3.5-flash-lite",
    val temperature: Float = 0.2f,
    val thinkingMode: ThinkingMode = ThinkingMode.DISABLED
)
