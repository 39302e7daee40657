/*
 * Describes one provider: its default base URL, which of speech-to-text, LLM and multimodal it
 * supports, and the default model and protocol for each.
 */
package com.elsalin.ime.data

data class UnifiedProviderSpec(
    val id: String,
    val name: String,
    val badge: String,
    val summary: String,
    val defaultBaseUrl: String,
    val supportsStt: Boolean,
    val supportsLlm: Boolean,
    val supportsMultimodal: Boolean,
    val hasSeparateSpeechToken: Boolean = false,
    val supportsCustomBaseUrl: Boolean = false,
    val supportsPresetStore: Boolean = false,
    val defaultSttModel: String = "",
    val defaultSttProtocol: SttProtocol = SttProtocol.OPENAI_HTTP,
    val defaultLlmModel: String = "",
    val defaultMultimodalModel: String = "",
    val defaultMultimodalProtocol: MultimodalProtocol = MultimodalProtocol.OPENAI_AUDIO_CHAT
)
