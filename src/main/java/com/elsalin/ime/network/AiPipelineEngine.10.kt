package com.elsalin.ime.network

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DiscoveredModelItem
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.ModelProbeResult
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.ThinkingMode
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.stats.TokenUsage
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// Suspend entry points for transcription, sentence completion, model discovery and probing,
// plus the helpers that fetch model lists. These members come from the companion object,
// declared with the rest of the class:
//   fun isLocalEndpoint(url: String): Boolean
//   fun extractErrorDetail(respBody: String): String
//   fun parseDiscoveredModelsResponse(respBody: String, slot: ModelCapabilitySlot): List<DiscoveredModelItem>
class AiPipelineEngine(
    private val httpClient: OkHttpClient,
) {

    suspend fun transcribeNoteAudio(
        wavFile: File,
        settings: AppSettings,
        activeStyle: ToneStyle,
    ): Result<String> = withContext(Dispatchers.IO) {
        transcribeNoteAudioBlock(wavFile, settings, activeStyle)
    }

    suspend fun completeSentence(
        settings: AppSettings,
        activeStyle: ToneStyle,
        contextBeforeCursor: String,
        targetAppName: String = "",
        onTokenUsage: ((TokenUsage, String) -> Unit)? = null,
    ): Result<String> = withContext(Dispatchers.IO) {
        completeSentenceBlock(settings, activeStyle, contextBeforeCursor, targetAppName, onTokenUsage)
    }

    suspend fun fetchAvailableModels(
        slot: ModelCapabilitySlot,
        baseUrl: String,
        apiKey: String,
        protocol: MultimodalProtocol = MultimodalProtocol.OPENAI_AUDIO_CHAT,
    ): Result<List<DiscoveredModelItem>> = withContext(Dispatchers.IO) {
        fetchAvailableModelsBlock(baseUrl, apiKey, slot, protocol)
    }

    private fun fetchGeminiOrGatewayModels(
        baseUrl: String,
        apiKey: String,
        slot: ModelCapabilitySlot,
    ): List<DiscoveredModelItem> {
        val geminiModelsUrl = EndpointResolver.resolveGeminiModelsEndpoint(baseUrl, apiKey)
        val isGoogleBase = baseUrl.lowercase().contains("googleapis.com")
        val primaryResult = runCatching {
            val request = Request.Builder()
                .url(geminiModelsUrl)
                .get()
                .apply { if (apiKey.isNotEmpty()) header("x-goog-api-key", apiKey) }
                .build()
            httpClient.newCall(request).execute().use { response ->
                val respBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IOException("${response.code}): ${extractErrorDetail(respBody)}")
                }
                return@use parseDiscoveredModelsResponse(respBody, slot)
            }
        }
        val primaryList = primaryResult.getOrNull()
        if (!primaryList.isNullOrEmpty()) return primaryList
        // Non-Google gateways may expose an OpenAI-style model list instead.
        if (!isGoogleBase) {
            val openAiFallback = EndpointResolver.resolveGatewayOpenAiModelsFallback(baseUrl)
            val fallbackResult = runCatching {
                val request = Request.Builder()
                    .url(openAiFallback)
                    .get()
                    .apply { if (apiKey.isNotEmpty()) header("Authorization", "Bearer $apiKey") }
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    val respBody = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw IOException("${response.code}): ${extractErrorDetail(respBody)}")
                    }
                    return@use parseDiscoveredModelsResponse(respBody, slot)
                }
            }
            val fallbackList = fallbackResult.getOrNull()
            if (!fallbackList.isNullOrEmpty()) return fallbackList
        }
        throw primaryResult.exceptionOrNull() ?: IOException(
            "未能从该端点解析出可用模型列表"
        )
    }

    private fun fetchOpenAiOrLocalModels(
        baseUrl: String,
        apiKey: String,
        slot: ModelCapabilitySlot,
    ): List<DiscoveredModelItem> {
        val modelsUrl = EndpointResolver.resolveOpenAiModelsEndpoint(baseUrl)
        val discoveryBody = runCatching {
            val request = Request.Builder()
                .url(modelsUrl)
                .get()
                .apply { if (apiKey.isNotEmpty()) header("Authorization", "Bearer $apiKey") }
                .build()
            httpClient.newCall(request).execute().use { response ->
                val respBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IOException("${response.code}): ${extractErrorDetail(respBody)}")
                }
                return@use parseDiscoveredModelsResponse(respBody, slot)
            }
        }
        val discoveryList = discoveryBody.getOrNull()
        if (!discoveryList.isNullOrEmpty()) return discoveryList
        // Local servers may only list their models under /api/tags.
        if (isLocalEndpoint(baseUrl)) {
            val root = baseUrl.trimEnd(*charArrayOf()).removeSuffix("").removeSuffix("/models").trimEnd(*charArrayOf())
            val tagsResult = runCatching {
                val tagsRequest = Request.Builder().url("$root/api/tags").get().build()
                httpClient.newCall(tagsRequest).execute().use { tagsResp ->
                    val tagsBody = tagsResp.body?.string().orEmpty()
                    if (!tagsResp.isSuccessful) {
                        throw IOException("本地模型查询失败 (${tagsResp.code})")
                    }
                    parseDiscoveredModelsResponse(tagsBody, slot)
                }
            }
            val tagsList = tagsResult.getOrNull()
            if (!tagsList.isNullOrEmpty()) return tagsList
        }
        throw discoveryBody.exceptionOrNull() ?: IOException(
            "未能从该端点解析出可用模型列表"
        )
    }

    /**
     * Probes the given models, at most [maxConcurrency] at a time, and reports each result
     * through [onEachResult].
     */
    suspend fun probeModelsBatch(
        slot: ModelCapabilitySlot,
        baseUrl: String,
        apiKey: String,
        modelIds: List<String>,
        protocol: MultimodalProtocol = MultimodalProtocol.OPENAI_AUDIO_CHAT,
        thinkingMode: ThinkingMode = ThinkingMode.DISABLED,
        maxConcurrency: Int = 3,
        onEachResult: (ModelProbeResult) -> Unit = {},
    ): List<ModelProbeResult> = withContext(Dispatchers.IO) {
        probeModelsBatchBlock(modelIds, slot, protocol, baseUrl, apiKey, maxConcurrency, thinkingMode, onEachResult)
    }

    suspend fun probeModelLatency(
        slot: ModelCapabilitySlot,
        baseUrl: String,
        apiKey: String,
        modelId: String,
        protocol: MultimodalProtocol = MultimodalProtocol.OPENAI_AUDIO_CHAT,
        thinkingMode: ThinkingMode = ThinkingMode.DISABLED,
    ): ModelProbeResult = withContext(Dispatchers.IO) {
        probeModelLatencyBlock(modelId, slot, protocol, baseUrl, apiKey, thinkingMode)
    }

}
