/*
 * Probes a batch of model ids against one base URL. It first warms the HTTP connection to an
 * endpoint chosen by slot and protocol, then runs one probe per id concurrently under a semaphore.
 * Each probe also reports through the callback, and the results are returned in input order.
 */
package com.elsalin.ime.network

import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.ModelProbeResult
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.ThinkingMode
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun AiPipelineEngine.probeModelsBatchBody(
    modelIds: List<String>,
    slot: ModelCapabilitySlot,
    protocol: MultimodalProtocol,
    baseUrl: String,
    apiKey: String,
    maxConcurrency: Int,
    thinkingMode: ThinkingMode,
    onEachResult: (ModelProbeResult) -> Unit
): List<ModelProbeResult> {
    // Empty input returns before any prewarm request is made.
    if (modelIds.isEmpty()) return emptyList()
    val endpointForWarm = when {
        slot == ModelCapabilitySlot.MULTIMODAL && protocol == MultimodalProtocol.GEMINI_NATIVE ->
            EndpointResolver.resolveGeminiModelsEndpoint(baseUrl, apiKey)
        (slot == ModelCapabilitySlot.LLM || slot == ModelCapabilitySlot.JEV_COPILOT) && EndpointResolver.isGeminiNativeHttpUrl(baseUrl) ->
            EndpointResolver.resolveGeminiModelsEndpoint(baseUrl, apiKey)
        // Any slot and protocol pair not matched above falls through to the chat endpoint.
        slot == ModelCapabilitySlot.STT -> EndpointResolver.resolveSttEndpoint(baseUrl)
        else -> EndpointResolver.resolveChatEndpoint(baseUrl)
    }
    prewarmSingleHttpUrl(endpointForWarm)
    // Clamps concurrency to the range 1..5, so 0 becomes 1 and 8 becomes 5.
    val cores = maxConcurrency.coerceIn(1, 5)
    val sem = Semaphore(cores)
    return coroutineScope {
        modelIds.map { mid ->
            async {
                ProbeModelAndReport(this@probeModelsBatchBody, sem, slot, baseUrl, apiKey, mid, protocol, thinkingMode, onEachResult)()
            }
        }.awaitAll()
    }
}
