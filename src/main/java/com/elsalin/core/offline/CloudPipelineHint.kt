/*
 * Names three cloud pipeline shapes: dual-stage, or multimodal through either of two providers.
 */
package com.elsalin.core.offline

enum class CloudPipelineHint {
    DUAL_STAGE,
    MULTIMODAL_GEMINI,
    MULTIMODAL_OPENAI_AUDIO,
}
