/*
 * Turns a dictation transcript or selected text into rewritten text, using either an on-device
 * small model or cloud endpoints. The task comes from the inputs: chat context means
 * help-me-write, a non-blank instruction means speak-to-edit, and anything else is plain dictation
 * cleanup. The engine's route plan then decides whether the text runs locally, is blocked, or goes
 * to the cloud. A successful local run returns at once, while a failed or skipped one reaches the
 * cloud only if the plan allows egress. The cloud step decides whether the chat screenshot may be
 * attached, builds a system/user prompt pair, and dispatches on route and pipeline mode to a chat,
 * Gemini or multimodal-fallback call, returning every outcome, thrown exceptions included, as a
 * Result.
 */
package com.elsalin.ime.network

import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.ExecutionSource
import com.elsalin.core.offline.LocalPromptTemplates
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.RouteBlockReason
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.localai.PRIORITY_EDIT_WRITE
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Text transform / help-me-write branch: local SLM inference,
 * cloud LLM transform, and cloud multimodal text-only fallback.
 */
internal class AiPipelineTextTransform(
    private val chatContextMessages: List<String>,
    private val chatContextScreenshotBase64: String,
    private val explicitInstruction: String?,
    private val engine: AiPipelineEngine,
    private val settings: AppSettings,
    private val rawOrSelectedText: String,
    private val activeStyle: ToneStyle,
    private val targetAppName: String,
) {
    /** Runs the transform on the IO dispatcher: the local and cloud calls below block. */
    suspend fun run(): Result<PipelineExecutionResult> = withContext(Dispatchers.IO) { runBlockingCalls() }

    /**
     * Timing starts before route resolution, so the reported latency covers planning, prompt
     * building and inference, not only the model call.
     */
    private suspend fun runBlockingCalls(): Result<PipelineExecutionResult> {
        val startedAt = System.currentTimeMillis()
        // Any chat context switches to help-me-write, even a non-blank screenshot with zero chat
        // messages.
        val isHelpMeWriteMode = chatContextMessages.isNotEmpty() || chatContextScreenshotBase64.isNotBlank()
        // Order matters here: help-me-write takes precedence over an explicit instruction. With
        // chat context present, an instruction becomes the writing request rather than an edit
        // command.
        val localTask = when {
            isHelpMeWriteMode -> AiTask.HELP_ME_WRITE
            !explicitInstruction.isNullOrBlank() -> AiTask.SPEAK_TO_EDIT
            else -> AiTask.TEXT_TRANSFORM
        }
        try {
            // The returned plan supplies three things read later: the text route, whether cloud
            // egress is allowed, and whether local state is cleared after the run.
            val initialPlan = engine.resolveRoutePlanEnsuringLocalService(localTask, settings)
            // A blocked route fails fast when egress is disallowed or any offline mode other than
            // OFF is active. A blocked route with egress allowed and offline mode OFF falls
            // through to the cloud path below. The string is only the default hint handed to
            // routeBlockMessage.
            if (initialPlan.text is TextRoute.Blocked &&
                (!initialPlan.egressAllowed || settings.offlineConfig.mode != OfflineMode.OFF)
            ) {
                return Result.failure(
                    IllegalStateException(
                        engine.routeBlockMessage((initialPlan.text as TextRoute.Blocked).reason, "请先填写 LLM API Key")
                    )
                )
            }

            // This is null when the route is not Local, so null means no local attempt was made,
            // which is distinct from a local attempt that failed.
            val localTextResult = (initialPlan.text as? TextRoute.Local)?.let { route ->
                val localDictionaryTerms = engine.extractTopDictionaryTerms(settings)
                // The help-me-write request prefers a non-blank instruction and otherwise uses the
                // raw text. Chat messages are joined with newlines, and the screenshot is never
                // given to the local model.
                val prompt = when (localTask) {
                    AiTask.HELP_ME_WRITE -> LocalPromptTemplates.buildHelpMeWritePrompt(
                        writingRequest = explicitInstruction?.takeIf { it.isNotBlank() } ?: rawOrSelectedText,
                        chatContext = chatContextMessages.joinToString("\n"),
                        dictionaryTerms = localDictionaryTerms,
                        toneHint = activeStyle.name
                    )
                    AiTask.SPEAK_TO_EDIT -> LocalPromptTemplates.buildSpeakToEditPrompt(
                        selectedText = rawOrSelectedText,
                        voiceInstruction = explicitInstruction.orEmpty(),
                        dictionaryTerms = localDictionaryTerms,
                        toneHint = activeStyle.name
                    )
                    else -> LocalPromptTemplates.buildDictatePrompt(
                        rawTranscript = rawOrSelectedText,
                        dictionaryTerms = localDictionaryTerms,
                        toneHint = activeStyle.name
                    )
                }
                // The prompt copy caps generation at 60 tokens. The temperature is borrowed from
                // the cloud LLM config. Incognito follows the plan's clearLocalStateAfterRun flag.
                engine.executeLocalSlmPrompt(
                    modelId = route.modelId,
                    taskName = localTask.name,
                    prompt = prompt.copy(maxTokens = 60),
                    generationTemperature = settings.llmConfig.temperature,
                    priority = PRIORITY_EDIT_WRITE,
                    incognito = initialPlan.clearLocalStateAfterRun
                )
            }

            if (localTextResult != null && localTextResult.isSuccess) {
                val result = localTextResult.getOrThrow()
                // Both latencyMs and llmLatencyMs receive this same total.
                val totalWallClockMs = System.currentTimeMillis() - startedAt
                val localAccelerator = engine.formatLocalMetricsSummary(includeSlmMetrics = true)
                val localRouteDisplay = "本机 ${engine.shortLocalModelLabel((initialPlan.text as TextRoute.Local).modelId)}"
                // If cleaning leaves nothing, for example the model emits only markup that
                // cleanModelOutput strips to "", the original text is returned instead of an empty
                // replacement.
                val sanitizedLocalText = AiPipelineEngine.cleanModelOutput(result.text).ifBlank { rawOrSelectedText }
                return Result.success(
                    PipelineExecutionResult(
                        rawTranscript = rawOrSelectedText,
                        finalOutput = sanitizedLocalText,
                        latencyMs = totalWallClockMs,
                        modeSummary = localRouteDisplay,
                        llmLatencyMs = totalWallClockMs,
                        executionSource = ExecutionSource.LOCAL,
                        localMetricsSummary = localAccelerator,
                        diagnosticLog = if (localAccelerator.isBlank()) {
                            "Local SLM [${engine.shortLocalModelLabel((initialPlan.text as TextRoute.Local).modelId)}]: ${totalWallClockMs} ms"
                        } else {
                            "Local SLM [${engine.shortLocalModelLabel((initialPlan.text as TextRoute.Local).modelId)}]: ${totalWallClockMs} ms ($localAccelerator)"
                        }
                    )
                )
            }
            // A failed local run only falls back to the cloud when egress is allowed.
            if (localTextResult != null && localTextResult.isFailure && !initialPlan.egressAllowed) {
                // A failed Result always holds an exception, so the caller sees the local model's
                // own error instead of the generic offline message below.
                return Result.failure(localTextResult.exceptionOrNull()!!)
            }
            // Reached with egress disallowed only when the route was neither Local nor Blocked,
            // since those cases returned above. Such a task is reported as unsupported in
            // offline-only mode.
            if (!initialPlan.egressAllowed) {
                return Result.failure(
                    IllegalStateException(
                        engine.routeBlockMessage(
                            reason = RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK,
                            defaultCloudHint = "纯离线锁已开启"
                        )
                    )
                )
            }

            // Resolved once and used twice: to decide whether a screenshot can be routed, and as
            // the fallback Gemini config for the chat calls.
            val effectiveVisionConfig = engine.resolveAvailableGeminiVisionConfig(settings)
            // The result is either the screenshot or "" when the chosen endpoint cannot take it.
            // Downstream, a blank value means no chat screenshot, for example hasChatScreenshot
            // becomes false.
            val screenshotForVision = when (settings.pipelineMode) {
                PipelineMode.DUAL_STAGE -> {
                    val resolvedLlmConfig = engine.resolveEffectiveLlmConfig(settings)
                    if (AiPipelineEngine.canRouteVisionScreenshot(resolvedLlmConfig.baseUrl, resolvedLlmConfig.model, effectiveVisionConfig)) {
                        chatContextScreenshotBase64
                    } else {
                        ""
                    }
                }
                PipelineMode.MULTIMODAL_DIRECT -> {
                    when (settings.multimodalConfig.protocol) {
                        // The Gemini native protocol always receives the screenshot as-is, without
                        // the routability check.
                        MultimodalProtocol.GEMINI_NATIVE -> chatContextScreenshotBase64
                        MultimodalProtocol.OPENAI_AUDIO_CHAT -> {
                            if (AiPipelineEngine.canRouteVisionScreenshot(settings.multimodalConfig.baseUrl, settings.multimodalConfig.model, effectiveVisionConfig)) {
                                chatContextScreenshotBase64
                            } else {
                                ""
                            }
                        }
                    }
                }
            }

            // The prompt language follows the app's UI language, not the language of the text
            // being transformed.
            val usesCjkPrompt = AppStrings.isChinese(settings.appLanguage)
            // The branches mirror the task order chosen above. Window context is always passed
            // empty.
            val promptPair = if (isHelpMeWriteMode) {
                PromptBuilder.buildHelpMeWritePrompts(
                    attitudeInstruction = explicitInstruction?.takeIf { it.isNotBlank() } ?: rawOrSelectedText,
                    style = activeStyle,
                    targetAppName = targetAppName,
                    dictionary = settings.dictionary,
                    windowContext = "",
                    chatMessages = chatContextMessages,
                    hasChatScreenshot = screenshotForVision.isNotBlank(),
                    isChinese = usesCjkPrompt
                )
            } else {
                if (!explicitInstruction.isNullOrBlank()) {
                    PromptBuilder.buildSpeakToEditPrompts(
                        selectedText = rawOrSelectedText,
                        instruction = explicitInstruction,
                        style = activeStyle,
                        dictionary = settings.dictionary,
                        isChinese = usesCjkPrompt
                    )
                } else {
                    PromptBuilder.buildDictationPrompts(
                        rawTranscript = rawOrSelectedText,
                        style = activeStyle,
                        targetAppName = targetAppName,
                        dictionary = settings.dictionary,
                        windowContext = "",
                        isChinese = usesCjkPrompt
                    )
                }
            }
            val promptSystemInstruction = promptPair.first
            val userLlmPrompt = promptPair.second

            // Only a CloudMultimodalTextFallback route bypasses the pipeline mode. Any other route
            // goes through the mode below: a cloud route, a Local route whose run failed, or a
            // Blocked route that fell through. Each branch pairs the outcome with the configured
            // model name.
            val routedLlmResult = when (initialPlan.text) {
                is TextRoute.CloudMultimodalTextFallback -> {
                    Pair(
                        engine.executeCloudMultimodalTextFallback(
                            settings = settings,
                            sysPrompt = promptSystemInstruction,
                            usrPrompt = userLlmPrompt,
                            imageJpegBase64 = screenshotForVision
                        ),
                        settings.multimodalConfig.model
                    )
                }
                else -> {
                    when (settings.pipelineMode) {
                        PipelineMode.DUAL_STAGE -> {
                            val effectiveLlm = engine.resolveEffectiveLlmConfig(settings)
                            // A key is required unless the base URL is a local endpoint. A missing
                            // key is returned as a failure rather than thrown, and the check
                            // happens only now, after local inference has already been tried.
                            if (effectiveLlm.apiKey.isBlank() && !AiPipelineEngine.isLocalEndpoint(effectiveLlm.baseUrl)) {
                                return Result.failure(IllegalStateException("请先填写 LLM API Key"))
                            }
                            Pair(
                                engine.executeLlmChatWithDiagnostics(
                                    config = effectiveLlm,
                                    systemPrompt = promptSystemInstruction,
                                    userPrompt = userLlmPrompt,
                                    imageJpegBase64 = screenshotForVision,
                                    fallbackGeminiConfig = effectiveVisionConfig
                                ),
                                effectiveLlm.model
                            )
                        }

                        PipelineMode.MULTIMODAL_DIRECT -> {
                            val multiCfg = settings.multimodalConfig
                            // Same key rule as above, applied to the multimodal config.
                            if (multiCfg.apiKey.isBlank() && !AiPipelineEngine.isLocalEndpoint(multiCfg.baseUrl)) {
                                return Result.failure(IllegalStateException("请先填写多模态 API Key"))
                            }
                            when (multiCfg.protocol) {
                                MultimodalProtocol.GEMINI_NATIVE -> {
                                    Pair(
                                        engine.callGeminiTextOnlyWithDiagnostics(
                                            config = multiCfg,
                                            fullPrompt = promptSystemInstruction + "\n\n" + userLlmPrompt,
                                            imageJpegBase64 = screenshotForVision
                                        ),
                                        multiCfg.model
                                    )
                                }

                                MultimodalProtocol.OPENAI_AUDIO_CHAT -> {
                                    // The OpenAI-style protocol reuses the ordinary chat path by
                                    // copying the multimodal settings into an LlmConfig. Other
                                    // LlmConfig fields keep their defaults.
                                    val equivalentLlm = LlmConfig(
                                        baseUrl = multiCfg.baseUrl,
                                        apiKey = multiCfg.apiKey,
                                        model = multiCfg.model,
                                        temperature = multiCfg.temperature,
                                        thinkingMode = multiCfg.thinkingMode
                                    )
                                    Pair(
                                        engine.executeLlmChatWithDiagnostics(
                                            config = equivalentLlm,
                                            systemPrompt = promptSystemInstruction,
                                            userPrompt = userLlmPrompt,
                                            imageJpegBase64 = screenshotForVision,
                                            fallbackGeminiConfig = effectiveVisionConfig
                                        ),
                                        multiCfg.model
                                    )
                                }
                            }
                        }
                    }
                }
            }
            val llmOutcome = routedLlmResult.first
            // The configured model name becomes the mode summary and also serves as the fallback
            // model name further down.
            val resolvedBillingModel = routedLlmResult.second
            // Unlike the local branch, the cloud text is used directly, without cleanModelOutput
            // or a blank-output fallback.
            val finalText = llmOutcome.text
            val llmVerboseDiagnostic = llmOutcome.diagnosticLog
            val tokenUsage = llmOutcome.tokenUsage
            val llmSummarisedModel = llmOutcome.modelName
            // Measured after the cloud call returns, so latencyMs and llmLatencyMs again share one
            // total that includes any failed local attempt.
            val totalWallClockMs = System.currentTimeMillis() - startedAt
            return Result.success(
                PipelineExecutionResult(
                    rawTranscript = rawOrSelectedText,
                    finalOutput = finalText,
                    latencyMs = totalWallClockMs,
                    modeSummary = resolvedBillingModel,
                    llmLatencyMs = totalWallClockMs,
                    diagnosticLog = llmVerboseDiagnostic,
                    executionSource = ExecutionSource.CLOUD,
                    tokenUsage = tokenUsage,
                    modelName = llmSummarisedModel.ifBlank { resolvedBillingModel.trim() }
                )
            )
        } catch (e: Exception) {
            // Any exception from planning, prompt building or the calls becomes a failed Result
            // instead of propagating to the caller of run().
            return Result.failure(e)
        }
    }
}
