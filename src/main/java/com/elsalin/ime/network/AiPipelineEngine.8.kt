package com.elsalin.ime.network

import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.ExecutionSource
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.RouteBlockReason
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AiPipelineEngine {

    companion object

    /**
     * 文本改写：在 IO 线程上按风格、显式指令与聊天上下文（消息与截图）生成改写结果。
     */
    suspend fun runTextTransform(
        settings: AppSettings,
        activeStyle: ToneStyle,
        rawOrSelectedText: String,
        explicitInstruction: String,
        targetAppName: String,
        chatContextMessages: List<String>,
        chatContextScreenshotBase64: String?,
    ): Result<PipelineExecutionResult> = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        try {
            // Blank context messages are dropped before they reach the prompt.
            val contextMessages = chatContextMessages.filter { it.isNotBlank() }
            // A null screenshot becomes empty, so the vision config below stays null and the call
            // carries no image.
            val screenshotBase64 = chatContextScreenshotBase64.orEmpty()
            val instruction = explicitInstruction.trim()
            val llmConfig = resolveEffectiveLlmConfig(settings)
            // A blank key is accepted only for local endpoints. Any other endpoint fails here
            // before a prompt is built.
            if (llmConfig.apiKey.isBlank() && !isLocalEndpoint(llmConfig.baseUrl)) {
                return@withContext Result.failure(IllegalStateException("请先填写 LLM API Key"))
            }
            val (systemPrompt, userMessageContent) = PromptBuilder.buildPrompt(
                rawText = rawOrSelectedText,
                style = activeStyle,
                instruction = instruction,
                activeAppName = targetAppName,
                chatContextMessages = contextMessages,
                dictionary = settings.dictionary,
            )
            // 仅在附带截图时才需要视觉配置。
            val imageVisionConfig = if (screenshotBase64.isBlank()) null else resolveAvailableGeminiVisionConfig(settings)
            val callOutcome = executeLlmChatWithDiagnostics(llmConfig, systemPrompt, userMessageContent, screenshotBase64, imageVisionConfig)
            // llmElapsedMs is set to this same value, so it also covers config resolution and
            // prompt building.
            val elapsed = System.currentTimeMillis() - startTime
            Result.success(
                PipelineExecutionResult(
                    inputText = rawOrSelectedText,
                    afterText = callOutcome.text.trim(),
                    totalElapsedMs = elapsed,
                    profileTag = "改写 · ${llmConfig.model}",
                    llmElapsedMs = elapsed,
                    llmErrorDiagnosticLog = callOutcome.diagnosticLog,
                    source = ExecutionSource.CLOUD,
                    tokenUsage = callOutcome.tokenUsage,
                    modelId = callOutcome.modelName.ifBlank { llmConfig.model.trim() },
                )
            )
        } catch (e: Exception) {
            // Errors are returned as a failed Result rather than thrown to the caller.
            Result.failure(e)
        }
    }

    /**
     * 问 AI 卡片查询：按路由计划走云端多模态文本兜底、双阶段 LLM 或多模态直连生成回答，
     * 提示词由 [PromptBuilder.buildAskAiCardPrompts] 构建（含用户词库）。
     */
    suspend fun runAskAiCardQuery(
        settings: AppSettings,
        query: String,
        targetAppName: String = "",
    ): Result<PipelineExecutionResult> = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        try {
            val routePlan = resolveRoutePlan(AiTask.ASK_AI_CARD, settings)
            val routeDecision = routePlan.text
            val routeAllowsEgress = routePlan.egressAllowed
            // When egress is not allowed, the route's own block reason is reported if it is
            // Blocked. Any other route falls back to the unsupported-task reason.
            if (!routeAllowsEgress) {
                val block = routeDecision as? TextRoute.Blocked
                return@withContext Result.failure(
                    IllegalStateException(
                        routeBlockMessage(
                            block?.reason ?: RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK,
                            "纯离线锁已开启，问AI需要联网",
                        )
                    )
                )
            }
            // Egress is allowed here, but the route is still blocked. This only fails when offline
            // mode is on. With mode OFF a blocked route falls through to the normal pipeline
            // below.
            if (routeDecision is TextRoute.Blocked && settings.offlineConfig.mode != OfflineMode.OFF) {
                return@withContext Result.failure(
                    IllegalStateException(
                        routeBlockMessage(
                            routeDecision.reason,
                            "请先填写 LLM API Key",
                        )
                    )
                )
            }

            val isChinese = AppStrings.isChinese(settings.appLanguage)
            val (systemPrompt, userMessageContent) = PromptBuilder.buildAskAiCardPrompts(
                query = query,
                activeAppName = targetAppName,
                dictionary = settings.dictionary,
                isChinese = isChinese,
            )
            // 可用的 Gemini 视觉配置，随 LLM 调用一并传入。
            val imageVisionConfig = resolveAvailableGeminiVisionConfig(settings)

            val cloudFallback = routeDecision is TextRoute.CloudMultimodalTextFallback
            // Each branch assigns model before producing an outcome. Branches that return early
            // never reach the result.
            val model: String
            val callOutcome = if (cloudFallback) {
                model = settings.multimodalConfig.model
                executeCloudMultimodalTextFallback(settings, systemPrompt, userMessageContent)
            } else when (settings.pipelineMode) {
                PipelineMode.DUAL_STAGE -> {
                    val llmConfig = resolveEffectiveLlmConfig(settings)
                    if (llmConfig.apiKey.isBlank() && !isLocalEndpoint(llmConfig.baseUrl)) {
                        return@withContext Result.failure(IllegalStateException("请先填写 LLM API Key"))
                    }
                    model = llmConfig.model
                    // An empty string means no screenshot is attached to this call.
                    executeLlmChatWithDiagnostics(llmConfig, systemPrompt, userMessageContent, "", imageVisionConfig)
                }
                PipelineMode.MULTIMODAL_DIRECT -> {
                    val mmCfg = settings.multimodalConfig
                    if (mmCfg.apiKey.isBlank() && !isLocalEndpoint(mmCfg.baseUrl)) {
                        return@withContext Result.failure(IllegalStateException("请先填写多模态 API Key"))
                    }
                    model = mmCfg.model
                    when (mmCfg.protocol) {
                        MultimodalProtocol.GEMINI_NATIVE ->
                            callGeminiTextOnlyWithDiagnostics(mmCfg, "$systemPrompt\n\n$userMessageContent")
                        MultimodalProtocol.OPENAI_AUDIO_CHAT -> {
                            // This reuses the OpenAI-style chat path by copying the multimodal
                            // endpoint, key, model and temperature into an LlmConfig.
                            val mmPseudo = LlmConfig(baseUrl = mmCfg.baseUrl, apiKey = mmCfg.apiKey, model = mmCfg.model, temperature = mmCfg.temperature)
                            executeLlmChatWithDiagnostics(mmPseudo, systemPrompt, userMessageContent, "", imageVisionConfig)
                        }
                    }
                }
            }
            val elapsed = System.currentTimeMillis() - startTime
            Result.success(
                PipelineExecutionResult(
                    inputText = query,
                    afterText = callOutcome.text.trim(),
                    totalElapsedMs = elapsed,
                    profileTag = "问AI · $model",
                    llmElapsedMs = elapsed,
                    llmErrorDiagnosticLog = callOutcome.diagnosticLog,
                    source = ExecutionSource.CLOUD,
                    tokenUsage = callOutcome.tokenUsage,
                    modelId = callOutcome.modelName.ifBlank { model.trim() },
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * JEV 能否附带截图走视觉模型：需开启发送截图，且路由允许出网与 JEV 视觉。
     */
    internal fun canJevUseVisionScreenshot(settings: AppSettings): Boolean {
        // This exits early when screenshot sending is off, before any route or config is resolved.
        if (!settings.chatContextSendScreenshot) return false
        val route = resolveRoutePlan(AiTask.JEV_COPILOT, settings)
        if (!route.egressAllowed || !route.jevVisionAllowed) return false
        val fallbackImageVisionConfig = resolveAvailableGeminiVisionConfig(settings)

        val effectiveCfg = resolveEffectiveJevLlmConfig(settings)
        if (effectiveCfg != null) {
            // A dedicated JEV config takes precedence. It gets no Gemini fallback, so its own
            // unsupported-vision mark always applies.
            return canRouteVisionScreenshot(effectiveCfg.baseUrl, effectiveCfg.model, null) && !isVisionMarkedUnsupported(effectiveCfg.baseUrl, effectiveCfg.model)
        }

        return when (settings.pipelineMode) {
            PipelineMode.DUAL_STAGE -> {
                val llmConfig = resolveEffectiveLlmConfig(settings)
                // 有 Gemini 视觉兜底时不再看主模型的视觉不支持标记。
                canRouteVisionScreenshot(llmConfig.baseUrl, llmConfig.model, fallbackImageVisionConfig) &&
                    (fallbackImageVisionConfig != null || !isVisionMarkedUnsupported(llmConfig.baseUrl, llmConfig.model))
            }
            PipelineMode.MULTIMODAL_DIRECT -> {
                val mmCfg = settings.multimodalConfig
                when (mmCfg.protocol) {
                    // Native Gemini is treated as vision-capable once the setting and route checks
                    // above have passed.
                    MultimodalProtocol.GEMINI_NATIVE -> true
                    MultimodalProtocol.OPENAI_AUDIO_CHAT -> canRouteVisionScreenshot(mmCfg.baseUrl, mmCfg.model, fallbackImageVisionConfig) &&
                        (fallbackImageVisionConfig != null || !isVisionMarkedUnsupported(mmCfg.baseUrl, mmCfg.model))
                }
            }
        }
    }

}
