package com.elsalin.ime.data

/**
 * 多模态音频直出通道请求/响应协议。
 */
enum class MultimodalProtocol {
    /** Gemini 原生协议。 */
    GEMINI_NATIVE,
    /** OpenAI 兼容的音频对话协议。 */
    OPENAI_AUDIO_CHAT
}
