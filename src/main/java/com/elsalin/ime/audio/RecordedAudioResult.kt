package com.elsalin.ime.audio

import java.io.File

/** A finished recording: the normalized 16 kHz mono WAV, its length, and whether speech was heard. */
data class RecordedAudioResult(
    val wavFile: File,
    val durationMs: Long,
    val hasValidSpeech: Boolean,
)
