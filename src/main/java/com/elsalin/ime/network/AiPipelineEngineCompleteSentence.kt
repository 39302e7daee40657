/*
 * Produces an AI completion for the text before the cursor, either from an on-device model or from
 * a cloud endpoint, as chosen by the route plan for AiTask.SENTENCE_COMPLETION. The route's text
 * kind, egress flag and the offline mode decide whether to fail at once, run locally, or go to the
 * cloud. A failed local run may fall through to the cloud only when egress is allowed. Cloud calls
 * always run with thinking disabled and report token usage through the callback. Both paths clean
 * the output against the same trimmed context, and any error other than cancellation comes back as
 * Result.failure.
 */
package com.elsalin.ime.network

import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.LocalPromptTemplates
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.RouteBlockReason
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.ThinkingMode
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.stats.TokenUsage
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.predict.AiSentenceCompleter
import com.elsalin.ime.localai.PRIORITY_COMPLETION

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun AiPipelineEngine.runCompleteSentence(
    scope: CoroutineScope,
    contextBeforeCursor: String,
    settings: AppSettings,
    activeStyle: ToneStyle,
    targetAppName: String,
    onTokenUsage: ((TokenUsage, String) -> Unit)?
): Result<String> {
    // takeLast runs before trimEnd, so a 250-character input keeps only its last 200 characters
    // before trailing whitespace is removed. Whitespace-only context returns an empty success
    // without resolving any route.
    val cleanedContext = contextBeforeCursor.takeLast(200).trimEnd()
    if (cleanedContext.isEmpty()) return Result.success("")

    return try {
        val route = resolveRoutePlanEnsuringLocalService(AiTask.SENTENCE_COMPLETION, settings)
        val text = route.text
        // A blocked route fails here only when egress is disallowed or offline mode is not OFF.
        // With egress allowed and offline mode OFF, it falls through to the cloud path.
        if (text is TextRoute.Blocked && (!route.egressAllowed || settings.offlineConfig.mode != OfflineMode.OFF)) {
            return Result.failure(
                IllegalStateException(routeBlockMessage(text.reason, "请先填写 LLM API Key"))
            )
        }
        if (text is TextRoute.Local) {
            // The caller's Job is published so other code can reach the running local completion.
            // The compareAndSet in finally clears it only if no newer job has replaced it.
            val job = scope.coroutineContext[Job]
            activeLocalCompletionJob.set(job)
            try {
                val prompts = LocalPromptTemplates.buildSentenceCompletionPrompt(cleanedContext, activeStyle.name)
                // The limit of 20 tokens and temperature 0.2 keep local completions short and low
                // in randomness. Incognito follows the route's clearLocalStateAfterRun flag.
                val result = executeLocalSlmPrompt(
                    modelId = text.modelId,
                    taskName = "SENTENCE_COMPLETION",
                    prompt = prompts.copy(maxTokens = 20),
                    generationTemperature = 0.2f,
                    priority = PRIORITY_COMPLETION,
                    incognito = route.clearLocalStateAfterRun
                )
                if (result.isSuccess) {
                    val cleaned = AiPipelineEngine.cleanModelOutput(result.getOrThrow().text)
                    return Result.success(AiSentenceCompleter.cleanCompletionOutput(cleaned, cleanedContext))
                }
                // A local failure with egress allowed is not returned here; control continues to
                // the cloud path as a fallback.
                if (!route.egressAllowed) return Result.failure(result.exceptionOrNull()!!)
            } finally {
                activeLocalCompletionJob.compareAndSet(job, null)
            }
        }
        // This check catches any route that reaches the cloud path without egress permission.
        if (!route.egressAllowed) {
            return Result.failure(
                IllegalStateException(routeBlockMessage(RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK, "纯离线锁已开启"))
            )
        }
        val (systemPrompt, userPrompt) = PromptBuilder.buildSentenceCompletionPrompts(
            contextBeforeCursor = cleanedContext,
            toneStyle = activeStyle,
            targetAppName = targetAppName,
            dictionaryConfig = settings.dictionary,
            useChinese = AppStrings.isChinese(settings.appLanguage)
        )
        // The multimodal text fallback route takes precedence over settings.pipelineMode.
        val outcome = if (route.text is TextRoute.CloudMultimodalTextFallback) {
            executeCloudMultimodalTextFallback(settings, systemPrompt, userPrompt)
        } else {
            when (settings.pipelineMode) {
                PipelineMode.DUAL_STAGE -> {
                    val llmConfig = resolveEffectiveLlmConfig(settings).copy(thinkingMode = ThinkingMode.DISABLED)
                    // A blank API key is accepted only when the base URL counts as a local
                    // endpoint.
                    if (llmConfig.apiKey.isBlank() && !AiPipelineEngine.isLocalEndpoint(llmConfig.baseUrl)) {
                        return Result.failure(IllegalStateException("请先填写 LLM API Key"))
                    }
                    executeLlmChatWithDiagnostics(
                        config = llmConfig,
                        systemPrompt = systemPrompt,
                        userPrompt = userPrompt
                    )
                }
                PipelineMode.MULTIMODAL_DIRECT -> {
                    val mmConfig = settings.multimodalConfig.copy(thinkingMode = ThinkingMode.DISABLED)
                    if (mmConfig.apiKey.isBlank() && !AiPipelineEngine.isLocalEndpoint(mmConfig.baseUrl)) {
                        return Result.failure(IllegalStateException("请先填写多模态 API Key"))
                    }
                    when (mmConfig.protocol) {
                        // Gemini receives the system and user prompts joined by a blank line as
                        // one prompt. The OpenAI branch rebuilds an LlmConfig from the multimodal
                        // settings.
                        MultimodalProtocol.GEMINI_NATIVE -> callGeminiTextOnlyWithDiagnostics(
                            config = mmConfig,
                            fullPrompt = "$systemPrompt\n\n$userPrompt"
                        )
                        MultimodalProtocol.OPENAI_AUDIO_CHAT -> callOpenAiChatCompletionWithDiagnostics(
                            config = LlmConfig(
                                baseUrl = mmConfig.baseUrl,
                                apiKey = mmConfig.apiKey,
                                model = mmConfig.model,
                                temperature = mmConfig.temperature,
                                thinkingMode = ThinkingMode.DISABLED
                            ),
                            systemPrompt = systemPrompt,
                            userPrompt = userPrompt
                        )
                    }
                }
            }
        }
        // Usage is reported only when the outcome carries usage and hasUsage is true.
        outcome.tokenUsage?.let { usage ->
            if (usage.hasUsage) {
                // Failures in the usage callback must not affect the completion result
                runCatching { onTokenUsage?.invoke(usage, outcome.modelName) }
            }
        }
        Result.success(AiSentenceCompleter.cleanCompletionOutput(outcome.text, cleanedContext))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
