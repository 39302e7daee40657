/*
 * Runs one voice request from a recorded WAV file to a final text result. The three possible paths
 * are a route delegated to the engine, a cloud speech-to-text call followed by an LLM call, or a
 * single multimodal audio call. VoiceAudioPipeline holds all request inputs as constructor fields.
 * Its execute method first resolves a route plan through AiPipelineEngine and rejects combinations
 * that the offline settings forbid. Routes involving a local model or the multimodal text fallback
 * are handed to the engine as a whole; otherwise settings.pipelineMode picks the DUAL_STAGE or
 * MULTIMODAL_DIRECT branch, which reports stages through onStageChanged and packs timings, labels,
 * token usage and diagnostics into a PipelineExecutionResult.
 */
package com.elsalin.ime.network

import com.elsalin.core.offline.AsrRoute
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.RouteBlockReason
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.audio.AacAudioCompressor
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.SnippetMatcher
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.jev.JevDomainProfile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.io.File
import java.util.Base64

/**
 * Holds the inputs of a single voice request as read-only vals that execute reads on every path.
 * preTranscribedText and sttTailWaitMs are used only by the DUAL_STAGE branch and by the delegated
 * route; the MULTIMODAL_DIRECT branch always reads the audio from wavFile.
 */
internal class VoiceAudioPipeline(
    private val intentMode: VoiceIntentMode,
    private val selectedText: String,
    private val settings: AppSettings,
    private val surroundingBeforeCursor: String,
    private val engine: AiPipelineEngine,
    private val wavFile: File,
    private val activeStyle: ToneStyle,
    private val targetAppName: String,
    private val translateTargetLanguage: String,
    private val preTranscribedText: String?,
    private val sttTailWaitMs: Long,
    private val chatContextMessages: List<String>,
    private val chatContextScreenshotBase64: String,
    private val attitudeInstruction: String,
    private val editorDraft: String,
    private val onStageChanged: (PipelineStage) -> Unit
) {
    /**
     * Reports each stage through onStageChanged. Failures are returned as Result.failure and never
     * thrown; only cancellation is rethrown.
     */
    suspend fun execute(): Result<PipelineExecutionResult> {
        // Taken before route resolution, so latencyMs in every result built here also covers route
        // planning and the config checks.
        val pipelineStartMs = System.currentTimeMillis()
        // SPEAK_TO_EDIT needs a selection to rewrite. With a blank selection the request is
        // treated as plain dictation, and every later branch, prompt and label uses this value
        // rather than intentMode.
        val effectiveIntent =
            if (intentMode == VoiceIntentMode.SPEAK_TO_EDIT && selectedText.isBlank()) {
                VoiceIntentMode.DICTATE
            } else {
                intentMode
            }
        // With useSurroundingContext off, the text before the cursor is replaced by an empty
        // string, so no prompt sees it.
        val contextBeforeCursor = if (settings.useSurroundingContext) surroundingBeforeCursor else ""

        val aiTask = with(engine) { effectiveIntent.toAiTask() }
        // The plan carries an ASR route, a text route and an egressAllowed flag. The checks below
        // read all three before any audio is touched.
        val routePlan = engine.resolveRoutePlanEnsuringLocalService(aiTask, settings)
        val asrRoute = routePlan.asr
        val textRoute = routePlan.text
        // Everything from the route checks to result building sits in this try, so thrown config
        // errors become Result.failure through the catch at the end.
        return try {
            // Egress disallowed means only on-device work is possible. A missing ASR route fails
            // with the text route's block reason when there is one, or with OFFLINE_ONLY_NO_MODEL;
            // a blocked text route fails with its own reason.
            if (!routePlan.egressAllowed) {
                if (asrRoute is AsrRoute.None) {
                    val reason = (textRoute as? TextRoute.Blocked)?.reason
                        ?: RouteBlockReason.OFFLINE_ONLY_NO_MODEL
                    throw IllegalStateException(
                        engine.routeBlockMessage(reason, "请先在「离线模型」中下载并启用本机语音模型")
                    )
                }
                if (textRoute is TextRoute.Blocked) {
                    throw IllegalStateException(
                        engine.routeBlockMessage(textRoute.reason, "纯离线锁已开启，当前任务不支持离线执行", aiTask)
                    )
                }
            } else if (settings.offlineConfig.mode != OfflineMode.OFF &&
                asrRoute is AsrRoute.None &&
                textRoute is TextRoute.Blocked
            ) {
                // With egress allowed and an offline mode other than OFF, the request fails only
                // when both routes are unusable at once; one usable route lets it continue.
                throw IllegalStateException(
                    engine.routeBlockMessage(textRoute.reason, "尚未配置云端 API 或启用本机离线模型")
                )
            }
            // A local route on either side, or the cloud multimodal text fallback, means the
            // engine runs the whole request with the same inputs and start time. Its Result is
            // returned unchanged, and anything it throws still reaches the catch below.
            val hybridUsesLocal = asrRoute is AsrRoute.Local || textRoute is TextRoute.Local
            if (hybridUsesLocal || textRoute is TextRoute.CloudMultimodalTextFallback) {
                return engine.executeRoutedVoicePipeline(
                    routePlan, wavFile, settings, activeStyle, targetAppName, selectedText,
                    contextBeforeCursor, effectiveIntent, translateTargetLanguage,
                    preTranscribedText, sttTailWaitMs, chatContextMessages,
                    chatContextScreenshotBase64, attitudeInstruction, editorDraft,
                    pipelineStartMs, onStageChanged
                )
            }
            // Reaching here with egress disallowed means the ASR route exists and the text route
            // is not blocked, yet neither is Local. No on-device path is left, so the cloud
            // branches below must not run.
            if (!routePlan.egressAllowed) {
                throw IllegalStateException(
                    engine.routeBlockMessage(RouteBlockReason.OFFLINE_ONLY_NO_MODEL, "纯离线锁已开启")
                )
            }

            // Only cloud routes remain here. The pipeline mode picks between transcribing and then
            // polishing, or one multimodal audio call.
            when (settings.pipelineMode) {
                PipelineMode.DUAL_STAGE -> {
                    val sttConfig = engine.resolveEffectiveSttConfig(settings)
                    val transcript: String
                    val sttElapsedMs: Long
                    val usedWarmStreamingSession: Boolean
                    // A non-blank pre-transcribed text means a warm streaming session already
                    // produced the transcript, so no STT request is sent. The tail wait stands in
                    // for STT latency and is clamped, so a negative wait reports 0 ms.
                    if (!preTranscribedText.isNullOrBlank()) {
                        usedWarmStreamingSession = true
                        sttElapsedMs = sttTailWaitMs.coerceAtLeast(0L)
                        transcript = AiPipelineEngine.cleanRawTranscript(preTranscribedText)
                    } else {
                        usedWarmStreamingSession = false
                        // Validation returns an error message or null. It runs only when a fresh
                        // STT request will actually be made.
                        engine.validateSttConfig(sttConfig, settings)?.let {
                            throw IllegalStateException(it)
                        }

                        onStageChanged(PipelineStage.TRANSCRIBING_STT)
                        val sttStartMs = System.currentTimeMillis()
                        val isChineseLocale = AppStrings.isChinese(settings.appLanguage)
                        // OPENAI_HTTP takes a bias prompt built from the dictionary, while the
                        // three websocket protocols take extracted hotword terms. Both values are
                        // computed up front, though each call uses only one of them.
                        val sttContextPrompt =
                            PromptBuilder.buildSttBiasPrompt(settings.dictionary, isChineseLocale)
                        val sttHotwordTerms = PromptBuilder.extractHotwordTerms(settings.dictionary)

                        // The when is exhaustive over SttProtocol, so a new protocol needs a new
                        // branch here before this compiles.
                        transcript = when (sttConfig.protocol) {
                            SttProtocol.OPENAI_HTTP ->
                                engine.transcribeWithOpenAiStt(wavFile, sttConfig, sttContextPrompt)
                            SttProtocol.ALIYUN_DASHSCOPE_WS ->
                                engine.dashScopeAsrClient.transcribeWavFile(wavFile, sttConfig, sttHotwordTerms)
                            SttProtocol.VOLCENGINE_SAUC_WS ->
                                engine.volcengineAsrClient.transcribeWavFile(wavFile, sttConfig, sttHotwordTerms)
                            SttProtocol.GEMINI_LIVE_WS -> engine.transcribeGeminiWavWithFastFallback(wavFile, sttConfig, sttHotwordTerms)
                        }
                        // Clamped at zero, so a backward clock step never yields a negative
                        // latency.
                        sttElapsedMs = (System.currentTimeMillis() - sttStartMs).coerceAtLeast(0L)
                    }

                    // Blank text, or text the engine flags as hallucinated silence, stops the
                    // request before any snippet or LLM work. It surfaces as a failure rather than
                    // as an empty insertion.
                    if (transcript.isBlank() || AiPipelineEngine.isHallucinatedSilence(transcript)) {
                        throw IllegalArgumentException("未识别到清晰语音内容，请重试")
                    }
                    if (effectiveIntent == VoiceIntentMode.DICTATE) {
                        // In dictation, a transcript that matches a stored snippet returns the
                        // snippet content at once and skips the LLM, so llmLatencyMs is 0. With a
                        // warm session the tail wait is added: 900 ms elapsed plus a 300 ms tail
                        // gives a latencyMs of 1200.
                        SnippetMatcher.matchVoiceTranscript(transcript, settings.snippets)?.let { snippet ->
                            val totalMs = (System.currentTimeMillis() - pipelineStartMs) +
                                if (usedWarmStreamingSession) sttTailWaitMs else 0L
                            return Result.success(
                                PipelineExecutionResult(
                                    rawTranscript = transcript,
                                    finalOutput = snippet.content,
                                    latencyMs = totalMs,
                                    modeSummary = "口令展开 (${snippet.title})",
                                    sttLatencyMs = sttElapsedMs,
                                    llmLatencyMs = 0L,
                                    usedStreamingAsr = usedWarmStreamingSession
                                )
                            )
                        }
                    }

                    // Computed once and reused in the labels, the diagnostic log and
                    // sttProviderLabel.
                    val sttDisplayBadge = engine.resolveCloudSttDisplayBadge(sttConfig)

                    // When polishing is disabled, only dictation ends here, and the raw transcript
                    // becomes the final output. Other intents go on to the LLM step below.
                    if (!settings.llmConfig.enabled && effectiveIntent == VoiceIntentMode.DICTATE) {
                        val totalMs = (System.currentTimeMillis() - pipelineStartMs) +
                            if (usedWarmStreamingSession) sttTailWaitMs else 0L
                        // GEMINI_LIVE_WS gets its own fixed label; every other protocol is
                        // labelled with its badge.
                        val pipelineLabel = if (sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS) {
                            "Gemini Live 智能流式"
                        } else {
                            "仅 STT ($sttDisplayBadge)"
                        }
                        return Result.success(
                            PipelineExecutionResult(
                                rawTranscript = transcript,
                                finalOutput = transcript,
                                latencyMs = totalMs,
                                modeSummary = pipelineLabel,
                                sttLatencyMs = sttElapsedMs,
                                llmLatencyMs = 0L,
                                usedStreamingAsr = usedWarmStreamingSession,
                                sttProviderLabel = sttDisplayBadge
                            )
                        )
                    }

                    // An empty API key is accepted only for endpoints the engine treats as local.
                    // Otherwise the request fails before the polishing stage is reported.
                    val llmConfig = engine.resolveEffectiveLlmConfig(settings)
                    if (llmConfig.apiKey.isBlank() && !AiPipelineEngine.isLocalEndpoint(llmConfig.baseUrl)) {
                        throw IllegalStateException("请先在「API 配置」中填写 LLM 润色 API Key（或关闭 LLM 润色开关）")
                    }

                    onStageChanged(PipelineStage.POLISHING_LLM)
                    val llmStartMs = System.currentTimeMillis()

                    // Only dictation is split, with a 600 character threshold. The other intents
                    // always send the transcript as a single piece.
                    val polishSlices = if (effectiveIntent == VoiceIntentMode.DICTATE) {
                        AiPipelineEngine.splitLongTextForChunkedPolish(transcript, thresholdChars = 600)
                    } else {
                        listOf(transcript)
                    }

                    val isChineseLocale = AppStrings.isChinese(settings.appLanguage)
                    // The parallel path is taken only when splitting produced two or more slices.
                    // A short dictation yields one slice and goes through the single-call path
                    // with the full prompt set.
                    val isParallelChunkedPolish = polishSlices.size > 1 && effectiveIntent == VoiceIntentMode.DICTATE

                    val chatOutcome = if (!isParallelChunkedPolish) {
                        // Whether a screenshot can be routed depends on the LLM endpoint, the
                        // model and any available vision config. That vision config is also passed
                        // to the chat call.
                        val geminiVision = engine.resolveAvailableGeminiVisionConfig(settings)
                        val canRouteScreenshot = AiPipelineEngine.canRouteVisionScreenshot(
                            llmConfig.baseUrl,
                            llmConfig.model,
                            geminiVision
                        )
                        // Only HELP_ME_WRITE attaches the chat screenshot, and only when it can be
                        // routed. Otherwise an empty string is sent, and the prompts are told
                        // there is no screenshot.
                        val visionBase64 = if (effectiveIntent == VoiceIntentMode.HELP_ME_WRITE && canRouteScreenshot) {
                            chatContextScreenshotBase64
                        } else {
                            ""
                        }
                        // Each intent builds a prompt pair. The first element goes to the chat
                        // call as the system prompt and the second as the user prompt, matching
                        // the destructuring in the chunked path.
                        val prompts = when (effectiveIntent) {
                            VoiceIntentMode.SPEAK_TO_EDIT -> {
                                PromptBuilder.buildSpeakToEditPrompts(
                                    selectedText, transcript, activeStyle, settings.dictionary, isChineseLocale
                                )
                            }
                            VoiceIntentMode.HELP_ME_WRITE -> {
                                // The spoken transcript is merged into the attitude instruction
                                // rather than passed on its own, and the current editor draft goes
                                // in alongside the chat context.
                                PromptBuilder.buildHelpMeWritePrompts(
                                    attitudeInstruction = PromptBuilder.combineAttitudeAndVoiceInstruction(
                                        attitudeInstruction, transcript, isChineseLocale
                                    ),
                                    style = activeStyle,
                                    targetAppName = targetAppName,
                                    dictionary = settings.dictionary,
                                    windowContext = contextBeforeCursor,
                                    chatMessages = chatContextMessages,
                                    hasChatScreenshot = visionBase64.isNotBlank(),
                                    currentEditorDraft = editorDraft,
                                    isChinese = isChineseLocale
                                )
                            }
                            VoiceIntentMode.JEV_COPILOT -> {
                                // The domain profile is fixed to FORMAL_WORKFLOW, and the
                                // transcript is passed as the spoken instruction.
                                PromptBuilder.buildJevCopilotPrompts(
                                    domainProfile = JevDomainProfile.FORMAL_WORKFLOW,
                                    targetAppName = targetAppName,
                                    chatMessages = chatContextMessages,
                                    hasChatScreenshot = visionBase64.isNotBlank(),
                                    spokenInstruction = transcript,
                                    windowContext = contextBeforeCursor,
                                    style = activeStyle,
                                    dictionary = settings.dictionary,
                                    isChinese = isChineseLocale
                                )
                            }
                            VoiceIntentMode.TRANSLATE -> {
                                PromptBuilder.buildTranslatePrompts(
                                    transcript, translateTargetLanguage, activeStyle,
                                    settings.dictionary, isChineseLocale
                                )
                            }
                            VoiceIntentMode.DICTATE -> {
                                PromptBuilder.buildDictationPrompts(
                                    rawTranscript = transcript,
                                    style = activeStyle,
                                    targetAppName = targetAppName,
                                    dictionary = settings.dictionary,
                                    windowContext = contextBeforeCursor,
                                    isChinese = isChineseLocale
                                )
                            }
                        }
                        // A base URL that is not native Gemini gets an empty streaming callback
                        // that discards partial text, while a native Gemini URL gets null. The
                        // single outcome carries the text, timings, diagnostics, token usage and
                        // model name.
                        engine.executeLlmChatWithDiagnostics(
                            llmConfig, prompts.first, prompts.second, visionBase64, geminiVision,
                            onStreamingTextUpdate = if (!EndpointResolver.isGeminiNativeHttpUrl(llmConfig.baseUrl)) {
                                { }
                            } else {
                                null
                            }
                        )
                    } else {
                        // Three permits cap the number of concurrent requests. Ten slices run as
                        // at most three calls at once, and the rest wait for a permit. The
                        // semaphore is created per execute call, so the cap does not span
                        // requests.
                        val chunkSemaphore = Semaphore(3)
                        // Polish the slices in parallel, at most three requests at a time.
                        val chunkOutcomes = coroutineScope {
                            // awaitAll returns the outcomes in slice order, which the merge below
                            // relies on. If any chunk throws, coroutineScope cancels the others,
                            // and the error reaches the outer catch as a failure.
                            polishSlices.map { slice ->
                                async {
                                    chunkSemaphore.withPermit {
                                        // Each slice gets the full dictation prompts with the same
                                        // style, app, dictionary and context. No screenshot or
                                        // vision config is sent for chunks.
                                        val (systemPrompt, userPrompt) = PromptBuilder.buildDictationPrompts(
                                            slice, activeStyle, targetAppName, settings.dictionary,
                                            contextBeforeCursor, isChineseLocale
                                        )
                                        engine.executeLlmChatWithDiagnostics(
                                            llmConfig, systemPrompt, userPrompt, "", null
                                        )
                                    }
                                }
                            }.awaitAll()
                        }

                        // A chunk whose polished text is blank keeps its original slice, so no
                        // text is dropped, and the pieces are joined with no separator. With
                        // slices A, B and C, and a blank result for B, the merged text is A', B,
                        // C'.
                        val mergedText = chunkOutcomes.mapIndexed { idx, outcome ->
                            outcome.text.ifBlank { polishSlices[idx] }
                        }.joinToString("")
                        // Each chunk's log is prefixed with its 1-based position, for example
                        // [Chunk 2/3].
                        val mergedDiagnostics = chunkOutcomes.mapIndexed { idx, outcome ->
                            "[Chunk ${idx + 1}/${chunkOutcomes.size}] ${outcome.diagnosticLog}"
                        }.joinToString("\n")
                        val mergedUsage = AiPipelineEngine.sumTokenUsages(chunkOutcomes.map { it.tokenUsage })
                        // The first non-blank model name reported by any chunk is used. If no
                        // chunk reports one, the trimmed configured model name is used.
                        val mergedModelName = chunkOutcomes.firstNotNullOfOrNull { it.modelName.takeIf { n -> n.isNotBlank() } }
                            ?: llmConfig.model.trim()

                        // ttftMs and genMs are not set here, so the result carries the
                        // ChatCallOutcome defaults for them.
                        ChatCallOutcome(
                            text = mergedText,
                            diagnosticLog = mergedDiagnostics,
                            tokenUsage = mergedUsage,
                            modelName = mergedModelName
                        )
                    }

                    val polishedText = chatOutcome.text
                    // Spans prompt building, every chunk call and the merge, measured from just
                    // after POLISHING_LLM was reported.
                    val llmElapsedMs = (System.currentTimeMillis() - llmStartMs).coerceAtLeast(0L)
                    val totalMs = (System.currentTimeMillis() - pipelineStartMs) +
                        if (usedWarmStreamingSession) sttTailWaitMs else 0L
                    // A warm session shows the bare badge, and a fresh request shows it as STT
                    // (badge). The model part of modeSummary keeps only the text after the last
                    // slash, so vendor/model-x appears as model-x.
                    val sttLabel = if (usedWarmStreamingSession) {
                        sttDisplayBadge
                    } else {
                        "STT ($sttDisplayBadge)"
                    }
                    // The STT line comes first and the chat log follows, so one log covers both
                    // stages.
                    val diagLog = buildString {
                        appendLine("STT [$sttDisplayBadge]: $sttElapsedMs ms (streaming=$usedWarmStreamingSession)")
                        append(chatOutcome.diagnosticLog)
                    }
                    // In this branch a blank polish result falls back to the transcript, so a
                    // successful STT never ends in empty output.
                    Result.success(
                        PipelineExecutionResult(
                            rawTranscript = transcript,
                            finalOutput = polishedText.ifBlank { transcript },
                            latencyMs = totalMs,
                            modeSummary = "$sttLabel + ${llmConfig.model.substringAfterLast('/')}",
                            sttLatencyMs = sttElapsedMs,
                            llmLatencyMs = llmElapsedMs,
                            sttProviderLabel = sttDisplayBadge,
                            llmTtftMs = chatOutcome.ttftMs,
                            llmGenMs = chatOutcome.genMs,
                            usedStreamingAsr = usedWarmStreamingSession,
                            diagnosticLog = diagLog,
                            tokenUsage = chatOutcome.tokenUsage,
                            modelName = chatOutcome.modelName.ifBlank { llmConfig.model.trim() }
                        )
                    )
                }

                PipelineMode.MULTIMODAL_DIRECT -> {
                    val multimodalConfig = settings.multimodalConfig
                    // Same key rule as for the LLM: an empty key is allowed only for a local
                    // endpoint.
                    if (multimodalConfig.apiKey.isBlank() && !AiPipelineEngine.isLocalEndpoint(multimodalConfig.baseUrl)) {
                        throw IllegalStateException("请先在「API 配置」中填写多模态模型 API Key")
                    }

                    onStageChanged(PipelineStage.MULTIMODAL_PROCESSING)

                    // The screenshot is attached only for HELP_ME_WRITE on GEMINI_NATIVE. The
                    // OPENAI_AUDIO_CHAT call below takes no image argument.
                    val visionBase64 = if (effectiveIntent == VoiceIntentMode.HELP_ME_WRITE &&
                        multimodalConfig.protocol == MultimodalProtocol.GEMINI_NATIVE
                    ) {
                        chatContextScreenshotBase64
                    } else {
                        ""
                    }
                    val isChineseLocale = AppStrings.isChinese(settings.appLanguage)
                    // One prompt covers every intent, because the audio itself is sent to the
                    // model. preTranscribedText is not used in this branch.
                    val prompt = PromptBuilder.buildMultimodalDirectPrompt(
                        intentMode = effectiveIntent,
                        selectedText = selectedText,
                        translateTargetLanguage = translateTargetLanguage,
                        activeStyle = activeStyle,
                        targetAppName = targetAppName,
                        dictionary = settings.dictionary,
                        surroundingBeforeCursor = contextBeforeCursor,
                        messages = chatContextMessages,
                        hasScreenshot = visionBase64.isNotBlank(),
                        attitudeInstruction = attitudeInstruction,
                        editorDraft = editorDraft,
                        isChineseLocale = isChineseLocale
                    )
                    // A val assigned exactly once inside each protocol branch, after the audio is
                    // prepared, so audio encoding is timed separately from the model call.
                    val llmStartMs: Long
                    // Declared outside the try so the finally block can delete the temporary M4A
                    // even when the call throws.
                    var compressedM4a: File? = null
                    val chatOutcome = try {
                        when (multimodalConfig.protocol) {
                            MultimodalProtocol.GEMINI_NATIVE -> {
                                val compressStartMs = System.currentTimeMillis()
                                // When the compressor returns null, the raw WAV bytes are sent
                                // with an audio/wav MIME type. A successful compression sends
                                // audio/mp4.
                                compressedM4a = AacAudioCompressor.compressWavToM4aOrNull(wavFile)
                                val (audioBytes, mimeType) = compressedM4a?.let {
                                    it.readBytes() to "audio/mp4"
                                } ?: (wavFile.readBytes() to "audio/wav")
                                val audioBase64 = Base64.getEncoder().encodeToString(audioBytes)
                                // Covers compression, the file read and Base64 encoding. It is
                                // floored at 1 ms, so a very fast encode is never reported as
                                // zero.
                                val audioCompressMs = (System.currentTimeMillis() - compressStartMs).coerceAtLeast(1L)
                                llmStartMs = System.currentTimeMillis()
                                val outcome = engine.callGeminiMultimodalAudioWithDiagnostics(multimodalConfig, prompt, audioBase64, mimeType, visionBase64)
                                Pair(outcome, audioCompressMs)
                            }
                            MultimodalProtocol.OPENAI_AUDIO_CHAT -> {
                                // OPENAI_AUDIO_CHAT sends the WAV uncompressed. audioEncodeMs
                                // still records the time spent reading and Base64-encoding it.
                                val audioCompressStart = System.currentTimeMillis()
                                val audioBytes = wavFile.readBytes()
                                val audioBase64 = Base64.getEncoder().encodeToString(audioBytes)
                                val audioCompressMs = (System.currentTimeMillis() - audioCompressStart).coerceAtLeast(1L)
                                llmStartMs = System.currentTimeMillis()
                                val outcome = engine.callOpenAiMultimodalAudioWithDiagnostics(multimodalConfig, prompt, audioBase64)
                                Pair(outcome, audioCompressMs)
                            }
                        }
                    } finally {
                        // Only the temporary M4A is deleted; wavFile is left in place. runCatching
                        // keeps a failed delete from replacing the call's own result or exception.
                        compressedM4a?.let { runCatching { it.delete() } }
                    }

                    val (outcome, audioCompressMs) = chatOutcome
                    // Measured after the finally block, so it also includes deleting the temporary
                    // file. It is floored at 1 ms.
                    val llmStreamMs = (System.currentTimeMillis() - llmStartMs).coerceAtLeast(1L)
                    val polishedText = outcome.text

                    // A blank reply, or one containing the [EMPTY_SPEECH] marker, is treated as no
                    // speech and returned as a failure.
                    if (polishedText.isBlank() || polishedText.contains("[EMPTY_SPEECH]")) {
                        throw IllegalArgumentException("未识别到清晰人声，请重试")
                    }

                    // Unlike DUAL_STAGE, no tail wait is added here, and usedStreamingAsr is
                    // always false because this branch never takes a streamed transcript.
                    val totalMs = System.currentTimeMillis() - pipelineStartMs
                    // There is no separate transcript in this branch, so rawTranscript holds a
                    // per-intent label. The TRANSLATE label includes the target language.
                    val pipelineLabel = when (effectiveIntent) {
                        VoiceIntentMode.SPEAK_TO_EDIT -> "[多模态语音改写指令]"
                        VoiceIntentMode.HELP_ME_WRITE -> "[多模态帮我写需求]"
                        VoiceIntentMode.JEV_COPILOT -> "[多模态军师底牌]"
                        VoiceIntentMode.TRANSLATE -> "[多模态直译 → $translateTargetLanguage]"
                        VoiceIntentMode.DICTATE -> "[多模态音频一步直出]"
                    }

                    Result.success(
                        PipelineExecutionResult(
                            rawTranscript = pipelineLabel,
                            finalOutput = polishedText,
                            latencyMs = totalMs,
                            modeSummary = "多模态 (${multimodalConfig.model})",
                            llmLatencyMs = llmStreamMs,
                            audioEncodeMs = audioCompressMs,
                            llmTtftMs = outcome.ttftMs,
                            llmGenMs = outcome.genMs,
                            usedStreamingAsr = false,
                            diagnosticLog = outcome.diagnosticLog,
                            tokenUsage = outcome.tokenUsage,
                            modelName = outcome.modelName.ifBlank { multimodalConfig.model.trim() }
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // The kotlinx CancellationException is a subclass of IllegalStateException. Without
            // this earlier catch, the general Exception handler would turn cancellation into an
            // ordinary Result.failure and break structured cancellation.
            throw e
        } catch (e: Exception) {
            // Every other Exception thrown above, including the route and config checks, is
            // returned as Result.failure, not rethrown.
            Result.failure(e)
        }
    }
}
