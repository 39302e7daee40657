/*
 * Checks a base URL and API key, then fetches a model list through either
 * fetchGeminiOrGatewayModels or fetchOpenAiOrLocalModels. It returns the list, or any failure, as
 * a Result.
 */
package com.elsalin.ime.network

import com.elsalin.ime.data.DiscoveredModelItem
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.MultimodalProtocol
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun com.elsalin.ime.network.AiPipelineEngine.fetchAvailableModelsResult(
    baseUrl: String,
    apiKey: String,
    slot: ModelCapabilitySlot,
    protocol: MultimodalProtocol,
): Result<List<DiscoveredModelItem>> {
    // Every exception except cancellation, including the require checks below, is returned as Result.failure, and its
    // message is shown as is.
    return try {
        val trimmedBaseUrl = baseUrl.trim()
        val trimmedApiKey = apiKey.trim()
        // A URL made only of whitespace becomes empty after trimming and fails here.
        require(trimmedBaseUrl.isNotEmpty()) { "请先填写 Base URL" }
        if (trimmedBaseUrl.startsWith("wss://", ignoreCase = true) ||
            trimmedBaseUrl.startsWith("ws://", ignoreCase = true)
        ) {
            throw IllegalArgumentException("WebSocket 流式语音接口请直接选择下方推荐模型预设")
        }
        // A blank key is allowed only when isLocalEndpoint accepts the URL.
        require(
            trimmedApiKey.isNotEmpty() || com.elsalin.ime.network.AiPipelineEngine.isLocalEndpoint(trimmedBaseUrl),
        ) { "请先填写 API Key 后再拉取可用模型" }
        // && binds tighter than ||. The Gemini branch is taken for MULTIMODAL with GEMINI_NATIVE
        // whatever the URL, or for LLM and JEV_COPILOT with a Gemini native URL. MULTIMODAL with
        // another protocol takes the other branch.
        val models =
            if (
                (slot == ModelCapabilitySlot.MULTIMODAL && protocol == MultimodalProtocol.GEMINI_NATIVE) ||
                (slot == ModelCapabilitySlot.LLM || slot == ModelCapabilitySlot.JEV_COPILOT) && EndpointResolver.isGeminiNativeHttpUrl(trimmedBaseUrl)
            ) {
                fetchGeminiOrGatewayModels(trimmedBaseUrl, trimmedApiKey, slot)
            } else {
                fetchOpenAiOrLocalModels(trimmedBaseUrl, trimmedApiKey, slot)
            }
        // An empty list is turned into a failure rather than a successful empty result.
        if (models.isEmpty()) {
            throw IOException("服务端返回模型列表为空，请检查 API Key 权限或渠道配置")
        }
        Result.success(models)
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being reported as an ordinary failure.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
