package com.elsalin.ime.network

import com.elsalin.core.offline.ExecutionSource
import com.elsalin.ime.data.stats.TokenUsage

/**
 * Outcome of one pipeline run (voice, text transform, Ask-AI card). Timings are in ms; 0 means the
 * stage did not run or was not measured.
 */
data class PipelineExecutionResult(
    val rawTranscript: String = "",
    val finalOutput: String = "",
    val latencyMs: Long = 0L,
    val modeSummary: String = "",
    val sttLatencyMs: Long = 0L,
    val llmLatencyMs: Long = 0L,
    val llmTtftMs: Long = 0L,
    val llmGenMs: Long = 0L,
    val audioEncodeMs: Long = 0L,
    val sttProviderLabel: String = "",
    val usedStreamingAsr: Boolean = false,
    val executionSource: ExecutionSource = ExecutionSource.CLOUD,
    val localMetricsSummary: String = "",
    val tokenUsage: TokenUsage? = null,
    val modelName: String = "",
    val diagnosticLog: String = "",
)
