package com.elsalin.ime.data

/**
 * Snapshot of the settings that drive the speech-to-text pipeline (or WebSocket audio streaming).
 */
data class SttConfig(
    val presetId: String = "siliconflow",
    val protocol: SttProtocol = SttProtocol.OPENAI_HTTP,
    val baseUrl: String = "https://api.siliconflow.cn/v1",
    val apiKey: String = "",
    val appId: String = "", // Volcengine AppID (火山引擎 AppID)
    val resourceId: String = "volc.seedasr.sauc.duration", // Volcengine Resource ID
    val model: String = "FunAudioLLM/SenseVoiceSmall",
    /** Language hint passed to the provider; empty by default. */
    val language: String = "",
)
