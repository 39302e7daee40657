/*
 * Cancels the current recording by delegating to the given audio recorder.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.audio.WavAudioRecorder

internal suspend fun VoiceController.cancelRecordingOrProcessing(audioRecorder: WavAudioRecorder) {
    audioRecorder.cancelRecording()
}
