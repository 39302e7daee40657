/*
 * Cancels an in-progress setup recording through the recorder and then clears the shared recording
 * flag.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState

import com.elsalin.ime.audio.WavAudioRecorder

internal suspend fun cancelSetupRecording(
    recorder: WavAudioRecorder,
    isRecording: MutableState<Boolean>
) {
    recorder.cancelRecording()
    isRecording.value = false
}
