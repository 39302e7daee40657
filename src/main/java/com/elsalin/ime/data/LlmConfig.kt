package com.elsalin.ime.data

/**
 * Settings of the text LLM used for polishing (and, as [AppSettings.jevLlmConfig], for Jev).
 * Defaults are the DeepSeek chat endpoint the settings migration falls back to.
 */
data class LlmConfig(
    val enabled: Boolean = true,
    val presetId: String = "deepseek",
    val baseUrl: String = "https://api.deepseek.com/v1",
    val apiKey: String = "",
    val model: String = "deepseek-chat",
    val temperature: Float = 0.3f,
    val thinkingMode: ThinkingMode = ThinkingMode.DISABLED,
)
