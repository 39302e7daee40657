/*
 * Tears down the sandbox's streaming speech session when its Compose effect leaves composition.
 * dispose cancels the session and sets the shared state to null, so later readers see no session.
 * It then cancels the recorder on an IO coroutine and ignores any exception that call throws.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.elsalin.ime.audio.WavAudioRecorder
import com.elsalin.ime.network.asr.StreamingAsrSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SandboxSessionDisposable(
    private val sandboxStreamSession: MutableState<StreamingAsrSession?>,
    private val recorder: WavAudioRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        sandboxStreamSession.value?.cancel()
        sandboxStreamSession.value = null
        // Recorder cleanup runs off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { recorder.cancelRecording() }
        }
    }
}
