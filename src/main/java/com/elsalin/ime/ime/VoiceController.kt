/*
 * Runs the keyboard's voice and AI features from one controller bound to the input method service.
 * It starts and stops recording, feeds audio to an optional live ASR session and live-write
 * composer, runs the AI pipeline on a finished WAV and commits the result to the editor. All UI
 * state lives in the host's ImeUiState flow: each action reads a snapshot, launches work in the
 * service scope and writes phase changes back through update. Recording follows a fixed order:
 * beginRecording stores the intent and starts the collectors, stopAndProcess detaches them and
 * runs the stop step, and executeVoicePipelineOnWav ends in finishCommitted for undo, history and
 * the success toast. Help-me-write, quick edits, Ask-AI and the JEV copilot share the same editor
 * helpers; Ask-AI and the copilot cancel their previous job before starting a new one.
 */
package com.elsalin.ime.ime

import android.view.inputmethod.ExtractedTextRequest
import com.elsalin.core.offline.AiTask
import com.elsalin.ime.audio.WavAudioRecorder
import com.elsalin.ime.bubble.CapturedChatContext
import com.elsalin.ime.bubble.TypeFreeAccessibilityService
import com.elsalin.ime.bubble.ViewportCaptureOutcome
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.HistoryRetention
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.diagnostics.ImeDiagnosticLogger
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.jev.InputConnectionDraftTarget
import com.elsalin.ime.ime.jev.JevDraftSession
import com.elsalin.ime.ime.jev.memory.AnchorResolution
import com.elsalin.ime.ime.jev.memory.GroupSceneTag
import com.elsalin.ime.ime.jev.memory.JevAxisGroup
import com.elsalin.ime.ime.jev.memory.JevDraftFeedbackMonitor
import com.elsalin.ime.ime.jev.memory.JevMemoryPromptPayload
import com.elsalin.ime.ime.jev.memory.PrivateRelationTag
import com.elsalin.ime.ime.jev.memory.TrackedJevDraftContext
import com.elsalin.ime.network.AiPipelineTextTransform
import com.elsalin.ime.network.PipelineExecutionResult
import com.elsalin.ime.network.PipelineStage
import com.elsalin.ime.network.asr.StreamingAsrSession
import com.elsalin.ime.privacy.RedactionSession
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owner of everything voice and AI on the keyboard: recording ([WavAudioRecorder]), the live
 * streaming ASR session, the [com.elsalin.ime.network.AiPipelineEngine] calls, live writing through
 * [StreamingComposer], help-me-write, speak-to-edit, translate, Ask-AI and the JEV reply copilot.
 * The piece files beside it (captures, collectors, stop/cancel steps) are its extensions.
 */
class VoiceController(val host: TypeFreeInputMethodService) {

    /** Live-write session of the current recording; null when live write is off. */
    var activeComposer: StreamingComposer? = null

    /** Time from recording start to the first non-blank partial of this session (0 = none yet). */
    var lastSessionFirstPartialMs: Long = 0L
    /**
     * System.nanoTime() taken in beginRecording when a recording starts. It is the session's start
     * point for timing, and it is reset on every new recording together with
     * lastSessionFirstPartialMs.
     */
    var lastSessionRecStartNano: Long = 0L

    /**
     * Set in triggerFullScreenPeekCapture so a second peek cannot start while one is running. It
     * is volatile because the peek work runs in coroutines outside the caller's thread, and they
     * must see the latest value.
     */
    @Volatile
    var isPeekCapturePhaseActive: Boolean = false

    /** Reads the chat on screen: (pkg, appName, settings, incognito, isPassword, ignoreTurn, fullScreen). */
    var jevChatContextCaptureProvider: (String, String, AppSettings, Boolean, Boolean, Boolean, Boolean) -> CapturedChatContext =
        { pkg, appName, settings, incognito, isPassword, ignoreTurn, fullScreen ->
            TypeFreeAccessibilityService.captureChatContextIfAvailable(
                pkg, appName, settings, incognito, isPassword, ignoreTurn, fullScreen,
            )
        }

    /** Captures the chat viewport (screenshot + OCR): (pkg, settings, incognito, isPwd, ignore, msgs, redaction, stableOffsets). */
    var jevViewportOutcomeCaptureProvider: suspend (String, AppSettings, Boolean, Boolean, Boolean, List<String>, RedactionSession?, Boolean) -> ViewportCaptureOutcome? =
        { pkg, settings, incognito, isPwd, ignore, msgs, redaction, stableOffsets ->
            captureChatViewport(pkg, settings, incognito, isPwd, ignore, msgs, redaction, stableOffsets)
        }

    /**
     * Read through the host on every access, so each use sees the current flow.
     */
    private val state: MutableStateFlow<ImeUiState> get() = host.stateFlow
    /**
     * Returns the repository's current settings value on every access. Methods that need one
     * consistent view copy it into a local `s` first, so a settings change during a coroutine
     * cannot mix two versions.
     */
    private val settings: AppSettings get() = host.repository.settings.value
    /**
     * Always the host's single recorder instance; recording, cancel and retry all go through it.
     */
    private val audioRecorder: WavAudioRecorder get() = host.audioRecorder

    /**
     * Live streaming ASR session of the current recording, or null when opening it failed or
     * nothing is recording. Stop and cancel paths move it into a local and clear it before acting,
     * so a second stop cannot reuse it.
     */
    private var liveSession: StreamingAsrSession? = null
    /**
     * Parent job of the transcript, amplitude and silence collectors started in beginRecording.
     * Cancelling it stops all of them at once.
     */
    private var sessionJob: Job? = null
    /**
     * Job of the running voice pipeline or text transform. cancelVoiceRecording cancels it;
     * retryLastAudio, stopAndProcess and runTransform overwrite it with a new job.
     */
    private var pipelineJob: Job? = null
    /**
     * Ask-AI query job; runAskAi cancels the previous one before launching, so only the newest
     * answer reaches the card.
     */
    private var askAiJob: Job? = null
    /**
     * Copilot work (inference, refresh, peek capture); every assignment in this class first
     * cancels the previous job.
     */
    private var jevJob: Job? = null
    /**
     * Wall-clock time of the mic press, used by onMicPressUp to tell a hold from a tap.
     */
    private var micPressDownAtMs: Long = 0L
    /**
     * Intent of the recording in progress. Arc translate can change it mid-recording, and
     * stopAndProcess reads it at release time, so the final intent wins over the one the recording
     * started with.
     */
    private var recordingIntent: VoiceIntentMode = VoiceIntentMode.DICTATE
    /**
     * Target language of the recording in progress, or null to fall back to the settings target.
     */
    private var recordingTranslateLang: String? = null
    /**
     * Intent of the last pipeline run, kept so retryLastAudio can replay the cached WAV the same
     * way.
     */
    private var lastPipelineIntent: VoiceIntentMode = VoiceIntentMode.DICTATE
    private var lastPipelineTranslateLang: String? = null
    /**
     * Holds the copilot's draft in the editor across card picks; openJevCopilot resets it and
     * closeSubPanel commits it.
     */
    private val jevDraftSession = JevDraftSession()

    /** Learns from what the user finally sends after picking a copilot card (JEV memory). */
    val jevFeedbackMonitor = JevDraftFeedbackMonitor(
        onLearningEvent = { e ->
            host.serviceScope.launch(Dispatchers.Default) {
                // Learning is written on the Default dispatcher in the service scope, so the
                // monitor's callback returns at once.
                host.repository.jevMemoryRepository.recordFeedbackLearning(
                    anchor = e.anchor,
                    topology = e.topology,
                    ephemeralPrivateTag = e.ephemeralPrivateTag,
                    ephemeralGroupTag = e.ephemeralGroupTag,
                    adoptedAxisGroup = e.adoptedAxisGroup,
                    adoptedRawIndex = e.adoptedRawIndex,
                    wasTopPinnedSlot = e.wasTopPinnedSlot,
                    featureObservations = e.featureObservations,
                    includeMaskedHint = e.includeMaskedHint,
                )
            }
        },
    )

    /**
     * Chooses Chinese or English stage labels for the processing phase.
     */
    private val isChinese: Boolean get() = AppStrings.isChinese(settings.appLanguage)

    // ── Recording ────────────────────────────────────────────────────────────────────

    fun startVoiceRecording() {
        val st = state.value
        // Ignores the call while a recording or pipeline is running, so two sessions never share
        // the recorder.
        if (st.voicePhase is VoicePhase.Recording || st.voicePhase is VoicePhase.Processing) return
        beginRecording(resolveIntent(st), null, handsFree = true)
    }

    /**
     * Only a running recording can be stopped; other phases make this a no-op.
     */
    fun stopVoiceRecording() {
        if (state.value.voicePhase !is VoicePhase.Recording) return
        stopAndProcess()
    }

    /**
     * Cancel order matters: the session and jobs are detached and cancelled first, so no collector
     * or pipeline step writes to state after the phase is set to Idle below.
     */
    fun cancelVoiceRecording() {
        val session = liveSession
        liveSession = null
        sessionJob?.cancel()
        pipelineJob?.cancel()
        session?.cancel()
        activeComposer?.cancelSession()
        activeComposer = null
        // The recorder is stopped inside a coroutine; the state update below does not wait for it.
        host.serviceScope.launch { cancelRecordingOrProcessing(audioRecorder) }
        // Clears the arc translate overlay too, because releaseArcTranslate routes a hovered
        // cancel here.
        state.update {
            it.copy(
                voicePhase = VoicePhase.Idle,
                streamingPartialPreview = "",
                liveWriteStatus = LiveWriteUiStatus.INACTIVE,
                isArcTranslateActive = false,
                isArcCancelHovered = false,
            )
        }
    }

    /** Tab switch or hidden window: the recording is dropped, never sent to the pipeline. */
    fun onTabSwitchOrWindowHidden() {
        // Unlike cancelVoiceRecording, this keeps pipelineJob running and asks the composer to
        // keep text it already wrote.
        if (state.value.voicePhase !is VoicePhase.Recording) return
        val session = liveSession
        liveSession = null
        sessionJob?.cancel()
        session?.cancel()
        activeComposer?.cancelSession(rollbackWrittenText = false)
        activeComposer = null
        // The recorder is stopped inside a coroutine and the audio is not sent to the pipeline.
        host.serviceScope.launch { stopRecordingOnTabSwitchOrWindowHidden(audioRecorder) }
        state.update {
            it.copy(voicePhase = VoicePhase.Idle, streamingPartialPreview = "", liveWriteStatus = LiveWriteUiStatus.INACTIVE)
        }
    }

    /** Selection changes from the editor reach the live-write composer (freeze on a cursor move). */
    fun onUpdateSelection(newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        // Without a live-write session there is nothing to update.
        val composer = activeComposer ?: return
        // The composer decides its own status from the new selection; the UI status is then copied
        // from it.
        composer.onUpdateSelection(newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        state.update { it.copy(liveWriteStatus = composer.uiStatus) }
    }

    /**
     * Starts push-to-talk for the given mode. It becomes hands-free later if the press turns out
     * to be a short tap.
     */
    fun onMicPressDown(mode: VoiceIntentMode) {
        // Phase rules: a press during a hands-free recording finishes it; during a held recording
        // it does nothing; during Processing it is ignored.
        val phase = state.value.voicePhase
        if (phase is VoicePhase.Recording) {
            // A press during a hands-free recording finishes it.
            if (phase.isHandsFree) finishHandsFree()
            return
        }
        if (phase is VoicePhase.Processing) return
        // The press time is stored before recording starts so onMicPressUp can measure the hold.
        micPressDownAtMs = System.currentTimeMillis()
        host.performTieredHaptic(HapticTier.MIC_STRONG)
        // Only TRANSLATE takes a language here, the current settings target; other modes pass
        // null.
        val translateLang = if (mode == VoiceIntentMode.TRANSLATE) settings.activeTranslateTarget else null
        beginRecording(mode, translateLang, handsFree = false)
    }

    /**
     * Decides how a mic release ends a push-to-talk recording.
     */
    fun onMicPressUp() {
        val st = state.value
        val phase = st.voicePhase as? VoicePhase.Recording ?: return
        // Hands-free recordings end elsewhere, and while arc translate is shown
        // releaseArcTranslate owns the release.
        if (phase.isHandsFree || st.isArcTranslateActive) return
        // The hold time decides the outcome: ImeLogic.isPressAndHoldGesture judges whether it was
        // a hold (stop and process) or a tap (switch to hands-free).
        val heldMs = System.currentTimeMillis() - micPressDownAtMs
        if (ImeLogic.isPressAndHoldGesture(heldMs)) {
            stopAndProcess()
        } else {
            // A short tap keeps recording hands-free until the user finishes it.
            state.update { it.copy(voicePhase = VoicePhase.Recording(isHandsFree = true)) }
        }
    }

    /** Hold on the QWERTY space bar or the top bar: dictate in place without leaving the tab. */
    fun holdStartInPlaceVoice() {
        // Same guards as startVoiceRecording; this path starts held rather than hands-free.
        val phase = state.value.voicePhase
        if (phase is VoicePhase.Recording || phase is VoicePhase.Processing) return
        micPressDownAtMs = System.currentTimeMillis()
        host.performTieredHaptic(HapticTier.MIC_STRONG)
        // The intent comes from the current panel and tab, not from a mic button mode, and no
        // translate language is set.
        beginRecording(resolveIntent(state.value), null, handsFree = false)
    }

    /**
     * Releasing the hold stops and processes, with no tap-versus-hold check, unlike onMicPressUp.
     */
    fun holdReleaseInPlaceVoice() {
        if (state.value.voicePhase !is VoicePhase.Recording) return
        stopAndProcess()
    }

    /**
     * Shared by a second mic press and the silence timer; a no-op once the recording has ended.
     */
    fun finishHandsFree() {
        if (state.value.voicePhase !is VoicePhase.Recording) return
        stopAndProcess()
    }

    /**
     * Replays the last cached WAV through the pipeline with the last intent and language. It
     * returns early when no cached file exists.
     */
    fun retryLastAudio() {
        val wav = host.lastRecordingWavFile ?: return
        // Duration from PCM size: bytes after the header divided by SAMPLE_RATE times 2 bytes per
        // sample. For a sample rate of 16,000, a 64,000-byte payload gives 64,000 × 1,000 / 32,000
        // = 2,000 ms. A file shorter than the header gives 0.
        val durationMs = ((wav.length() - WavAudioRecorder.WAV_HEADER_BYTES).coerceAtLeast(0L) * 1000L) /
            (WavAudioRecorder.SAMPLE_RATE * 2L)
        // Shows the processing label before the job starts, so the UI changes at once.
        state.update { it.copy(voicePhase = VoicePhase.Processing(processingText(lastPipelineIntent, lastPipelineTranslateLang))) }
        pipelineJob = host.serviceScope.launch {
            // No transcript is passed and the ASR and envelope latencies are 0, because no live
            // session exists for a replay.
            executeVoicePipelineOnWav(
                wav, durationMs, lastPipelineIntent, lastPipelineTranslateLang, null, 0L, 0L, System.nanoTime(),
            )
        }
    }

    /**
     * Only an Error phase is cleared; any other phase is left as it is.
     */
    fun dismissError() {
        state.update { if (it.voicePhase is VoicePhase.Error) it.copy(voicePhase = VoicePhase.Idle) else it }
    }

    /**
     * Precedence runs from top to bottom: an open voice sub-panel wins over the translate tab,
     * which wins over the speak-to-edit flag. For example, HELP_ME_WRITE open on the TRANSLATE tab
     * gives HELP_ME_WRITE; with no sub-panel, the tab gives TRANSLATE.
     */
    private fun resolveIntent(st: ImeUiState): VoiceIntentMode = when {
        st.resolvedVoiceSubPanel == VoiceSubPanel.SPEAK_TO_EDIT -> VoiceIntentMode.SPEAK_TO_EDIT
        st.resolvedVoiceSubPanel == VoiceSubPanel.HELP_ME_WRITE -> VoiceIntentMode.HELP_ME_WRITE
        st.resolvedVoiceSubPanel == VoiceSubPanel.JEV_COPILOT -> VoiceIntentMode.JEV_COPILOT
        st.tabMode == KeyboardTabMode.TRANSLATE -> VoiceIntentMode.TRANSLATE
        st.isSpeakToEditActive -> VoiceIntentMode.SPEAK_TO_EDIT
        else -> VoiceIntentMode.DICTATE
    }

    /**
     * Opens the live session, starts the recorder, sets up live write and starts the collectors.
     * The intent and timing fields are reset first, so a failed start still leaves them describing
     * this attempt.
     */
    private fun beginRecording(intent: VoiceIntentMode, translateLang: String?, handsFree: Boolean) {
        val s = settings
        val st = state.value
        recordingIntent = intent
        recordingTranslateLang = translateLang
        lastSessionFirstPartialMs = 0L
        lastSessionRecStartNano = System.nanoTime()
        // The route plan is resolved for dictation and decides both the live session and live
        // write below.
        val routePlan = host.aiEngine.resolveRoutePlan(AiTask.DICTATE, s)
        // A failure to open the live session is swallowed; recording then goes ahead without
        // streaming chunks or live write.
        val session = runCatching { host.aiEngine.openLiveStreamingSession(s, routePlan) }.getOrNull()
        // PCM chunks reach the live session only when one exists; a cleared silence prefix resets
        // the session's prefix.
        val started = audioRecorder.startRecording(
            scope = host.serviceScope,
            onStreamChunk = if (session != null) { chunk -> session.sendPcmFrame(chunk) } else null,
            onSilencePrefixCleared = if (session != null) { { session.resetPrefix() } } else null,
            pauseMediaPlayback = s.pauseMediaWhileRecording,
            whisperMode = s.whisperModeEnabled,
        )
        // On a failed start the open session is cancelled and the error is mapped to an error
        // phase whose canRetryAudio decides whether retry is offered.
        started.exceptionOrNull()?.let { error ->
            session?.cancel()
            val su = ImeLogic.classifyErrorFlags(error.message.orEmpty(), host.hasRetryWavFile(), audioRecorder.hasRecordPermission())
            state.update { it.copy(voicePhase = su, hasCachedAudioForRetry = su.canRetryAudio) }
            return
        }
        // The session is published only after the recorder has started, so stop and cancel paths
        // never see a session without audio.
        liveSession = session
        // Live write needs a live session and the composer's own check on settings, intent,
        // selection, package and route plan. Otherwise activeComposer stays null.
        val composer = if (session != null &&
            StreamingComposer.shouldEnableLiveWrite(s, intent, st.effectiveSelectedText, true, st.targetPackage, routePlan = routePlan)
        ) {
            StreamingComposer(InputConnectionEditorBridge { host.currentInputConnection() }).also {
                // The composer is anchored at the current cursor offset; smart direct mode is
                // fixed here for the whole session.
                it.startSession(currentCursorPosition(), StreamingComposer.isSmartDirectDictation(s, intent))
            }
        } else {
            null
        }
        activeComposer = composer
        state.update {
            it.copy(
                voicePhase = VoicePhase.Recording(isHandsFree = handsFree),
                activeIntentMode = intent,
                streamingPartialPreview = "",
                liveWriteStatus = composer?.uiStatus ?: LiveWriteUiStatus.INACTIVE,
            )
        }
        // A mutable holder shared by the amplitude collectors, which move it forward on voice
        // activity, and the silence loop below, which reads it.
        val lastVoiceActivityAtMs = Ref.LongRef().apply { element = System.currentTimeMillis() }
        // All collectors are children of one job, so cancelling sessionJob stops every one of
        // them.
        sessionJob = host.serviceScope.launch {
            if (session != null) launch { collectLiveTranscript(session) }
            launch { collectAmplitudes(audioRecorder, lastVoiceActivityAtMs) }
            launch { audioRecorder.amplitudes.collect(AmplitudeVoiceActivityCollector(lastVoiceActivityAtMs)) }
            // A hands-free recording ends by itself after a long silence.
            while (true) {
                delay(500L)
                // The loop ends as soon as the phase leaves Recording, whether by stop, cancel or
                // error.
                val phase = state.value.voicePhase as? VoicePhase.Recording ?: break
                // Polling every 500 ms against the 8,000 ms limit stops a silent hands-free
                // recording between 8.0 and 8.5 s after the last voice activity. Arc translate
                // pauses the rule.
                if (phase.isHandsFree && !state.value.isArcTranslateActive &&
                    System.currentTimeMillis() - lastVoiceActivityAtMs.element > HANDS_FREE_SILENCE_STOP_MS
                ) {
                    stopAndProcess()
                    break
                }
            }
        }
    }

    /**
     * Moves a running recording into Processing and runs the stop-and-pipeline step with the
     * intent chosen at release time.
     */
    private fun stopAndProcess() {
        // Latency is measured from this release moment, before any stop work.
        val releaseStartNano = System.nanoTime()
        val session = liveSession
        liveSession = null
        val intent = recordingIntent
        val lang = recordingTranslateLang
        // The collectors are detached now but cancelled only in the finally below, so they keep
        // running until the stop step returns, including on failure or cancellation.
        val collectors = sessionJob
        sessionJob = null
        // Clears arc translate, because a release from the arc also ends here.
        state.update { it.copy(voicePhase = VoicePhase.Processing(processingText(intent, lang)), isArcTranslateActive = false) }
        pipelineJob = host.serviceScope.launch {
            try {
                stopRecordingAndRunPipeline(audioRecorder, session, intent, lang, releaseStartNano)
            } finally {
                collectors?.cancel()
            }
        }
    }

    /**
     * Label for the first pipeline stage; a null language falls back to the settings translate
     * target.
     */
    private fun processingText(intent: VoiceIntentMode, lang: String?): String =
        ImeLogic.stageDisplayTextForIntent(
            PipelineStage.TRANSCRIBING_STT,
            intent,
            lang ?: settings.activeTranslateTarget,
            isChinese,
        )

    /**
     * Absolute cursor offset for the composer's anchor; 0 when there is no input connection.
     */
    private fun currentCursorPosition(): Int {
        val ic = host.currentInputConnection() ?: return 0
        val extracted = runCatching { ic.getExtractedText(ExtractedTextRequest(), 0) }.getOrNull()
        // Extracted text offsets are relative to startOffset, so both are added. A negative
        // selectionStart means no selection info, which falls through.
        if (extracted != null && extracted.selectionStart >= 0) return extracted.startOffset + extracted.selectionStart
        // Fallback: the length of the text before the cursor, read with a limit of
        // MAX_EDITOR_CHARS.
        return host.readSurroundingBeforeCursor(MAX_EDITOR_CHARS)?.length ?: 0
    }

    /**
     * Runs the AI pipeline on a finished recording and commits the result: polished dictation,
     * translation, help-me-write draft or speak-to-edit rewrite. A JEV_COPILOT recording becomes the
     * copilot's bottom line instead.
     */
    suspend fun executeVoicePipelineOnWav(
        wavFile: File,
        durationMs: Long,
        intentMode: VoiceIntentMode,
        translateLang: String?,
        preTranscribedText: String?,
        asrLatencyMs: Long,
        envelopeMs: Long,
        releaseStartNano: Long,
    ) {
        // Stored first, so retryLastAudio replays this intent even if the pipeline later fails.
        lastPipelineIntent = intentMode
        lastPipelineTranslateLang = translateLang
        val s = settings
        val st = state.value
        state.update { it.copy(hasCachedAudioForRetry = host.hasRetryWavFile()) }
        // A copilot recording never writes to the editor: live write is dropped without rollback,
        // the phase returns to Idle, and the audio or transcript goes to the copilot as the bottom
        // line.
        if (intentMode == VoiceIntentMode.JEV_COPILOT) {
            activeComposer?.cancelSession(rollbackWrittenText = false)
            activeComposer = null
            state.update { it.copy(voicePhase = VoicePhase.Idle, liveWriteStatus = LiveWriteUiStatus.INACTIVE) }
            executeJevCopilotInferenceSuspend(false, wavFile = wavFile, preTranscribedBottomLine = preTranscribedText)
            return
        }
        val targetLang = translateLang ?: s.activeTranslateTarget
        val composer = activeComposer
        // In smart direct mode the live transcript is committed without polishing. If the composer
        // returns no outcome, control falls through to the full pipeline below.
        if (composer != null && composer.isActive() && composer.isSmartDirectMode) {
            // Direct mode: the live transcript already is the final text.
            val outcome = composer.onRecordingFinished(preTranscribedText.orEmpty(), needsPolishing = false)
            activeComposer = null
            if (outcome != null) {
                // The result is built locally for history and the toast; latency covers release to
                // now.
                val result = PipelineExecutionResult(
                    rawTranscript = outcome.rawWrittenText,
                    finalOutput = outcome.finalCommittedText,
                    latencyMs = (System.nanoTime() - releaseStartNano) / 1_000_000L,
                    sttLatencyMs = asrLatencyMs,
                    usedStreamingAsr = true,
                )
                finishCommitted(outcome, result, wavFile, durationMs, intentMode, targetLang, st)
                return
            }
        }
        // Style resolution depends on the target package and input type.
        val (style, _) = host.repository.resolveActiveStyle(st.targetPackage, st.currentInputType)
        // Only speak-to-edit sends the selection; other intents edit nothing in place.
        val selected = if (intentMode == VoiceIntentMode.SPEAK_TO_EDIT) st.effectiveSelectedText else ""
        // Up to SURROUNDING_CHARS characters before the cursor are sent as context.
        val before = host.readSurroundingBeforeCursor(SURROUNDING_CHARS).orEmpty()
        val usesChat = intentMode == VoiceIntentMode.HELP_ME_WRITE
        // Help-me-write over an existing draft rewrites that draft in place.
        val editorDraft = if (usesChat) host.readFullEditorTextSafely().orEmpty() else ""
        // Each stage change updates the processing label, so the UI follows transcription and
        // polishing as they happen.
        val result = host.aiEngine.processVoiceAudio(
            wavFile = wavFile,
            settings = s,
            activeStyle = style,
            targetAppName = st.targetAppName,
            selectedText = selected,
            surroundingBeforeCursor = before,
            intentMode = intentMode,
            translateTargetLanguage = targetLang,
            preTranscribedText = preTranscribedText,
            chatContextMessages = if (usesChat) st.effectiveChatContextMessages else emptyList(),
            chatContextScreenshotBase64 = if (usesChat) st.effectiveChatScreenshotBase64 else "",
            attitudeInstruction = if (usesChat) st.selectedHelpWritePreset?.instruction.orEmpty() else "",
            editorDraft = editorDraft,
            onStageChanged = { stage ->
                state.update {
                    it.copy(voicePhase = VoicePhase.Processing(ImeLogic.stageDisplayTextForIntent(stage, intentMode, targetLang, isChinese)))
                }
            },
        )
        // Success handling runs on the Main dispatcher because it writes to the editor through the
        // input connection.
        result.fold(
            onSuccess = { r ->
                withContext(Dispatchers.Main) {
                    val text = r.finalOutput
                    // The composer is taken and cleared before use, so a later stop or cancel
                    // cannot reach it again.
                    val liveComposer = activeComposer
                    activeComposer = null
                    // With live write still active, the composer replaces its own written text
                    // with the polished result; otherwise the text is committed fresh.
                    if (liveComposer != null && liveComposer.isActive()) {
                        val outcome = liveComposer.applyPolishedResult(text, r.rawTranscript)
                        finishCommitted(outcome, r, wavFile, durationMs, intentMode, targetLang, st)
                    } else {
                        if (text.isNotEmpty()) {
                            // Empty output commits nothing. A non-blank help-me-write draft is
                            // replaced as a whole, and any other output is inserted at the cursor
                            // with an undo step.
                            if (editorDraft.isNotBlank()) replaceEditorText(text) else host.commitDirectText(text, recordUndo = true)
                        }
                        finishCommitted(null, r, wavFile, durationMs, intentMode, targetLang, st)
                    }
                    // The log line carries the ASR, envelope and first-partial timings of this
                    // run.
                    ImeDiagnosticLogger.record(
                        "VOICE",
                        "pipeline_done",
                        "intent=$intentMode asrMs=$asrLatencyMs envelopeMs=$envelopeMs firstPartialMs=$lastSessionFirstPartialMs",
                    )
                }
            },
            onFailure = { error ->
                activeComposer?.cancelSession(rollbackWrittenText = false)
                activeComposer = null
                if (error is CancellationException) return@fold
                val su = ImeLogic.classifyErrorFlags(error.message.orEmpty(), host.hasRetryWavFile(), audioRecorder.hasRecordPermission())
                state.update {
                    // A cancelled pipeline leaves state untouched; other failures show an error
                    // phase and clear the live preview.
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

    /**
     * Common end of every voice commit: undo, auto-learn, toast, history and the toast timeout.
     */
    private fun finishCommitted(
        outcome: ComposerFinalizeOutcome?,
        result: PipelineExecutionResult,
        wavFile: File,
        durationMs: Long,
        intentMode: VoiceIntentMode,
        targetLang: String,
        st: ImeUiState,
    ) {
        val s = settings
        // An undo step is pushed only when the composer actually wrote to the editor; plain
        // commits record undo on their own through commitDirectText.
        if (outcome != null && outcome.appliedToEditor) {
            outcome.undoSnapshot?.let { host.pushUndoSnapshot(it) }
        }
        // The composer's final text wins over the pipeline output, since it is what the editor now
        // holds.
        val committed = outcome?.finalCommittedText ?: result.finalOutput
        // Auto-learn sees the whole editor after the commit, not only the inserted text.
        host.readFullEditorTextSafely()?.let { host.onDictationCommittedForAutoLearn(it) }
        // ImeLogic turns the pipeline latency and the audio duration into the elapsed time shown
        // on the toast.
        val latencyMs = ImeLogic.resolveSuccessToastElapsedMs(result.latencyMs, durationMs)
        // Also resets ignoreSelectionForThisTurn, which dismissSpeakToEdit sets for one turn only.
        state.update {
            it.copy(
                voicePhase = if (committed.isNotEmpty()) VoicePhase.SuccessToast(committed, latencyMs) else VoicePhase.Idle,
                streamingPartialPreview = "",
                liveWriteStatus = LiveWriteUiStatus.INACTIVE,
                ignoreSelectionForThisTurn = false,
            )
        }
        // History is written only for a non-empty commit outside incognito mode.
        if (committed.isNotEmpty() && !st.isIncognitoMode) {
            // The WAV is archived unless retention is NEVER; with no archive the record's audio
            // path is "".
            val archived = if (s.historyRetention != HistoryRetention.NEVER) host.archiveWavForHistory(wavFile, s.historyRetention) else null
            host.repository.addHistory(
                HistoryRecord(
                    targetAppName = st.targetAppName,
                    targetPackage = st.targetPackage,
                    styleName = host.repository.resolveActiveStyle(st.targetPackage, st.currentInputType).first.name,
                    intentMode = intentMode,
                    translateTargetLanguage = if (intentMode == VoiceIntentMode.TRANSLATE) targetLang else "",
                    originalSelectedText = if (intentMode == VoiceIntentMode.SPEAK_TO_EDIT) st.effectiveSelectedText else "",
                    rawTranscript = result.rawTranscript,
                    polishedText = committed,
                    durationMs = durationMs,
                    latencyMs = result.latencyMs,
                    modeLabel = result.modeSummary,
                    audioFilePath = archived?.absolutePath.orEmpty(),
                    executionSource = result.executionSource.name,
                ),
            )
        }
        // Launched only when a toast was shown.
        if (committed.isNotEmpty()) {
            host.serviceScope.launch {
                delay(SUCCESS_TOAST_MS)
                // The toast is cleared after SUCCESS_TOAST_MS (1,600 ms) only if it is still
                // showing, so a newer phase such as a new recording is never overwritten.
                state.update { if (it.voicePhase is VoicePhase.SuccessToast) it.copy(voicePhase = VoicePhase.Idle) else it }
            }
        }
    }

    // ── Help-me-write, speak-to-edit, chat context ─────────────────────────────────────

    fun openHelpMeWrite() {
        // Opens the help-me-write panel with a fresh copy of the editor text, then captures the
        // chat or asks for disclosure.
        state.update {
            it.copy(
                tabMode = KeyboardTabMode.VOICE,
                voiceSubPanel = VoiceSubPanel.HELP_ME_WRITE,
                activeIntentMode = VoiceIntentMode.HELP_ME_WRITE,
                currentEditorText = host.readFullEditorTextSafely().orEmpty(),
            )
        }
        refreshChatContextForPanel()
    }

    fun selectHelpWritePreset(preset: HelpWritePromptPreset) {
        // Tapping the selected preset again clears it; presets are compared by id.
        state.update { it.copy(selectedHelpWritePreset = if (it.selectedHelpWritePreset?.id == preset.id) null else preset) }
    }

    /** Writes a draft from the chosen preset (and the chat context) without speaking. */
    fun directGenerateHelpWrite() {
        // Generates with the selected preset, or with a localized default instruction when none is
        // chosen.
        val st = state.value
        val instruction = st.selectedHelpWritePreset?.instruction
            ?: AppStrings.pick(AppStrings.resolveLang(settings.appLanguage), "根据上下文写一段合适的回复", "Write a fitting reply for this context", "根據上下文寫一段合適的回覆")
        // The current editor text is the transform input and the chat context is included; the
        // result is inserted at the cursor with undo.
        runTransform(host.readFullEditorTextSafely().orEmpty(), instruction, withChat = true) { text ->
            host.commitDirectText(text, recordUndo = true)
        }
    }

    /** Rewrites the whole editor draft with [preset]. */
    fun runHelpWriteDraftTransform(preset: HelpWritePromptPreset) {
        val draft = host.readFullEditorTextSafely().orEmpty()
        // With an empty draft there is nothing to rewrite, so the preset is only selected (not
        // toggled) for the next generation.
        if (draft.isBlank()) {
            state.update { it.copy(selectedHelpWritePreset = preset) }
            return
        }
        // The result replaces the whole draft through replaceEditorText, as one undo step.
        runTransform(draft, preset.instruction, withChat = true) { text -> replaceEditorText(text) }
    }

    fun selectQuickEditChip(chip: QuickEditChip) {
        // Quick-edit chips need a selection; a blank one makes the tap a no-op.
        val selected = state.value.effectiveSelectedText
        if (selected.isBlank()) return
        runTransform(selected, chip.instruction, withChat = false) { text ->
            // Committing over the selection replaces it.
            host.commitDirectText(text, recordUndo = true)
        }
    }

    /**
     * Hides speak-to-edit for this turn only; finishCommitted clears the ignore flag after the
     * next commit.
     */
    fun dismissSpeakToEdit() {
        state.update {
            it.copy(
                ignoreSelectionForThisTurn = true,
                voiceSubPanel = if (it.voiceSubPanel == VoiceSubPanel.SPEAK_TO_EDIT) VoiceSubPanel.NONE else it.voiceSubPanel,
                activeIntentMode = VoiceIntentMode.DICTATE,
            )
        }
    }

    /**
     * Closes any sub-panel and resets all panel state, finishing panel-specific work first.
     */
    fun closeSubPanel() {
        val st = state.value
        if (st.voiceSubPanel == VoiceSubPanel.JEV_COPILOT) {
            // Leaving the copilot commits its draft into the editor and tells the feedback monitor
            // what was committed, then stops copilot work.
            val committed = jevDraftSession.commitAndFinishOnExit(host.currentInputConnection()?.let { InputConnectionDraftTarget(it) })
            jevFeedbackMonitor.onDraftCommittedOnExit(committed)
            jevJob?.cancel()
        }
        // Only a closing Ask-AI card cancels its query.
        askAiJob?.takeIf { st.voiceSubPanel == VoiceSubPanel.ASK_AI_CARD }?.cancel()
        state.update {
            it.copy(
                voiceSubPanel = VoiceSubPanel.NONE,
                activeIntentMode = VoiceIntentMode.DICTATE,
                selectedHelpWritePreset = null,
                showChatContextDisclosurePrompt = false,
                isJevLoading = false,
                isJevThinking = false,
                isJevContextInspectorOpen = false,
                isJevRelationOverlayOpen = false,
                selectedJevStrategyIndex = -1,
                jevExcludedReplies = emptyList(),
                isAskAiLoading = false,
            )
        }
    }

    /**
     * Flips the skip-chat-context flag of the current turn.
     */
    fun toggleIgnoreChatContext() {
        state.update { it.copy(ignoreChatContextForThisTurn = !it.ignoreChatContextForThisTurn) }
    }

    /**
     * Turns on chat context replies and, once the settings are updated, captures the chat right
     * away.
     */
    fun acceptChatContextDisclosure() {
        host.repository.updateSettings { it.copy(chatContextDisclosureAccepted = true, chatContextReplyEnabled = true) }
        state.update { it.copy(showChatContextDisclosurePrompt = false) }
        val stateSnap = state.value
        val updatedSettings = settings
        // The capture runs on Default. If the copilot panel is open, its inference then reruns
        // with the new context, and the launched job replaces (after cancelling) jevJob so it can
        // be stopped like any copilot job.
        host.serviceScope.launch {
            val ctx = withContext(Dispatchers.Default) {
                runCatching { captureDisclosureChatContext(stateSnap, updatedSettings, isPasswordField(stateSnap)) }.getOrNull()
            }
            if (ctx != null) state.update { it.copy(capturedChatContext = ctx) }
            if (state.value.voiceSubPanel == VoiceSubPanel.JEV_COPILOT) executeJevCopilotInferenceSuspend(false)
        }.also { if (stateSnap.voiceSubPanel == VoiceSubPanel.JEV_COPILOT) { jevJob?.cancel(); jevJob = it } }
    }

    /**
     * Records that the prompt was dismissed, so refreshChatContextForPanel stops showing it.
     */
    fun declineChatContextDisclosure() {
        host.repository.updateSettings { it.copy(chatContextDisclosureDismissed = true) }
        state.update { it.copy(showChatContextDisclosurePrompt = false) }
    }

    /**
     * ImeLogic decides from the editor's input type whether the field is a password field; the
     * captures take that flag.
     */
    private fun isPasswordField(st: ImeUiState): Boolean = ImeLogic.isPasswordEditorInputType(st.currentInputType)

    /** Captures the chat for an opened panel, or asks for the disclosure first (then returns null). */
    private fun refreshChatContextForPanel(onCaptured: (suspend () -> Unit)? = null): Job? {
        val s = settings
        if (!s.chatContextDisclosureAccepted) {
            if (!s.chatContextDisclosureDismissed) state.update { it.copy(showChatContextDisclosurePrompt = true) }
            return null
        }
        // The state snapshot is taken before launching so the capture uses the panel state of this
        // moment.
        val stateSnap = state.value
        return host.serviceScope.launch {
            val ctx = withContext(Dispatchers.Default) {
                runCatching { captureOpenPanelChatContext(stateSnap, s, isPasswordField(stateSnap)) }.getOrNull()
            }
            // A failed capture keeps the previous context, yet onCaptured still runs, so the
            // copilot starts with whatever context exists.
            if (ctx != null) state.update { it.copy(capturedChatContext = ctx) }
            onCaptured?.invoke()
        }
    }

    /**
     * Shared LLM transform for text without audio; onResult decides where non-empty output goes.
     */
    private fun runTransform(text: String, instruction: String, withChat: Boolean, onResult: (String) -> Unit) {
        val st = state.value
        val s = settings
        val intent = st.activeIntentMode
        // The processing label uses the polishing stage because no transcription happens here.
        state.update {
            it.copy(voicePhase = VoicePhase.Processing(ImeLogic.stageDisplayTextForIntent(PipelineStage.POLISHING_LLM, intent, s.activeTranslateTarget, isChinese)))
        }
        // The style is resolved inside the job; the chat context comes from the snapshot taken at
        // call time.
        pipelineJob = host.serviceScope.launch {
            val (style, _) = host.repository.resolveActiveStyle(st.targetPackage, st.currentInputType)
            val result = AiPipelineTextTransform(
                engine = host.aiEngine,
                settings = s,
                activeStyle = style,
                rawOrSelectedText = text,
                explicitInstruction = instruction,
                targetAppName = st.targetAppName,
                chatContextMessages = if (withChat) st.effectiveChatContextMessages else emptyList(),
                chatContextScreenshotBase64 = if (withChat) st.effectiveChatScreenshotBase64 else "",
            ).run()
            // Success commits non-empty output and shows the toast, then clears it after
            // SUCCESS_TOAST_MS if it is still showing. Cancellation leaves state as it is.
            result.fold(
                onSuccess = { r ->
                    val out = r.finalOutput
                    if (out.isNotEmpty()) onResult(out)
                    state.update {
                        it.copy(voicePhase = if (out.isNotEmpty()) VoicePhase.SuccessToast(out, r.latencyMs) else VoicePhase.Idle)
                    }
                    delay(SUCCESS_TOAST_MS)
                    state.update { if (it.voicePhase is VoicePhase.SuccessToast) it.copy(voicePhase = VoicePhase.Idle) else it }
                },
                onFailure = { error ->
                    if (error is CancellationException) return@fold
                    val su = ImeLogic.classifyErrorFlags(error.message.orEmpty(), false, audioRecorder.hasRecordPermission())
                    state.update { it.copy(voicePhase = su) }
                },
            )
        }
    }

    /** Replaces the whole editor content with [text] (one undo step). */
    private fun replaceEditorText(text: String) {
        // Without an input connection nothing is changed and no undo step is pushed.
        val ic = host.currentInputConnection() ?: return
        // Text on each side is requested with a limit of MAX_EDITOR_CHARS (10,000); anything
        // beyond that is not part of the replacement.
        val before = host.readSurroundingBeforeCursor(MAX_EDITOR_CHARS).orEmpty()
        val after = runCatching { ic.getTextAfterCursor(MAX_EDITOR_CHARS, 0)?.toString() }.getOrNull().orEmpty()
        // The batch makes finishing composition, the delete and the commit reach the editor as one
        // change.
        ic.beginBatchEdit()
        ic.finishComposingText()
        // Deletes exactly the text read on both sides of the cursor, e.g. 12 before and 5 after.
        ic.deleteSurroundingText(before.length, after.length)
        ic.commitText(text, 1)
        ic.endBatchEdit()
        // Undo restores the old text and removes text.length inserted characters.
        host.pushUndoSnapshot(UndoSnapshot(before + after, text.length))
    }

    // ── Translate ────────────────────────────────────────────────────────────────────

    fun enterArcTranslate(startedFromHandsFree: Boolean) {
        // Switches an ongoing or upcoming recording to translate into the settings target;
        // stopAndProcess reads these fields at release.
        recordingIntent = VoiceIntentMode.TRANSLATE
        recordingTranslateLang = settings.activeTranslateTarget
        // Haptic feedback confirms the gesture before the overlay appears.
        host.performTieredHaptic(HapticTier.GESTURE_CONFIRM)
        state.update {
            it.copy(
                isArcTranslateActive = true,
                arcStartedFromHandsFree = startedFromHandsFree,
                isArcCancelHovered = false,
                arcSelectedLanguage = settings.activeTranslateTarget,
                activeIntentMode = VoiceIntentMode.TRANSLATE,
                voicePhase = if (it.voicePhase is VoicePhase.Recording && ImeLogic.shouldLockArcIntoHandsFree(startedFromHandsFree)) {
                    // A running recording is locked into hands-free when ImeLogic says so, so
                    // lifting the finger does not end it.
                    VoicePhase.Recording(isHandsFree = true)
                } else {
                    it.voicePhase
                },
            )
        }
    }

    fun updateArcTranslate(selectedLanguage: String, cancelHovered: Boolean) {
        // A blank selection keeps the previous recording language, while the UI still stores the
        // blank value.
        if (selectedLanguage.isNotBlank()) recordingTranslateLang = selectedLanguage
        state.update { it.copy(arcSelectedLanguage = selectedLanguage, isArcCancelHovered = cancelHovered) }
    }

    /**
     * Ends the arc: cancel when the cancel target is hovered, otherwise translate with the chosen
     * language.
     */
    fun releaseArcTranslate() {
        val st = state.value
        if (!st.isArcTranslateActive) return
        if (st.isArcCancelHovered) {
            cancelVoiceRecording()
            return
        }
        // A blank arc selection falls back to the settings target.
        val lang = st.arcSelectedLanguage.ifBlank { settings.activeTranslateTarget }
        recordingIntent = VoiceIntentMode.TRANSLATE
        recordingTranslateLang = lang
        state.update { it.copy(isArcTranslateActive = false, isArcCancelHovered = false) }
        // Stops only a recording still running; otherwise the translate intent waits for the next
        // stop.
        if (st.voicePhase is VoicePhase.Recording) stopAndProcess()
    }

    fun selectTranslateLanguage(language: String) {
        // Persists the target; later recordings and labels read it from settings.
        host.repository.updateSettings { it.copy(activeTranslateTarget = language) }
    }

    // ── Ask-AI ───────────────────────────────────────────────────────────────────────

    fun openAskAiCard() {
        // Asks about the selection when there is one, otherwise about the whole editor text.
        val selected = state.value.effectiveSelectedText
        val fromSelection = selected.isNotBlank()
        // The query is trimmed both for the card and for the request.
        val query = if (fromSelection) selected else host.readFullEditorTextSafely().orEmpty()
        state.update {
            it.copy(
                tabMode = KeyboardTabMode.VOICE,
                voiceSubPanel = VoiceSubPanel.ASK_AI_CARD,
                askAiQuery = query.trim(),
                askAiFromSelection = fromSelection,
                currentEditorText = host.readFullEditorTextSafely().orEmpty(),
            )
        }
        runAskAi(query.trim())
    }

    fun retryAskAiCard() {
        // Reruns the stored query, which may be blank; runAskAi handles that.
        runAskAi(state.value.askAiQuery)
    }

    /** "==" typed after a question and Enter: ask the AI about it in the Ask-AI card. */
    fun runEqualEqualAskAi(question: String, detectedLang: String) {
        // Blank questions are dropped before any state change.
        val query = question.trim()
        if (query.isEmpty()) return
        // Only the language and length are logged, not the question.
        ImeDiagnosticLogger.record("ASK_AI", "equal_equal", "lang=$detectedLang len=${query.length}")
        state.update {
            it.copy(
                tabMode = KeyboardTabMode.VOICE,
                voiceSubPanel = VoiceSubPanel.ASK_AI_CARD,
                askAiQuery = query,
                askAiFromSelection = false,
                currentEditorText = host.readFullEditorTextSafely().orEmpty(),
            )
        }
        runAskAi(query)
    }

    /**
     * Runs one Ask-AI query and writes the answer or error to the card's state.
     */
    private fun runAskAi(query: String) {
        // Cancels any previous query first, so only the newest answer can land.
        askAiJob?.cancel()
        // A blank query shows a localized prompt instead of calling the engine.
        if (query.isBlank()) {
            state.update {
                it.copy(
                    isAskAiLoading = false,
                    askAiErrorMessage = AppStrings.pick(AppStrings.resolveLang(settings.appLanguage), "请先输入或选中问题", "Type or select a question first", "請先輸入或選取問題"),
                )
            }
            return
        }
        // Clears the old answer and error before loading.
        state.update { it.copy(isAskAiLoading = true, askAiAnswer = "", askAiErrorMessage = null) }
        val appName = state.value.targetAppName
        askAiJob = host.serviceScope.launch {
            // Reads settings at run time and the app name captured before launch.
            val result = host.aiEngine.runAskAiCardQuery(settings, query, appName)
            result.fold(
                onSuccess = { r -> state.update { it.copy(isAskAiLoading = false, askAiAnswer = r.finalOutput.trim()) } },
                onFailure = { e ->
                    if (e is CancellationException) return@fold
                    state.update { it.copy(isAskAiLoading = false, askAiErrorMessage = e.message ?: "问 AI 失败，请重试") }
                },
            )
        }
    }

    /**
     * Stops Ask-AI and clears the editor, with an undo step when text was removed.
     */
    fun dismissAskAiAndClearEditor() {
        askAiJob?.cancel()
        val ic = host.currentInputConnection()
        if (ic != null) {
            // Both sides are read with the MAX_EDITOR_CHARS limit, then deleted in one call.
            val before = host.readSurroundingBeforeCursor(MAX_EDITOR_CHARS).orEmpty()
            val after = runCatching { ic.getTextAfterCursor(MAX_EDITOR_CHARS, 0)?.toString() }.getOrNull().orEmpty()
            ic.deleteSurroundingText(before.length, after.length)
            // Undo re-inserts the removed text and deletes nothing (0 inserted characters); an
            // empty editor pushes no step.
            if (before.isNotEmpty() || after.isNotEmpty()) host.pushUndoSnapshot(UndoSnapshot(before + after, 0))
        }
        closeAskAi(KeyboardTabMode.VOICE)
    }

    /**
     * Leaves the answer uncommitted and returns to the letter keyboard.
     */
    fun returnFromAskAiToQwerty() {
        askAiJob?.cancel()
        closeAskAi(KeyboardTabMode.QWERTY)
    }

    /**
     * Resets every Ask-AI field so the next card starts clean.
     */
    private fun closeAskAi(tab: KeyboardTabMode) {
        state.update {
            it.copy(
                tabMode = tab,
                voiceSubPanel = VoiceSubPanel.NONE,
                isAskAiLoading = false,
                askAiErrorMessage = null,
                askAiAnswer = "",
                askAiQuery = "",
                askAiFromSelection = false,
            )
        }
    }

    /**
     * A blank answer copies nothing and shows no toast.
     */
    fun copyAskAiAnswer() {
        val answer = state.value.askAiAnswer
        if (answer.isBlank()) return
        host.copyTextToClipboard(answer)
        host.showQuickActionToast(AppStrings.pick(AppStrings.resolveLang(settings.appLanguage), "✓ 已复制", "✓ Copied", "✓ 已複製"))
    }

    /**
     * Writes the answer into the editor, then returns to the letter keyboard.
     */
    fun commitAskAiAnswerToEditor() {
        val st = state.value
        val answer = st.askAiAnswer
        if (answer.isBlank()) return
        // "Replace" a selection; else "Insert": the answer fills the input box in place of the question.
        if (st.askAiFromSelection) host.commitDirectText(answer, recordUndo = true) else replaceEditorText(answer)
        // Closing last keeps the answer readable until the commit is done.
        closeAskAi(KeyboardTabMode.QWERTY)
    }

    // ── JEV reply copilot ─────────────────────────────────────────────────────────────

    fun openJevCopilot() {
        // Opens the copilot panel with cleared cards, exclusions and relation tags.
        val s = settings
        state.update {
            it.copy(
                tabMode = KeyboardTabMode.VOICE,
                voiceSubPanel = VoiceSubPanel.JEV_COPILOT,
                activeIntentMode = VoiceIntentMode.JEV_COPILOT,
                jevErrorMessage = null,
                jevExcludedReplies = emptyList(),
                selectedJevStrategyIndex = -1,
                jevCopilotResult = null,
                jevPrivateRelationTag = PrivateRelationTag.UNSET,
                jevGroupSceneTag = GroupSceneTag.UNSET,
                jevCustomRelationNote = "",
            )
        }
        // The draft session is reset even when the copilot is off, so no old draft is committed on
        // close.
        jevDraftSession.resetSessionOnly()
        // With the copilot off, the panel shows but no inference runs.
        if (!s.jevCopilotEnabled) return
        jevJob?.cancel()
        // Inference runs after the chat capture. A null job means disclosure is pending, and
        // acceptChatContextDisclosure starts inference later.
        jevJob = refreshChatContextForPanel { executeJevCopilotInferenceSuspend(false) }
    }

    /**
     * Asks for new cards unlike the ones already shown.
     */
    fun refreshJevStrategies() {
        val st = state.value
        val shown = st.jevCopilotResult?.options?.map { it.replyText }.orEmpty()
        // Shown replies add to the exclusion list without duplicates: excluded [A] plus shown [A,
        // B] gives [A, B].
        state.update { it.copy(jevExcludedReplies = (it.jevExcludedReplies + shown).distinct(), selectedJevStrategyIndex = -1) }
        val stateSnap = state.value
        val s = settings
        jevJob?.cancel()
        jevJob = host.serviceScope.launch {
            // A fresh capture is taken only with disclosure accepted, and it replaces the context
            // only when it found any.
            if (s.chatContextDisclosureAccepted) {
                val ctx = withContext(Dispatchers.Default) {
                    runCatching { captureRefreshedChatContext(stateSnap, s, isPasswordField(stateSnap)) }.getOrNull()
                }
                if (ctx != null && ctx.hasContext) state.update { it.copy(capturedChatContext = ctx) }
            }
            // A refresh keeps the current cards on screen until the new ones arrive.
            executeJevCopilotInferenceSuspend(true)
        }
    }

    /** Injects the chosen card's reply as composing text, replacing the previous card's draft. */
    fun selectJevStrategyCard(index: Int) {
        // Invalid indexes and a missing input connection make the tap a no-op.
        val st = state.value
        val option = st.jevCopilotResult?.options?.getOrNull(index) ?: return
        val ic = host.currentInputConnection() ?: return
        // When a card's draft is already in the editor, its text is removed from the read prefix,
        // so the prefix is what the user had typed before any card.
        val prefixBefore = if (jevDraftSession.hasActiveDraft) {
            host.readSurroundingBeforeCursor(MAX_EDITOR_CHARS).orEmpty().removeSuffix(jevDraftSession.currentDraftText)
        } else {
            host.readSurroundingBeforeCursor(MAX_EDITOR_CHARS).orEmpty()
        }
        // The finally keeps begin and end paired even if the injection throws.
        jevFeedbackMonitor.beginCardApplyTransition()
        val injected = try {
            jevDraftSession.applyStrategyCard(
                InputConnectionDraftTarget(ic),
                index,
                option.replyText,
                st.capturedChatContext.redactionSession,
            )
        } finally {
            jevFeedbackMonitor.endCardApplyTransition()
        }
        // An empty injection means nothing was written, so no haptic, selection or tracking
        // follows.
        if (injected.isNotEmpty()) {
            host.performTieredHaptic(HapticTier.GESTURE_CONFIRM)
            state.update { it.copy(selectedJevStrategyIndex = index) }
            // Tracking needs usable memory and a known axis group; a null route code or unknown
            // group skips it.
            val axisGroup = JevAxisGroup.fromRouteCode(st.jevCopilotResult?.routeCode)
            if (isJevMemoryUsable() && axisGroup != null) {
                // The tracked context records slot, draft, prefix and the session's style
                // features, so the monitor can compare what is finally sent.
                val anchor = resolveJevAnchor(st)
                val topology = st.capturedChatContext.topology
                jevFeedbackMonitor.onPreviewCardApplied(
                    TrackedJevDraftContext(
                        anchor = anchor,
                        topology = topology,
                        ephemeralPrivateTag = st.jevPrivateRelationTag,
                        ephemeralGroupTag = st.jevGroupSceneTag,
                        axisGroup = axisGroup,
                        rawSlotIndex = option.rawSlotIndex,
                        wasTopPinnedSlot = option.isTopRecommended,
                        draftText = injected,
                        initialInputPrefix = prefixBefore,
                        activeStyleFeatures = host.repository.jevMemoryRepository.getActiveStyleFeaturesForSession(
                            anchor, topology, st.jevPrivateRelationTag, st.jevGroupSceneTag,
                        ),
                        includeMaskedHint = settings.jevMaskTitleHintEnabled,
                        targetPackage = st.targetPackage,
                        fieldId = host.currentEditorFieldId(),
                        startedAtMs = System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    /**
     * Flips the inspector panel open or closed.
     */
    fun toggleJevContextInspector() {
        state.update { it.copy(isJevContextInspectorOpen = !it.isJevContextInspectorOpen) }
    }

    /**
     * Flips the relation overlay open or closed.
     */
    fun toggleJevRelationOverlay() {
        state.update { it.copy(isJevRelationOverlayOpen = !it.isJevRelationOverlayOpen) }
    }

    fun pasteJevNoteFromClipboard() {
        // The clipboard text is trimmed; an empty clip changes nothing.
        val clip = host.readClipboardTextForJevNote()?.trim().orEmpty()
        if (clip.isEmpty()) return
        // The clip is appended with a space and cut to MAX_JEV_NOTE_CHARS (120); e.g. a
        // 118-character note plus a 5-character clip keeps the first 120 characters of the joined
        // text.
        updateJevNote { note -> (if (note.isBlank()) clip else "$note $clip").take(MAX_JEV_NOTE_CHARS) }
    }

    fun clearJevRelationNote() {
        // Clearing also saves, so the stored relation note is cleared too.
        updateJevNote { "" }
    }

    fun appendJevNoteQuickChip(chipText: String) {
        // Blank chips are ignored.
        if (chipText.isBlank()) return
        // A chip already contained anywhere in the note is not added again; otherwise it is
        // appended and cut to 120 characters.
        updateJevNote { note ->
            if (note.contains(chipText)) note else (if (note.isBlank()) chipText else "$note $chipText").take(MAX_JEV_NOTE_CHARS)
        }
    }

    /**
     * Every note change is saved at once through saveJevRelation.
     */
    private fun updateJevNote(transform: (String) -> String) {
        state.update { it.copy(jevCustomRelationNote = transform(it.jevCustomRelationNote)) }
        saveJevRelation()
    }

    fun selectJevPrivateRelation(tag: PrivateRelationTag) {
        // Tapping the selected tag again sets it back to UNSET; the choice is saved.
        state.update { it.copy(jevPrivateRelationTag = if (it.jevPrivateRelationTag == tag) PrivateRelationTag.UNSET else tag) }
        saveJevRelation()
    }

    fun selectJevGroupScene(scene: GroupSceneTag) {
        // Same toggle rule as the private relation, for group scenes.
        state.update { it.copy(jevGroupSceneTag = if (it.jevGroupSceneTag == scene) GroupSceneTag.UNSET else scene) }
        saveJevRelation()
    }

    /**
     * Links the current chat's anchor to a stored session and loads that session's tags and note.
     */
    fun rebindJevSessionAlias(targetSessionUid: String) {
        // Does nothing when memory is off or in incognito mode.
        if (!isJevMemoryUsable()) return
        val anchor = resolveJevAnchor(state.value)
        host.serviceScope.launch(Dispatchers.Default) {
            // A null session from the repository leaves the state unchanged.
            val session = host.repository.jevMemoryRepository.rebindAnchorToExistingSession(anchor, targetSessionUid) ?: return@launch
            state.update {
                it.copy(
                    jevActiveSessionUid = session.sessionUid,
                    jevIsEphemeralSession = false,
                    jevPrivateRelationTag = session.privateTag,
                    jevGroupSceneTag = session.groupTag,
                    jevCustomRelationNote = session.redactedCustomNote.orEmpty(),
                    isJevRelationOverlayOpen = false,
                )
            }
        }
    }

    /**
     * Starts the full-screen peek capture, once at a time.
     */
    fun triggerFullScreenPeekCapture() {
        // The flag is checked and set before any work, so a repeated tap returns here.
        if (isPeekCapturePhaseActive) return
        isPeekCapturePhaseActive = true
        val peekStartMs = System.currentTimeMillis()
        state.update { it.copy(isFullScreenPeekCapturing = true) }
        // Insets are refreshed at the start and again through the callback given to
        // runPeekCapture.
        host.requestRefreshImeInsets()
        // Any copilot work is cancelled, because the peek's job takes jevJob's place.
        jevJob?.cancel()
        jevJob = host.serviceScope.launch {
            runPeekCapture(this@VoiceController, PEEK_TIMEOUT_MS, peekStartMs) { host.requestRefreshImeInsets() }
        }
    }

    /**
     * Memory is used only with the setting on and incognito mode off.
     */
    private fun isJevMemoryUsable(): Boolean = settings.jevMemoryEnabled && !state.value.isIncognitoMode

    /**
     * Builds the anchor from the captured header nodes, the screen size, the package and the
     * topology hints of the last capture.
     */
    private fun resolveJevAnchor(st: ImeUiState): AnchorResolution {
        val ctx = st.capturedChatContext
        return host.repository.jevAnchorExtractor.extractAnchor(
            nodes = ctx.rawHeaderNodes,
            screenWidth = ctx.screenWidth,
            screenHeight = ctx.screenHeight,
            packageName = st.targetPackage,
            includeMaskedHint = settings.jevMaskTitleHintEnabled,
            hintIsGroup = ctx.topology.isGroupChat,
            hintGroupMemberCount = ctx.topology.groupMemberCount,
            inputSessionToken = st.inputSessionToken,
        )
    }

    /**
     * Saves the current tags and note for the anchor, when memory is usable.
     */
    private fun saveJevRelation() {
        if (!isJevMemoryUsable()) return
        val st = state.value
        val anchor = resolveJevAnchor(st)
        // The state snapshot is taken before launching, so the save uses the values of this
        // moment.
        host.serviceScope.launch(Dispatchers.Default) {
            val saved = host.repository.jevMemoryRepository.saveExplicitRelation(
                anchor = anchor,
                topology = st.capturedChatContext.topology,
                privateTag = st.jevPrivateRelationTag,
                groupTag = st.jevGroupSceneTag,
                redactedCustomNote = st.jevCustomRelationNote.ifBlank { null },
                includeMaskedHint = settings.jevMaskTitleHintEnabled,
            )
            // A null save result marks the session as ephemeral.
            state.update { it.copy(jevActiveSessionUid = saved?.sessionUid, jevIsEphemeralSession = saved == null) }
        }
    }

    /**
     * Runs the copilot on the captured chat: memory context, LLM, strategy cards. [isRefresh] keeps
     * the current cards on screen until the new ones arrive.
     */
    suspend fun executeJevCopilotInferenceSuspend(
        isRefresh: Boolean,
        fromFullScreenPeek: Boolean = false,
        wavFile: File? = null,
        preTranscribedBottomLine: String? = null,
    ) {
        // Settings and state are read once; the copilot being off ends the call before any state
        // change.
        val s = settings
        val st = state.value
        if (!s.jevCopilotEnabled) return
        val ctx = st.capturedChatContext
        // Cards are kept on refresh or peek and cleared otherwise; an incognito session marks
        // memory as bypassed.
        state.update {
            it.copy(
                isJevLoading = true,
                isJevThinking = false,
                jevErrorMessage = null,
                jevCopilotResult = if (isRefresh || fromFullScreenPeek) it.jevCopilotResult else null,
                jevMemoryBypassedByPrivacy = it.isIncognitoMode,
            )
        }
        // Defaults used when memory is off or its lookup fails: an empty payload and the captured
        // topology.
        var payload = JevMemoryPromptPayload()
        var topology = ctx.topology
        if (isJevMemoryUsable()) {
            // Any failure in the memory lookup is swallowed, and the defaults above stay in
            // effect.
            runCatching {
                withContext(Dispatchers.Default) {
                    val resolved = host.repository.jevMemoryRepository.resolveContext(
                        anchor = resolveJevAnchor(st),
                        topology = ctx.topology,
                        recentFormattedMessages = ctx.formattedMessages,
                        ephemeralPrivateTag = st.jevPrivateRelationTag,
                        ephemeralGroupTag = st.jevGroupSceneTag,
                        ephemeralCustomNote = st.jevCustomRelationNote.ifBlank { null },
                    )
                    payload = resolved.promptPayload
                    topology = resolved.correctedTopology
                    val session = resolved.session
                    // Stored tags fill in only where the session has a set tag; a non-blank note
                    // on screen wins over the stored one. The relink notice is the masked hint (or
                    // "") on auto-relink and null otherwise.
                    state.update {
                        it.copy(
                            jevActiveSessionUid = session?.sessionUid,
                            jevIsEphemeralSession = session == null,
                            jevPrivateRelationTag = session?.privateTag?.takeIf { t -> t != PrivateRelationTag.UNSET } ?: it.jevPrivateRelationTag,
                            jevGroupSceneTag = session?.groupTag?.takeIf { t -> t != GroupSceneTag.UNSET } ?: it.jevGroupSceneTag,
                            jevCustomRelationNote = it.jevCustomRelationNote.ifBlank { session?.redactedCustomNote.orEmpty() },
                            jevRecentReusableSessions = resolved.recentReusableSessions,
                            jevAutoRelinkedNotice = if (resolved.autoRelinkedAlias) session?.maskedTitleHint ?: "" else null,
                        )
                    }
                }
            }
        }
        // The style and the text before the cursor are read after memory resolution, on the
        // caller's context.
        val (style, _) = host.repository.resolveActiveStyle(st.targetPackage, st.currentInputType)
        val before = host.readSurroundingBeforeCursor(SURROUNDING_CHARS).orEmpty()
        // Exclusions are read from live state so recent refreshes count. shouldLockOptionOrder
        // also reads live state, so it becomes true once a card is picked while results stream in.
        val result = host.aiEngine.runJevCopilot(
            settings = s,
            activeStyle = style,
            domainProfile = ctx.domainProfile,
            targetAppName = st.targetAppName,
            chatContextMessages = st.effectiveChatContextMessages,
            chatContextScreenshotBase64 = st.effectiveChatScreenshotBase64,
            userBottomLine = st.jevUserBottomLine,
            excludedPreviousReplies = state.value.jevExcludedReplies,
            surroundingBeforeCursor = before,
            redactionSession = ctx.redactionSession,
            wavFile = wavFile,
            preTranscribedBottomLine = preTranscribedBottomLine,
            chatTopology = topology,
            targetPackageName = st.targetPackage,
            memoryPayload = payload,
            shouldLockOptionOrder = { state.value.selectedJevStrategyIndex >= 0 },
            onThinkingStarted = { state.update { it.copy(isJevThinking = true) } },
            onPartialResult = { partial -> state.update { it.copy(jevCopilotResult = partial) } },
        )
        // On success the cards replace the partial result and the selection resets. Cancellation
        // is rethrown so the calling job ends as cancelled; any other error shows its message or a
        // localized fallback.
        result.fold(
            onSuccess = { (copilot, bottomLine) ->
                state.update {
                    it.copy(
                        jevCopilotResult = copilot,
                        jevUserBottomLine = bottomLine,
                        isJevLoading = false,
                        isJevThinking = false,
                        selectedJevStrategyIndex = -1,
                    )
                }
                val anchor = if (isJevMemoryUsable()) resolveJevAnchor(st) as? AnchorResolution.Resolved else null
                if (anchor != null) {
                    // Bubbles are recorded only when memory is usable and the anchor resolves to
                    // Resolved.
                    host.repository.jevMemoryRepository.recordBubblesForActiveSession(
                        state.value.jevActiveSessionUid,
                        anchor.canonicalApp,
                        anchor.topologyKind,
                        ctx.formattedMessages,
                    )
                }
            },
            onFailure = { e ->
                if (e is CancellationException) throw e
                state.update {
                    it.copy(isJevLoading = false, isJevThinking = false, jevErrorMessage = e.message ?: "军师推演失败，请重试")
                }
            },
        )
    }

    /**
     * Limits shared by the methods above. isSilentAmplitudeFrame needs a value strictly above
     * 0.04: [0.01, 0.04] is silent, [0.05] is not, and an empty frame counts as silent.
     */
    companion object {
        /**
         * Characters before the cursor sent as context to the pipeline and the copilot.
         */
        private const val SURROUNDING_CHARS = 400
        /**
         * Read limit on each side of the cursor for whole-editor edits and cursor fallback.
         */
        private const val MAX_EDITOR_CHARS = 10_000
        private const val SUCCESS_TOAST_MS = 1_600L
        /**
         * Hands-free silence limit; with the 500 ms poll a stop comes 8.0 to 8.5 s after the last
         * voice activity.
         */
        private const val HANDS_FREE_SILENCE_STOP_MS = 8_000L
        /**
         * Timeout handed to runPeekCapture.
         */
        private const val PEEK_TIMEOUT_MS = 4_500L
        /**
         * Maximum length of the relation note after any append.
         */
        private const val MAX_JEV_NOTE_CHARS = 120

        /** A frame is silent when no bar rises above the voice threshold (0.04). */
        fun isSilentAmplitudeFrame(frame: List<Float>): Boolean = frame.none { it > 0.04f }
    }
}

/** Full-screen capture used by the peek: the full-screen variant of the chat capture. */
internal fun fullScreenCapture(
    controller: VoiceController,
    state: ImeUiState,
    settings: AppSettings,
    isPassword: Boolean,
): CapturedChatContext = controller.captureFullScreenContext(state, settings, isPassword)
