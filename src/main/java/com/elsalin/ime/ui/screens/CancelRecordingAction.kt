/*
 * Suspending pass-through that forwards a cancel request to the given WavAudioRecorder.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.audio.WavAudioRecorder

internal suspend fun cancelRecording(recorder: WavAudioRecorder) {
    recorder.cancelRecording()
}
