package com.elsalin.ime.ime

import com.elsalin.ime.network.asr.StreamingAsrSession
import kotlinx.coroutines.flow.update

internal suspend fun VoiceController.collectLiveTranscript(streamSession: StreamingAsrSession) {
    streamSession.transcript.collect { accumulation ->
        // Time in ms from recording start to the first non-blank partial of this session.
        if (lastSessionFirstPartialMs == 0L && accumulation.fullText.isNotBlank()) {
            // Clamped to 1 ms, since a stored 0 would let the next partial overwrite this value.
            lastSessionFirstPartialMs = ((System.nanoTime() - lastSessionRecStartNano) / 1_000_000L).coerceAtLeast(1L)
        }
        val composer = activeComposer
        // An active composer also sets liveWriteStatus, in the same update as the preview text.
        if (composer != null && composer.isActive()) {
            composer.onTranscriptUpdate(accumulation)
            host.stateFlow.update {
                it.copy(
                    streamingPartialPreview = accumulation.fullText,
                    liveWriteStatus = composer.uiStatus
                )
            }
            return@collect
        }
        host.stateFlow.update { state ->
            state.copy(streamingPartialPreview = accumulation.fullText)
        }
    }
}
