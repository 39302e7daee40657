package com.elsalin.ime.ui.screens.home

import com.elsalin.ime.data.VoiceIntentMode

/**
 * What the sandbox preview shows: the original selection, the raw transcript and
 * the polished output, with latency and a summary of the intent mode.
 */
internal data class SandboxPreviewDiff(
    val intentMode: VoiceIntentMode,
    val originalSelection: String,
    val rawTranscript: String,
    val polishedOutput: String,
    val latencyMs: Long,
    val modeSummary: String,
)
