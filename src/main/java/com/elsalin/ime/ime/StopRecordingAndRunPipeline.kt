/*
 * Stops the recorder, then either hands the take to the voice pipeline or ends the attempt in an
 * error phase. After a successful stop with a live streaming session, it shows a processing phase,
 * waits for the session's final text and times that wait. An IllegalStateException from the
 * session ends the attempt with an error. So does having no usable text when the recording also
 * lacks valid speech. Otherwise the WAV file, its duration, any streamed text and the timings go
 * to executeVoicePipelineOnWav. A failed stop cancels the session and the composer, and publishes
 * an error unless the failure is a cancellation.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.audio.WavAudioRecorder
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.network.asr.StreamingAsrSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun VoiceController.stopRecordingAndRunPipeline(
    audioRecorder: WavAudioRecorder,
    liveSession: StreamingAsrSession?,
    intentOverride: VoiceIntentMode,
    translateLangOverride: String?,
    releaseStartNano: Long,
) {
    // 秒表起点：在停录之前
    val endToEndStartNano = System.nanoTime()
    val stopResult = audioRecorder.stopRecording()
    // Measures how long stopRecording alone took, in whole milliseconds, with a floor of 1; for
    // example, 0.4 ms truncates to 0 and is raised to 1.
    val envelopeMs = ((System.nanoTime() - endToEndStartNano) / 1_000_000L).coerceAtLeast(1L)

    stopResult.fold(
        onSuccess = { recordResult ->
            var asrLatencyMs = 0L
            val asrText = if (liveSession != null) {
                // 流式模式：等待会话给出最终识别结果
                host.stateFlow.update {
                    it.copy(
                        voicePhase = VoicePhase.Processing("收尾识别中..."),
                        streamingPartialPreview = "",
                    )
                }

                val t0 = System.currentTimeMillis()
                val finalResult = liveSession.finishAndAwaitFinal()
                // Wall-clock time can step backwards, so the wait is clamped at 0, and it stays 0
                // when there is no live session.
                asrLatencyMs = (System.currentTimeMillis() - t0).coerceAtLeast(0L)

                val ex = finalResult.exceptionOrNull()
                // Only this exception type ends the attempt here; any other failure yields null
                // text and is settled by the valid-speech check below.
                if (ex is IllegalStateException) {
                    activeComposer?.cancelSession()
                    activeComposer = null
                    val msg = ex.message ?: "请先完成语音 API 配置"
                    // Audio retry is offered only if the classified phase allows it, given whether
                    // the WAV file still exists and whether the mic permission is granted.
                    val su = ImeLogic.classifyErrorFlags(msg, recordResult.wavFile.exists(), audioRecorder.hasRecordPermission())
                    host.stateFlow.update {
                        it.copy(
                            voicePhase = su,
                            hasCachedAudioForRetry = su.canRetryAudio,
                            liveWriteStatus = LiveWriteUiStatus.INACTIVE,
                        )
                    }
                    return
                }
                val rawText = finalResult.getOrNull()?.trim()
                // Blank text, or text judged to be hallucinated silence, counts as no result, the
                // same as in non-streaming mode.
                if (rawText.isNullOrEmpty() || AiPipelineEngine.isHallucinatedSilence(rawText)) null else rawText
            } else null

            if (asrText == null && !recordResult.hasValidSpeech) {
                liveSession?.cancel()
                activeComposer?.cancelSession()
                activeComposer = null
                val msg = "未检测到清晰说话声，请靠近麦克风重试"
                // Cached audio is reported as absent, so retry is never offered in this case.
                val su = ImeLogic.classifyErrorFlags(msg, hasCachedAudio = false, hasMicPermission = audioRecorder.hasRecordPermission())
                host.stateFlow.update {
                    it.copy(
                        voicePhase = su,
                        hasCachedAudioForRetry = false,
                        streamingPartialPreview = "",
                        liveWriteStatus = LiveWriteUiStatus.INACTIVE,
                    )
                }
                return
            }

            executeVoicePipelineOnWav(
                recordResult.wavFile,
                recordResult.durationMs,
                intentOverride,
                translateLangOverride,
                asrText,
                asrLatencyMs,
                envelopeMs,
                releaseStartNano,
            )
        },
        onFailure = { error ->
            liveSession?.cancel()
            activeComposer?.cancelSession()
            activeComposer = null
            if (error is CancellationException) return@fold
            val msg = error.message ?: "录音时间过短，请重试"
            val su = ImeLogic.classifyErrorFlags(msg, hasCachedAudio = host.hasRetryWavFile(), hasMicPermission = audioRecorder.hasRecordPermission())
            host.stateFlow.update {
                it.copy(
                    voicePhase = su,
                    hasCachedAudioForRetry = su.canRetryAudio,
                    streamingPartialPreview = "",
                    liveWriteStatus = LiveWriteUiStatus.INACTIVE,
                )
            }
        },
    )
}
