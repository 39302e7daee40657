/*
 * Ends a sandbox dictation and turns it into edited sandbox text. The recorder is stopped first.
 * If a live streaming session exists, its final transcript is awaited and used when it holds real
 * speech; otherwise the recorded audio must pass its own speech check. The WAV, the optional live
 * transcript and the captured selection and context then go through the AI engine, which reports
 * its stages through processingStage. On success, the output is spliced into the text snapshot
 * captured before recording, and the function updates the undo, preview diff, token stats and
 * history. All outcomes are reported through the caller-owned MutableState holders, with errors in
 * sandboxError.
 */
package com.elsalin.ime.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.elsalin.ime.audio.WavAudioRecorder
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.data.stats.TokenFeatureKeys
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.network.PipelineStage
import com.elsalin.ime.network.VoiceLatencyTraceAssembler
import com.elsalin.ime.network.asr.StreamingAsrSession
import com.elsalin.ime.ui.screens.home.SandboxPreviewDiff

internal suspend fun runSandboxRecording(
    recorder: WavAudioRecorder,
    liveSession: StreamingAsrSession?,
    lang: AppLang,
    repository: AppRepository,
    context: Context,
    aiEngine: AiPipelineEngine,
    capturedSelection: String?,
    capturedBefore: String,
    capturedIntent: VoiceIntentMode,
    isRecording: MutableState<Boolean>,
    sandboxError: MutableState<String?>,
    processingStage: MutableState<PipelineStage?>,
    settingsState: State<AppSettings>,
    capturedSnapshot: TextFieldValue,
    cMin: Int,
    cMax: Int,
    undoSnapshot: MutableState<TextFieldValue?>,
    sandboxValue: MutableState<TextFieldValue>,
    lastDictatedBaseline: MutableState<String>,
    sandboxDiff: MutableState<SandboxPreviewDiff?>
) {
    // The flag is cleared before the suspending stop call, so the UI leaves the recording state
    // even when stopping fails.
    isRecording.value = false
    val recordResult = recorder.stopRecording()
    // No audio will be processed, so the live session is cancelled. The exception message is
    // preferred over the localized fallback.
    if (recordResult.isFailure) {
        liveSession?.cancel()
        sandboxError.value =
            recordResult.exceptionOrNull()?.message ?: AppStrings.pick(
                lang,
                zhCn = "录音时间过短或未采集到声音",
                en = "Recording too short or no audio captured",
                zhTw = "錄音時間過短或未擷取到聲音"
            )
        return
    }
    // This cannot throw, because the failure case has already returned.
    val geminiResult = recordResult.getOrThrow()
    var liveRaw: String? = null
    var liveAsrWaitMs = 0L
    if (liveSession != null) {
        setProcessingStageValue@ run { processingStage.value = PipelineStage.TRANSCRIBING_STT }
        val waitStartedAt = System.currentTimeMillis()
        // A failed final result and a blank transcript both collapse to an empty string.
        val sessionText = liveSession.finishAndAwaitFinal()
            .getOrNull()
            ?.trim()
            .orEmpty()
        // The wait is clamped at zero and later passed to the engine as sttTailWaitMs.
        liveAsrWaitMs = (System.currentTimeMillis() - waitStartedAt).coerceAtLeast(0L)
        // Use the live transcript only when it contains real speech.
        if (sessionText.isNotEmpty() &&
            !AiPipelineEngine.isHallucinatedSilence(sessionText)
        ) {
            liveRaw = sessionText
        } else if (liveRaw == null && !geminiResult.hasValidSpeech) {
            liveSession.cancel()
            processingStage.value = null
            sandboxError.value =
                AppStrings.pick(
                    lang,
                    zhCn = "未检测到清晰说话声，请靠近麦克风重试",
                    en = "No clear speech detected — please speak closer to the mic",
                    zhTw = "未偵測到清晰說話聲，請靠近麥克風重試"
                )
            return
        }
    } else if (!geminiResult.hasValidSpeech) {
        processingStage.value = null
        sandboxError.value =
            AppStrings.pick(
                lang,
                zhCn = "未检测到清晰说话声，请靠近麦克风重试",
                en = "No clear speech detected — please speak closer to the mic",
                zhTw = "未偵測到清晰說話聲，請靠近麥克風重試"
            )
        return
    }
    // Multimodal mode always wins. For example, in another mode with live text the stage jumps
    // straight to POLISHING_LLM, and without live text it starts at TRANSCRIBING_STT.
    processingStage.value =
        when {
            settingsState.value.pipelineMode == PipelineMode.MULTIMODAL_DIRECT -> PipelineStage.MULTIMODAL_PROCESSING
            liveRaw != null -> PipelineStage.POLISHING_LLM
            else -> PipelineStage.TRANSCRIBING_STT
        }
    sandboxError.value = null
    // The style is resolved for this app's own package, since the sandbox runs inside it.
    val activeStyle = repository.resolveActiveStyle(context.packageName).first
    // The engine's stage callback keeps processingStage current while the request runs.
    val execResult = aiEngine.processVoiceAudio(
        wavFile = geminiResult.wavFile,
        settings = settingsState.value,
        activeStyle = activeStyle,
        targetAppName = "TypeFree 沙盒",
        selectedText = capturedSelection.orEmpty(),
        surroundingBeforeCursor = capturedBefore,
        intentMode = capturedIntent,
        translateTargetLanguage = settingsState.value.activeTranslateTarget,
        preTranscribedText = liveRaw,
        sttTailWaitMs = liveAsrWaitMs,
        onStageChanged = { stage -> processingStage.value = stage }
    )
    // The stage is cleared once the engine returns, before either the success or the failure
    // branch runs.
    processingStage.value = null

    execResult.onSuccess { details ->
        runCatching {
            // runCatching keeps a prewarm failure from stopping the result from being applied.
            aiEngine.prewarmLiveStreamingIfNeeded(settingsState.value)
        }
        // Undo restores the text as captured before recording, and the new value is also built
        // from that snapshot, so edits typed during processing are replaced.
        undoSnapshot.value = capturedSnapshot
        val (combined, nextCursor) = SetupStatsHelper.applySandboxInsertionOrReplacement(
            currentText = capturedSnapshot.text,
            selectionStart = cMin,
            selectionEnd = cMax,
            outputText = details.finalOutput
        )
        // The selection collapses to a caret at the cursor position returned by the helper.
        sandboxValue.value =
            TextFieldValue(
                text = combined,
                selection = TextRange(nextCursor)
            )
        // The baseline is set to the full combined text, not just the dictated output.
        lastDictatedBaseline.value = combined

        sandboxDiff.value =
            SandboxPreviewDiff(
            intentMode = capturedIntent,
            originalSelection = capturedSelection.orEmpty(),
            rawTranscript = details.rawTranscript,
            polishedOutput = details.finalOutput,
            latencyMs = details.latencyMs,
            modeSummary = details.modeSummary
        )

        // Token usage is recorded only when stats are enabled and incognito is off. The feature
        // key marks multimodal audio separately.
        if (
            settingsState.value.inputStatsEnabled &&
            !settingsState.value.manualIncognitoMode
        ) {
            repository.dailyStatsStore.recordTokenUsage(
                usage = details.tokenUsage,
                modelName = details.modelName,
                featureKey = TokenFeatureKeys.fromVoiceIntent(
                    intent = capturedIntent,
                    isMultimodalAudio = settingsState.value.pipelineMode == PipelineMode.MULTIMODAL_DIRECT
                ))
        }
        // Mic init is not measured here; commit uses a fixed estimate of 4 ms.
        val trace = VoiceLatencyTraceAssembler.assemble(
            micInitMs = 0L,
            recordingDurationMs = geminiResult.durationMs,
            hadStreamingSession = details.usedStreamingAsr,
            commitMs = 4L,
            measuredPostReleaseMs = details.latencyMs,
            exec = details,
            hostAppName = "沙盒"
        )
        // The history latency comes from the assembled trace rather than from details.latencyMs.
        // The WAV is archived under filesDir according to the retention setting, and its path is
        // stored.
        repository.addHistory(
            HistoryRecord(
                targetAppName = "TypeFree 沙盒",
                targetPackage = context.packageName,
                styleName = activeStyle.name,
                isSpeakToEdit = capturedIntent == VoiceIntentMode.SPEAK_TO_EDIT,
                intentMode = capturedIntent,
                translateTargetLanguage = if (capturedIntent == VoiceIntentMode.TRANSLATE) {
                    // Only TRANSLATE intents store a target language; all other intents store an
                    // empty string.
                    settingsState.value.activeTranslateTarget
                } else {
                    ""
                },
                originalSelectedText = capturedSelection.orEmpty(),
                rawTranscript = details.rawTranscript,
                polishedText = details.finalOutput,
                durationMs = geminiResult.durationMs,
                latencyMs = trace.postReleaseTotalMs,
                modeLabel = details.modeSummary,
                audioFilePath = WavAudioRecorder.archiveWavForHistory(context.filesDir, geminiResult.wavFile, settingsState.value.historyRetention).absolutePath,
                executionSource = details.executionSource.name,
                voiceTrace = trace
            )
        )
    }
    // Without an error message, a fixed fallback text is shown.
    execResult.onFailure { error ->
        sandboxError.value =
            error.message ?: "语音处理请求失败，请检查网络或 API 配置"
    }
}
