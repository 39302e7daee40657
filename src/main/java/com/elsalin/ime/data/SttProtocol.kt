package com.elsalin.ime.data

/**
 * STT protocol routing, with a display label and a short badge per protocol.
 */
enum class SttProtocol(val label: String, val shortBadge: String) {
    OPENAI_HTTP("", "HTTP"),
    ALIYUN_DASHSCOPE_WS("阿里云百炼 WebSocket 实时流式", ""),
    VOLCENGINE_SAUC_WS("火山豆包 WebSocket 实时流式", ""),
    GEMINI_LIVE_WS("Google Gemini Live 智能流式", ""),
}
