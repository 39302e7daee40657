package com.elsalin.ime.network

/** Stage of a running voice pipeline, reported to the UI through onStageChanged. */
enum class PipelineStage {
    TRANSCRIBING_STT,
    POLISHING_LLM,
    MULTIMODAL_PROCESSING,
}
