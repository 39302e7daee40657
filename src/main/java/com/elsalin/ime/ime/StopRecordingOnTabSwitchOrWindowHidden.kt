/*
 * Discards the active recording by cancelling it, without running the pipeline.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.audio.WavAudioRecorder

internal suspend fun VoiceController.stopRecordingOnTabSwitchOrWindowHidden(
    recorder: WavAudioRecorder
) {
    recorder.cancelRecording()
}
