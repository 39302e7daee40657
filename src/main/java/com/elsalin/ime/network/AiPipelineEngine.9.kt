package com.elsalin.ime.network

import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.AsrRoute
import com.elsalin.core.offline.ExecutionSource
import com.elsalin.core.offline.LocalPromptTemplates
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.RouteBlockReason
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.data.ThinkingMode
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.jev.ChatTopology
import com.elsalin.ime.ime.jev.JevCopilotResult
import com.elsalin.ime.ime.jev.JevDomainProfile
import com.elsalin.ime.ime.jev.JevResponseParser
import com.elsalin.ime.ime.jev.memory.JevMemoryPromptPayload
import com.elsalin.ime.privacy.RedactionSession
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AiPipelineEngine {

    /**
     * Produces a JEV copilot reply. Picks the text route, obtains the spoken text (from a preset
     * transcript, the user's bottom line, or a recorded WAV file), then calls the local or cloud
     * model and parses the answer. Returns the parsed result together with the bottom line used.
     */
    suspend fun runJevCopilot(
        settings: AppSettings,
        activeStyle: ToneStyle,
        domainProfile: JevDomainProfile,
        targetAppName: String,
        chatContextMessages: List<String>,
        chatContextScreenshotBase64: String,
        userBottomLine: String,
        excludedPreviousReplies: List<String> = emptyList(),
        surroundingBeforeCursor: String = "",
        redactionSession: RedactionSession?,
        wavFile: File? = null,
        preTranscribedBottomLine: String? = null,
        chatTopology: ChatTopology,
        targetPackageName: String,
        memoryPayload: JevMemoryPromptPayload,
        priorWeightFuser: ((List<Int>, String) -> List<Int>)? = null,
        shouldLockOptionOrder: () -> Boolean,
        onThinkingStarted: (() -> Unit)? = null,
        onPartialResult: ((JevCopilotResult) -> Unit)? = null
    ): Result<Pair<JevCopilotResult, String>> = withContext(Dispatchers.IO) {
        // Shared (non-Jev) configs never run with thinking disabled for the copilot.
        fun promoteSharedThinking(mode: ThinkingMode): ThinkingMode =
            if (mode == ThinkingMode.DISABLED) ThinkingMode.AUTO else mode

        try {
            val plan = resolveRoutePlan(AiTask.JEV_COPILOT, settings)
            val route = plan.text
            // A blocked route fails early only when egress is disallowed or an offline mode is
            // active. With offline mode OFF and egress allowed, the call falls through to the
            // cloud path below.
            if (route is TextRoute.Blocked &&
                (!plan.egressAllowed || settings.offlineConfig.mode != OfflineMode.OFF)
            ) {
                return@withContext Result.failure(
                    IllegalStateException(
                        routeBlockMessage(route.reason, "请先填写云端 API Key 或启用 4B 本机离线军师")
                    )
                )
            }

            val effectiveBottomLine = when {
                // A non-blank preset transcript takes priority over both the WAV file and the
                // typed bottom line.
                !preTranscribedBottomLine.isNullOrBlank() ->
                    cleanRawTranscript(preTranscribedBottomLine)
                // A WAV file of 44 bytes or fewer holds no more than the standard RIFF header, so
                // it has no audio samples; the typed bottom line (trimmed) is used instead, or an
                // empty string when that is blank too.
                wavFile == null || !wavFile.exists() || wavFile.length() <= 44L ->
                    if (userBottomLine.isNotBlank()) userBottomLine.trim() else ""
                else -> {
                    // The transcription route comes from the DICTATE plan, but every egress
                    // decision in this block uses the copilot plan.
                    val asrPlan = resolveRoutePlan(AiTask.DICTATE, settings)
                    when (val asrRoute = asrPlan.asr) {
                        is AsrRoute.Local -> {
                            val localAsr = transcribeWithLocalAsrFile(
                                wavFile,
                                asrRoute.modelId,
                                settings,
                                asrPlan.clearLocalStateAfterRun
                            )
                            // When local ASR fails, cloud STT is tried only if the copilot plan
                            // allows egress. Otherwise the local error is returned;
                            // exceptionOrNull is non-null on a failed Result.
                            when {
                                localAsr.isSuccess -> localAsr.getOrThrow()
                                plan.egressAllowed -> transcribeWithCloudSttStage(wavFile, settings)
                                else -> return@withContext Result.failure(localAsr.exceptionOrNull()!!)
                            }
                        }
                        is AsrRoute.Cloud -> {
                            // Cloud transcription is refused entirely while the offline lock
                            // disallows egress.
                            if (!plan.egressAllowed) {
                                return@withContext Result.failure(IllegalStateException(
                                    routeBlockMessage(RouteBlockReason.OFFLINE_ONLY_NO_MODEL, "纯离线锁已开启")
                                ))
                            }
                            // The cloud STT config is validated before any audio is sent, and a
                            // validation message becomes the failure.
                            val cloudAsr = resolveEffectiveSttConfig(settings)
                            val cloudAsrError = validateSttConfig(cloudAsr, settings)
                            if (cloudAsrError != null) {
                                return@withContext Result.failure(IllegalStateException(cloudAsrError))
                            }
                            val geminiHotwords = PromptBuilder.extractHotwordTerms(settings.dictionary)
                            val sttPrompt = PromptBuilder.buildSttBiasPrompt(
                                settings.dictionary,
                                AppStrings.isChinese(settings.appLanguage)
                            )
                            // Gemini Live receives the dictionary hotword terms. Other protocols
                            // receive a bias prompt built in the app's language.
                            if (cloudAsr.protocol == SttProtocol.GEMINI_LIVE_WS)
                                transcribeGeminiWavWithFastFallback(wavFile, cloudAsr, geminiHotwords)
                            else
                                transcribeWithOpenAiStt(wavFile, cloudAsr, sttPrompt)
                        }
                        is AsrRoute.None -> {
                            if (!plan.egressAllowed) {
                                return@withContext Result.failure(IllegalStateException(
                                    routeBlockMessage(RouteBlockReason.OFFLINE_ONLY_NO_MODEL, "纯离线锁已开启")
                                ))
                            }
                            val cloudAsr = resolveEffectiveSttConfig(settings)
                            val cloudAsrError = validateSttConfig(cloudAsr, settings)
                            if (cloudAsrError != null) {
                                return@withContext Result.failure(IllegalStateException(cloudAsrError))
                            }
                            val geminiHotwords = PromptBuilder.extractHotwordTerms(settings.dictionary)
                            val sttPrompt = PromptBuilder.buildSttBiasPrompt(
                                settings.dictionary,
                                AppStrings.isChinese(settings.appLanguage)
                            )
                            if (cloudAsr.protocol == SttProtocol.GEMINI_LIVE_WS)
                                transcribeGeminiWavWithFastFallback(wavFile, cloudAsr, geminiHotwords)
                            else
                                transcribeWithOpenAiStt(wavFile, cloudAsr, sttPrompt)
                        }
                    }
                }
            }

            if (route is TextRoute.Local) {
                val localPrompt = LocalPromptTemplates.buildJevCopilotPrompt(
                    chatContextMessages.joinToString("\n"),
                    effectiveBottomLine,
                    domainProfile.name
                )
                // The local model streams pieces rather than the full text, so they are appended
                // here. The cloud callback below receives the already accumulated text.
                val partialBuffer = StringBuilder()
                var localSawSubtext = false
                var localSawBraceCount = 0
                var localSawWeights = false

                // Tokens are accumulated; a preview is parsed only when a new closing tag appears.
                val localStreamCallback: ((String, Int) -> Unit)? = onPartialResult?.let { cb ->
                    { piece: String, _: Int ->
                        partialBuffer.append(piece)
                        val accumulated = partialBuffer.toString()
                        val subtextNow = accumulated.contains("</subtext>", ignoreCase = true)
                        // Counting closing option tags means each additional option triggers one
                        // preview. The saw-flags then take the current values, so the same tag
                        // never re-triggers a parse.
                        val braceNow = OPT_CLOSE_TAG_REGEX.findAll(accumulated).count()
                        val weightsNow = accumulated.contains("</weights>", ignoreCase = true)

                        val hasNewRichContent =
                            (subtextNow && !localSawSubtext) ||
                                braceNow > localSawBraceCount ||
                                (weightsNow && !localSawWeights)

                        if (hasNewRichContent) {
                            localSawSubtext = subtextNow
                            localSawBraceCount = braceNow
                            localSawWeights = weightsNow
                            // Local previews always pass false for the screenshot flag and omit
                            // the language argument, because no screenshot is sent to the local
                            // model.
                            val preview = JevResponseParser.parseStreamingPreview(
                                accumulated,
                                redactionSession,
                                false,
                                redactionSession?.redactionCount ?: 0,
                                priorWeightFuser,
                                shouldLockOptionOrder()
                            )
                            if (preview != null) {
                                cb(preview)
                            }
                        }
                    }
                }

                val localResult = executeLocalSlmPrompt(
                    route.modelId,
                    "JEV_COPILOT",
                    localPrompt,
                    settings.jevLlmConfig.temperature,
                    60,
                    plan.clearLocalStateAfterRun,
                    localStreamCallback
                )
                // A local success with non-blank text returns without setting executionSource,
                // token usage or model name. A local failure or a blank reply falls through to the
                // cloud path when egress is allowed.
                if (localResult.isSuccess) {
                    val localText = cleanModelOutput(localResult.getOrThrow().text)
                    if (localText.isNotBlank()) {
                        val parsedResult = JevResponseParser.parse(
                            localText,
                            redactionSession,
                            false,
                            redactionSession?.redactionCount ?: 0,
                            priorWeightFuser,
                            shouldLockOptionOrder()
                        )
                        return@withContext Result.success(parsedResult to effectiveBottomLine)
                    }
                }
                // A blank local result with no stored exception gets its own empty-reply error, so
                // the failure is never null.
                if (!plan.egressAllowed) {
                    return@withContext Result.failure(
                        localResult.exceptionOrNull() ?: IOException("离线军师返回内容为空，请重试")
                    )
                }
            }

            // This is reached only by a non-local route, or by a local route that failed while
            // egress was allowed. It stops cloud use whenever egress is disallowed.
            if (!plan.egressAllowed) {
                return@withContext Result.failure(IllegalStateException(
                    routeBlockMessage(RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK, "纯离线锁已开启")
                ))
            }

            val visionConfig = resolveAvailableGeminiVisionConfig(settings)
            val jevLlmConfig = resolveEffectiveJevLlmConfig(settings)
            // A dedicated Jev config is checked without a vision fallback (null). Shared configs
            // may fall back to the Gemini vision config. GEMINI_NATIVE is always treated as able
            // to take the screenshot.
            val canRouteVision = if (jevLlmConfig != null) {
                canRouteVisionScreenshot(jevLlmConfig.baseUrl, jevLlmConfig.model, null)
            } else {
                when (settings.pipelineMode) {
                    PipelineMode.DUAL_STAGE -> {
                        val llmConfig = resolveEffectiveLlmConfig(settings)
                        canRouteVisionScreenshot(llmConfig.baseUrl, llmConfig.model, visionConfig)
                    }
                    PipelineMode.MULTIMODAL_DIRECT -> {
                        val multimodalConfig = settings.multimodalConfig
                        when (multimodalConfig.protocol) {
                            MultimodalProtocol.GEMINI_NATIVE -> true
                            MultimodalProtocol.OPENAI_AUDIO_CHAT ->
                                canRouteVisionScreenshot(multimodalConfig.baseUrl, multimodalConfig.model, visionConfig)
                        }
                    }
                }
            }

            // All four conditions must hold. A redaction session that flagged high-risk
            // credentials drops the screenshot. An empty string means no image, and later steps
            // test it with isNotBlank.
            val attachedScreenshot = if (
                plan.jevVisionAllowed &&
                canRouteVision &&
                settings.chatContextSendScreenshot &&
                (redactionSession == null || !redactionSession.hasHighRiskCredentials)
            ) {
                chatContextScreenshotBase64
            } else {
                ""
            }

            // In "chat" mode the language follows the conversation: any CJK ideograph means Chinese.
            val preferChinese = run {
                val appIsChinese = AppStrings.isChinese(settings.appLanguage)
                // Only "chat" mode infers the language from the conversation.
                if (settings.jevLanguageMode != "chat") return@run appIsChinese
                val combined = (chatContextMessages.joinToString(" ") + " " + effectiveBottomLine).trim()
                if (combined.isEmpty()) {
                    appIsChinese
                } else {
                    combined.any {
                        it in '\u4e00'..'\u9fff' || it in '\u3400'..'\u4dbf' || it in '\uf900'..'\ufaff'
                    }
                }
            }
            // "strict_system" is forwarded to the prompt builder as its own flag, apart from
            // preferChinese.
            val strictSystem = settings.jevLanguageMode == "strict_system"

            val (systemPrompt, userPrompt) = PromptBuilder.buildJevCopilotPrompts(
                domainProfile,
                targetAppName,
                chatContextMessages,
                attachedScreenshot.isNotBlank(),
                effectiveBottomLine,
                excludedPreviousReplies,
                surroundingBeforeCursor,
                activeStyle,
                settings.dictionary,
                chatTopology,
                targetPackageName,
                memoryPayload,
                preferChinese,
                strictSystem
            )

            var sawSubtext = false
            var sawBraceCount = 0
            var sawWeights = false
            // Ensures onThinkingStarted fires at most once per call, however many thinking events
            // the stream reports.
            var thinkingNotified = false

            val onThinking: () -> Unit = {
                if (!thinkingNotified) {
                    thinkingNotified = true
                    onThinkingStarted?.invoke()
                }
            }

            // Receives the accumulated text; a preview is parsed only when a new closing tag appears.
            val streamCallback: ((String) -> Unit)? = onPartialResult?.let { cb ->
                { accumulated: String ->
                    val subtextNow = accumulated.contains("</subtext>", ignoreCase = true)
                    val braceNow = OPT_CLOSE_TAG_REGEX.findAll(accumulated).count()
                    val weightsNow = accumulated.contains("</weights>", ignoreCase = true)

                    val hasNewRichContent =
                        (subtextNow && !sawSubtext) ||
                            braceNow > sawBraceCount ||
                            (weightsNow && !sawWeights)

                    if (hasNewRichContent) {
                        sawSubtext = subtextNow
                        sawBraceCount = braceNow
                        sawWeights = weightsNow
                        val preview = JevResponseParser.parseStreamingPreview(
                            accumulated,
                            redactionSession,
                            attachedScreenshot.isNotBlank(),
                            redactionSession?.redactionCount ?: 0,
                            priorWeightFuser,
                            shouldLockOptionOrder(),
                            !preferChinese
                        )
                        if (preview != null) {
                            cb(preview)
                        }
                    }
                }
            }

            // A dedicated Jev config takes precedence over the pipeline mode. A blank API key is
            // accepted only for a local endpoint.
            val outcome: ChatCallOutcome = if (jevLlmConfig != null) {
                if (jevLlmConfig.apiKey.isBlank() && !isLocalEndpoint(jevLlmConfig.baseUrl)) {
                    return@withContext Result.failure(
                        IllegalStateException("请先在「API 配置」中填写 Jev 军师专用模型 API Key")
                    )
                }
                executeLlmChatWithDiagnostics(
                    jevLlmConfig, systemPrompt, userPrompt, attachedScreenshot, null,
                    true, 1536, onThinking, streamCallback
                )
            } else {
                when (settings.pipelineMode) {
                    PipelineMode.DUAL_STAGE -> {
                        val baseLlmConfig = resolveEffectiveLlmConfig(settings)
                        // The copy keeps the stored shared config unchanged while lifting a
                        // DISABLED thinking mode to AUTO for this call only.
                        val sharedLlmConfig = baseLlmConfig.copy(
                            thinkingMode = promoteSharedThinking(baseLlmConfig.thinkingMode)
                        )
                        if (sharedLlmConfig.apiKey.isBlank() && !isLocalEndpoint(sharedLlmConfig.baseUrl)) {
                            return@withContext Result.failure(IllegalStateException("请先填写 LLM API Key"))
                        }
                        // The vision fallback config always runs with thinking set to AUTO,
                        // whatever its own setting.
                        executeLlmChatWithDiagnostics(
                            sharedLlmConfig, systemPrompt, userPrompt, attachedScreenshot,
                            visionConfig?.copy(thinkingMode = ThinkingMode.AUTO),
                            true, 1536, onThinking, streamCallback
                        )
                    }
                    PipelineMode.MULTIMODAL_DIRECT -> {
                        val baseMultimodalConfig = settings.multimodalConfig
                        val multimodalConfig = baseMultimodalConfig.copy(
                            thinkingMode = promoteSharedThinking(baseMultimodalConfig.thinkingMode)
                        )
                        if (multimodalConfig.apiKey.isBlank() && !isLocalEndpoint(multimodalConfig.baseUrl)) {
                            return@withContext Result.failure(IllegalStateException("请先填写多模态 API Key"))
                        }
                        when (multimodalConfig.protocol) {
                            // The Gemini native call takes a single prompt, so the system and user
                            // prompts are joined with a blank line.
                            MultimodalProtocol.GEMINI_NATIVE -> callGeminiTextOnlyWithDiagnostics(
                                multimodalConfig,
                                systemPrompt + "\n\n" + userPrompt,
                                attachedScreenshot,
                                true, 1536, onThinking, streamCallback
                            )
                            // The multimodal settings are repacked as an LlmConfig so the
                            // OpenAI-compatible chat path can be reused, keeping the promoted
                            // thinking mode.
                            MultimodalProtocol.OPENAI_AUDIO_CHAT -> executeLlmChatWithDiagnostics(
                                LlmConfig(
                                    baseUrl = multimodalConfig.baseUrl,
                                    apiKey = multimodalConfig.apiKey,
                                    model = multimodalConfig.model,
                                    temperature = multimodalConfig.temperature,
                                    thinkingMode = multimodalConfig.thinkingMode
                                ),
                                systemPrompt, userPrompt, attachedScreenshot,
                                visionConfig?.copy(thinkingMode = ThinkingMode.AUTO),
                                true, 1536, onThinking, streamCallback
                            )
                        }
                    }
                }
            }

            val replyText = outcome.text
            // An empty cloud reply is an error, with the message localized to the app language,
            // rather than an empty result.
            if (replyText.isBlank()) {
                return@withContext Result.failure(IOException(AppStrings.pick(
                    settings.appLanguage,
                    "模型返回内容为空，请点「↻ 换一批」重试",
                    "Empty response from model \u2014 tap ↻ Refresh to retry",
                    "模型回傳內容為空，請點「↻ 換一批」重試"
                )))
            }

            // The parsed result is stamped with the cloud outcome's token usage and model name and
            // marked as CLOUD.
            val parsedResult = JevResponseParser.parse(
                replyText,
                redactionSession,
                attachedScreenshot.isNotBlank(),
                redactionSession?.redactionCount ?: 0,
                priorWeightFuser,
                shouldLockOptionOrder(),
                !preferChinese
            ).copy(
                tokenUsage = outcome.tokenUsage,
                modelName = outcome.modelName,
                executionSource = ExecutionSource.CLOUD
            )
            Result.success(parsedResult to effectiveBottomLine)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
