/*
 * Holds cloud capability flags as one immutable value, and every flag defaults to false except
 * llmPolishEnabled.
 */
package com.elsalin.core.offline

/**
 * With no arguments it means a dual-stage hint with polishing on and no cloud services.
 */
data class CloudAvailability(
    val pipelineHint: CloudPipelineHint = CloudPipelineHint.DUAL_STAGE,
    val hasCloudStt: Boolean = false,
    val cloudSttSupportsLiveWrite: Boolean = false,
    val hasCloudLlm: Boolean = false,
    /** Whether LLM polishing is enabled; independent of pipelineHint. */
    val llmPolishEnabled: Boolean = true,
    val hasCloudMultimodal: Boolean = false,
    val hasDedicatedJevCloud: Boolean = false,
    val jevCanUseVision: Boolean = false,
)
