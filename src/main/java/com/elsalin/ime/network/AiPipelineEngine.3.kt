package com.elsalin.ime.network

import com.elsalin.core.offline.AsrRoute
import com.elsalin.core.offline.ExecutionSource
import com.elsalin.core.offline.RouteBlockReason
import com.elsalin.core.offline.RoutePlan
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.SnippetMatcher
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.localai.LocalAiServiceClient
import java.io.File

/**
 * Runs the voice pipeline along a precomputed RoutePlan. localAiClient may be null; the only
 * effect here is that local SLM time-to-first-token falls back to 0.
 */
class AiPipelineEngine(
    private val localAiClient: LocalAiServiceClient?,
) {

    /**
     * Runs speech-to-text along the planned ASR route, then the planned text stage,
     * falling back to cloud STT, cloud text or raw output where the plan allows it.
     */
    private suspend fun executeRoutedVoicePipeline(
        plan: RoutePlan,
        wavFile: File,
        settings: AppSettings,
        activeStyle: ToneStyle,
        targetAppName: String?,
        selectedText: String?,
        safeContext: String?,
        effectiveIntent: VoiceIntentMode,
        translateTargetLanguage: String?,
        preTranscribedText: String?,
        sttTailWaitMs: Long,
        chatContextMessages: List<String>?,
        chatContextScreenshotBase64: String?,
        attitudeInstruction: String?,
        editorDraft: String?,
        startMs: Long,
        onStageChanged: (PipelineStage) -> Unit,
    ): Result<PipelineExecutionResult> {
        // These are set by the ASR branch below and read by every later return, so each ASR branch
        // must either assign them or return.
        var rawStt = ""
        var sttWaitMs = 0L
        var rawSttDisplayReply = ""
        var rawSttPassthrough = false
        var preTranscribedConsumed = false

        when (val asr = plan.asr) {
            is AsrRoute.Local -> {
                // Marks the transcript as coming from local ASR. Later code uses it to choose
                // between LOCAL_RAW_PASSTHROUGH or HYBRID and CLOUD, and to decide whether to
                // attach local metrics.
                rawSttPassthrough = true
                rawSttDisplayReply = "本机 ${shortLocalModelLabel(asr.modelId)}"
                if (!preTranscribedText.isNullOrBlank()) {
                    rawStt = postProcessLocalAsrText(preTranscribedText, settings)
                    // When streaming has already produced the transcript, the reported STT time is
                    // only the tail wait after recording stopped. A negative value is clamped to
                    // 0.
                    sttWaitMs = sttTailWaitMs.coerceAtLeast(0)
                    preTranscribedConsumed = true
                } else {
                    onStageChanged(PipelineStage.TRANSCRIBING_STT)
                    val sttStarted = System.currentTimeMillis()
                    val localBatch = transcribeWithLocalAsrFile(
                        wavFile = wavFile,
                        modelId = asr.modelId,
                        settings = settings,
                        tearDownAfter = plan.clearLocalStateAfterRun,
                    )
                    sttWaitMs = (System.currentTimeMillis() - sttStarted).coerceAtLeast(0L)
                    if (localBatch.isFailure) {
                        if (!plan.egressAllowed) {
                            // With egress off, the local error is returned directly and cloud STT
                            // is never tried. The !! cannot throw because isFailure was just
                            // checked.
                            return Result.failure(localBatch.exceptionOrNull()!!)
                        }
                        // Local ASR failed: retry the same audio with cloud STT, reporting the local error if that fails too
                        val cloudFallback = runCatching {
                            transcribeWithCloudSttStage(wavFile = wavFile, settings = settings)
                        }
                        if (cloudFallback.isFailure) {
                            // The local error is reported, not the cloud one, so the user sees why
                            // the planned route failed.
                            return Result.failure(localBatch.exceptionOrNull()!!)
                        }
                        // Cleared so the result is reported as CLOUD and local ASR metrics are not
                        // attached.
                        rawSttPassthrough = false
                        rawSttDisplayReply = "云端回退 STT"
                        rawStt = cloudFallback.getOrThrow()
                    } else {
                        rawStt = localBatch.getOrThrow()
                    }
                }
            }
            is AsrRoute.Cloud -> {
                if (!plan.egressAllowed) {
                    return Result.failure(
                        IllegalStateException(
                            routeBlockMessage(
                                RouteBlockReason.OFFLINE_ONLY_NO_MODEL,
                                "纯离线锁已开启",
                            ),
                        ),
                    )
                }
                val sttCfg = resolveEffectiveSttConfig(settings)
                rawSttDisplayReply = resolveCloudSttDisplayBadge(sttCfg)
                if (!preTranscribedText.isNullOrBlank()) {
                    // A pre-transcribed cloud text only gets cleanRawTranscript. The local-ASR
                    // post-processing used in the Local branch is not applied here.
                    rawStt = cleanRawTranscript(preTranscribedText)
                    sttWaitMs = sttTailWaitMs.coerceAtLeast(0)
                    preTranscribedConsumed = true
                } else {
                    onStageChanged(PipelineStage.TRANSCRIBING_STT)
                    val sttStarted = System.currentTimeMillis()
                    rawStt = transcribeWithCloudSttStage(wavFile = wavFile, settings = settings)
                    sttWaitMs = (System.currentTimeMillis() - sttStarted).coerceAtLeast(0L)
                }
            }
            is AsrRoute.None -> {
                // Reuses the text route's block reason when it has one, so the message matches the
                // real cause. Otherwise it uses the generic reason.
                val blocked = (plan.text as? TextRoute.Blocked)?.reason
                    ?: RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE
                return Result.failure(
                    IllegalStateException(
                        routeBlockMessage(blocked, "尚未配置可用语音识别引擎"),
                    ),
                )
            }
        }

        // Empty or hallucinated-silence transcripts stop the run here, before snippet expansion or
        // any LLM call.
        if (rawStt.isBlank() || isHallucinatedSilence(rawStt)) {
            return Result.failure(IllegalArgumentException("未识别到清晰语音内容，请重试"))
        }
        val sttExecutionSource =
            if (rawSttPassthrough) ExecutionSource.LOCAL_RAW_PASSTHROUGH else ExecutionSource.CLOUD
        // Tail wait is counted only when the pre-transcribed text was used. For example, if
        // startMs was 1500 ms ago and the tail wait is 200, the total is 1700; with a fresh
        // transcription the total is 1500.
        val tailWait = if (preTranscribedConsumed) sttTailWaitMs else 0L

        // Snippets expand only in DICTATE. This check runs before the RawPassthrough check, so
        // snippets still expand when the text stage is raw.
        if (effectiveIntent == VoiceIntentMode.DICTATE) {
            val snippetHit = SnippetMatcher.matchVoiceTranscript(rawStt, settings.snippets)
            if (snippetHit != null) {
                val totalMs = System.currentTimeMillis() - startMs + tailWait
                val localMetricsSummary =
                    if (rawSttPassthrough) formatLocalMetricsSummary(includeSlmMetrics = false) else ""
                return Result.success(
                    PipelineExecutionResult(
                        transcript = rawStt,
                        processedText = snippetHit.content,
                        totalWaitMs = totalMs,
                        sourceReply = "口令展开 (${snippetHit.title})",
                        sttWaitMs = sttWaitMs,
                        llmWaitMs = 0L,
                        preTranscribedConsumed = preTranscribedConsumed,
                        executionSource = sttExecutionSource,
                        localMetricsSummary = localMetricsSummary,
                    ),
                )
            }
        }

        // Handled before the text-route when, so the RawPassthrough arm there is never reached.
        if (plan.text is TextRoute.RawPassthrough) {
            val passMs = System.currentTimeMillis() - startMs + tailWait
            val localMetricsSummary =
                if (rawSttPassthrough) formatLocalMetricsSummary(includeSlmMetrics = false) else ""
            val sourceReply = if (rawSttPassthrough) {
                "$rawSttDisplayReply · 原始直出"
            } else {
                "仅 STT ($rawSttDisplayReply)"
            }
            return Result.success(
                PipelineExecutionResult(
                    transcript = rawStt,
                    processedText = rawStt,
                    totalWaitMs = passMs,
                    sourceReply = sourceReply,
                    sttWaitMs = sttWaitMs,
                    llmWaitMs = 0L,
                    preTranscribedConsumed = preTranscribedConsumed,
                    executionSource = sttExecutionSource,
                    localMetricsSummary = localMetricsSummary,
                ),
            )
        }

        when (val text = plan.text) {
            is TextRoute.Local -> {
                onStageChanged(PipelineStage.POLISHING_LLM)
                val slmStarted = System.currentTimeMillis()
                val slmResult = runLocalSlmForVoiceIntent(
                    slmModelId = text.modelId,
                    effectiveIntent = effectiveIntent,
                    rawStt = rawStt,
                    selectedText = selectedText,
                    translateTargetLanguage = translateTargetLanguage,
                    editorDraft = editorDraft,
                    chatContextMessages = chatContextMessages,
                    activeStyle = activeStyle,
                    settings = settings,
                    tearDownAfter = plan.clearLocalStateAfterRun,
                )
                val slmMs = (System.currentTimeMillis() - slmStarted).coerceAtLeast(0L)
                if (slmResult.isFailure) {
                    // Cloud fallback is tried only with egress allowed. If that fallback also
                    // fails, the code below runs and reports the SLM error, not the cloud one.
                    if (plan.egressAllowed) {
                        // Local SLM failed: retry the text stage in the cloud
                        val cloudFallback = executeCloudTextStageForVoice(
                            settings = settings,
                            effectiveIntent = effectiveIntent,
                            rawStt = rawStt,
                            selectedText = selectedText,
                            safeContext = safeContext,
                            translateTargetLanguage = translateTargetLanguage,
                            activeStyle = activeStyle,
                            targetAppName = targetAppName,
                            chatContextMessages = chatContextMessages,
                            chatContextScreenshotBase64 = chatContextScreenshotBase64,
                            attitudeInstruction = attitudeInstruction,
                            editorDraft = editorDraft,
                            multimodalFallback = false,
                        )
                        if (cloudFallback.isSuccess) {
                            val (fallbackOutcome, fallbackDisplayReply) = cloudFallback.getOrThrow()
                            val fallbackTotalMs = System.currentTimeMillis() - startMs + tailWait
                            val localMetricsSummary =
                                if (rawSttPassthrough) formatLocalMetricsSummary(includeSlmMetrics = false) else ""
                            return Result.success(
                                PipelineExecutionResult(
                                    transcript = rawStt,
                                    processedText = fallbackOutcome.text.ifBlank { rawStt },
                                    totalWaitMs = fallbackTotalMs,
                                    sourceReply = "$rawSttDisplayReply + $fallbackDisplayReply (云端回退)",
                                    sttWaitMs = sttWaitMs,
                                    llmWaitMs = (System.currentTimeMillis() - slmStarted).coerceAtLeast(0L),
                                    rawSttReply = rawSttDisplayReply,
                                    ttftMs = fallbackOutcome.ttftMs,
                                    genMs = fallbackOutcome.genMs,
                                    preTranscribedConsumed = preTranscribedConsumed,
                                    llmDiagnosticLog = fallbackOutcome.diagnosticLog,
                                    executionSource = if (rawSttPassthrough) {
                                        ExecutionSource.HYBRID_LOCAL_ASR_CLOUD_LLM
                                    } else {
                                        ExecutionSource.CLOUD
                                    },
                                    localMetricsSummary = localMetricsSummary,
                                    tokenUsage = fallbackOutcome.tokenUsage,
                                    modelName = fallbackOutcome.modelName.ifBlank { fallbackDisplayReply },
                                ),
                            )
                        }
                    }
                    // Only DICTATE may fall back to the raw transcript. Other intents return the
                    // SLM error, because the raw speech is not the requested output.
                    if (effectiveIntent != VoiceIntentMode.DICTATE) {
                        return Result.failure(slmResult.exceptionOrNull()!!)
                    }
                    val rawTailMs = System.currentTimeMillis() - startMs + tailWait
                    val localMetricsSummary =
                        if (rawSttPassthrough) formatLocalMetricsSummary(includeSlmMetrics = false) else ""
                    return Result.success(
                        PipelineExecutionResult(
                            transcript = rawStt,
                            processedText = rawStt,
                            totalWaitMs = rawTailMs,
                            sourceReply = "$rawSttDisplayReply · 原始直出 (大脑回退)",
                            sttWaitMs = sttWaitMs,
                            llmWaitMs = slmMs,
                            preTranscribedConsumed = preTranscribedConsumed,
                            executionSource = sttExecutionSource,
                            localMetricsSummary = localMetricsSummary,
                        ),
                    )
                }
                // A blank model output falls back to the raw transcript, so the result text is
                // never empty here.
                val llmOut = slmResult.getOrThrow().ifBlank { rawStt }
                val slmTotalMs = System.currentTimeMillis() - startMs + tailWait
                val metrics = localAiClient?.getRuntimeMetrics()
                // Time-to-first-token is clamped to [0, slmMs] because the runtime metric is read
                // separately and may exceed the measured time. For example, with slmMs 800 and
                // lastSlmTtftMs 1200, ttftMs is 800 and genMs is 0. With no client, ttftMs is 0
                // and genMs equals slmMs.
                val ttftMs = (metrics?.lastSlmTtftMs ?: 0L).coerceIn(0L, slmMs)
                val genMs = (slmMs - ttftMs).coerceAtLeast(0L)
                // SLM metrics are always included here, whether the ASR was local or cloud.
                val localMetricsSummary = formatLocalMetricsSummary(includeSlmMetrics = true)
                val modelBadge = shortLocalModelLabel(text.modelId)
                val metricsSuffix = if (localMetricsSummary.isNotBlank()) " ($localMetricsSummary)" else ""
                return Result.success(
                    PipelineExecutionResult(
                        transcript = rawStt,
                        processedText = llmOut,
                        totalWaitMs = slmTotalMs,
                        sourceReply = "$rawSttDisplayReply + 本机 $modelBadge",
                        sttWaitMs = sttWaitMs,
                        llmWaitMs = slmMs,
                        rawSttReply = rawSttDisplayReply,
                        ttftMs = ttftMs,
                        genMs = genMs,
                        preTranscribedConsumed = preTranscribedConsumed,
                        llmDiagnosticLog = "Local SLM [$modelBadge]: $slmMs ms$metricsSuffix",
                        executionSource = ExecutionSource.LOCAL,
                        localMetricsSummary = localMetricsSummary,
                        modelName = modelBadge,
                    ),
                )
            }
            is TextRoute.Blocked -> {
                return Result.failure(
                    IllegalStateException(
                        routeBlockMessage(text.reason, "尚未配置可用文本润色引擎"),
                    ),
                )
            }
            is TextRoute.Cloud, is TextRoute.CloudMultimodalTextFallback, is TextRoute.RawPassthrough -> Unit
        }

        // This check runs after STT has completed, so under the offline lock a cloud text route
        // fails only after the audio has been transcribed.
        if (!plan.egressAllowed) {
            return Result.failure(
                IllegalStateException(
                    routeBlockMessage(
                        RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK,
                        "纯离线锁已开启",
                    ),
                ),
            )
        }

        onStageChanged(PipelineStage.POLISHING_LLM)
        val llmStarted = System.currentTimeMillis()
        // Only this route sets the multimodal flag. The local-SLM fallback above always passes
        // false.
        val multimodalFallback = plan.text is TextRoute.CloudMultimodalTextFallback
        val cloudTextResult = executeCloudTextStageForVoice(
            settings = settings,
            effectiveIntent = effectiveIntent,
            rawStt = rawStt,
            selectedText = selectedText,
            safeContext = safeContext,
            translateTargetLanguage = translateTargetLanguage,
            activeStyle = activeStyle,
            targetAppName = targetAppName,
            chatContextMessages = chatContextMessages,
            chatContextScreenshotBase64 = chatContextScreenshotBase64,
            attitudeInstruction = attitudeInstruction,
            editorDraft = editorDraft,
            multimodalFallback = multimodalFallback,
        )
        if (cloudTextResult.isFailure) {
            return Result.failure(cloudTextResult.exceptionOrNull()!!)
        }
        val (textOutcome, llmDisplayReply) = cloudTextResult.getOrThrow()
        val llmMs = (System.currentTimeMillis() - llmStarted).coerceAtLeast(0L)
        val cloudTotalMs = System.currentTimeMillis() - startMs + tailWait
        val localMetricsSummary = if (rawSttPassthrough) formatLocalMetricsSummary(includeSlmMetrics = false) else ""
        val processed = textOutcome.text.ifBlank { rawStt }
        // Falls back to the display badge when the model name is null or blank.
        val resolvedModelName = textOutcome.modelName?.takeIf { it.isNotBlank() } ?: llmDisplayReply
        return Result.success(
            PipelineExecutionResult(
                transcript = rawStt,
                processedText = processed,
                totalWaitMs = cloudTotalMs,
                sourceReply = "$rawSttDisplayReply + $llmDisplayReply",
                sttWaitMs = sttWaitMs,
                llmWaitMs = llmMs,
                rawSttReply = rawSttDisplayReply,
                llmDiagnosticLog = textOutcome.diagnosticLog,
                ttftMs = textOutcome.ttftMs,
                genMs = textOutcome.genMs,
                preTranscribedConsumed = preTranscribedConsumed,
                executionSource = if (rawSttPassthrough) {
                    ExecutionSource.HYBRID_LOCAL_ASR_CLOUD_LLM
                } else {
                    ExecutionSource.CLOUD
                },
                localMetricsSummary = localMetricsSummary,
                tokenUsage = textOutcome.tokenUsage,
                modelName = resolvedModelName,
            ),
        )
    }
}
