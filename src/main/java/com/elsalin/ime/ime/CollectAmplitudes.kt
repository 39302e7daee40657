/*
 * Listens to the recorder's amplitude batches until the flow ends or the coroutine is cancelled,
 * and stores the current time in the shared LongRef whenever any sample exceeds 0.04.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.audio.WavAudioRecorder
import kotlin.jvm.internal.Ref

internal suspend fun VoiceController.collectAmplitudes(
    recorder: WavAudioRecorder,
    lastVoiceActivityAtMs: Ref.LongRef,
) {
    recorder.amplitudes.collect { amps ->
        val now = System.currentTimeMillis()
        // 有声音时刷新最近一次说话时间
        if (amps.any { it > 0.04f }) {
            lastVoiceActivityAtMs.element = now
        }
    }
}
