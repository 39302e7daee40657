/*
 * Holds a finished transcript and its latency in milliseconds, with isMock defaulting to false.
 */
package com.elsalin.ime.localai

data class LocalAsrRuntimeResult(
    val text: String,
    val latencyMs: Long,
    val isMock: Boolean = false
)
