/*
 * One history entry as plain data: the target app, style and mode, the selected, raw and polished
 * text, timings, an optional audio path, the execution source and an optional latency trace.
 */
package com.elsalin.ime.data

import java.util.UUID

/**
 * Defaults let callers pass only some fields. Each record built without an id gets a new random
 * UUID, and its timestamp is the time of construction. intentMode is worked out from isSpeakToEdit
 * unless it is passed.
 */
data class HistoryRecord(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val targetAppName: String = "",
    val targetPackage: String = "",
    val styleName: String = "",
    val isSpeakToEdit: Boolean = false,
    val intentMode: VoiceIntentMode = if (isSpeakToEdit) VoiceIntentMode.SPEAK_TO_EDIT else VoiceIntentMode.DICTATE,
    val translateTargetLanguage: String = "",
    val originalSelectedText: String = "",
    val rawTranscript: String = "",
    val polishedText: String = "",
    val durationMs: Long = 0,
    val latencyMs: Long = 0,
    val modeLabel: String = "",
    /** 可选：本地已保存录音路径；空字符串表示无。 */
    val audioFilePath: String = "",
    val executionSource: String = "",
    val voiceTrace: VoiceLatencyTrace? = null
)
