/*
 * Declares the two cloud pipeline modes that projectCloudAvailability maps to hints.
 */
package com.elsalin.ime.data

enum class PipelineMode {
    DUAL_STAGE,
    MULTIMODAL_DIRECT
}
