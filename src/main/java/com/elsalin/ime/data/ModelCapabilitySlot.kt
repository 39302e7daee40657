/*
 * Enumerates four model capability slots, each carrying a display label.
 */
package com.elsalin.ime.data

enum class ModelCapabilitySlot(val label: String) {
    STT("STT 语音识别"),
    LLM("LLM 语义润色"),
    MULTIMODAL("多模态音频直出"),
    JEV_COPILOT("Jev 军师专用")
}
