/*
 * Measures one round-trip latency for a single model by sending a deliberately tiny real request,
 * and returns a ModelProbeResult that holds either a latency in milliseconds or an error text.
 * invoke picks one of three paths: a multipart audio upload for the STT slot, a Gemini request for
 * Gemini-native multimodal or LLM slots, and a chat-completion JSON request for everything else.
 * Each path builds a body, sends it through its run helper and reads only the status and the
 * elapsed time. The Gemini and chat paths retry with a leaner body after HTTP 400. The chat path
 * also reports what it learns about thinking syntax back to AiPipelineEngine. Network failures
 * come back as result objects rather than as thrown exceptions.
 */
package com.elsalin.ime.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.elsalin.ime.audio.WavAudioRecorder
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.ModelProbeResult
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.ThinkingMode
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 对单个模型名做一次最小成本的真实请求，测一次往返延迟（毫秒）。
 * 供 [AiPipelineEngine.probeModelLatency] 调用。
 */
internal class ProbeModelLatency(
    private val engine: AiPipelineEngine,
    private val slot: ModelCapabilitySlot,
    private val baseUrl: String,
    private val apiKey: String,
    private val modelId: String,
    private val protocol: MultimodalProtocol,
    private val thinkingMode: ThinkingMode,
) {
    suspend operator fun invoke(): ModelProbeResult {
        val model = modelId.trim()
        // An empty or all-blank name returns at once, keeping the untrimmed modelId in the result;
        // every later result uses the trimmed name.
        if (model.isEmpty()) return ModelProbeResult(modelId, null, "模型为空")
        // A derived client shares the engine client's settings but caps the whole call and each
        // read at 7 seconds; hitting either limit throws InterruptedIOException, which becomes the
        // timeout result below.
        val client = engine.httpClient.newBuilder()
            .callTimeout(7, TimeUnit.SECONDS)
            .readTimeout(7, TimeUnit.SECONDS)
            .build()
        // The catch order matters: InterruptedIOException is itself an Exception, so it must be
        // caught first or timeouts would be reported as connection failures.
        return try {
            if (slot == ModelCapabilitySlot.STT) {
                val endpoint = EndpointResolver.resolveSttEndpoint(baseUrl)
                // A 6400-byte zero-filled payload behind a WAV header built for that same length
                // gives the endpoint a well-formed file at minimal upload cost.
                val audio = WavAudioRecorder.buildWavHeader(6400) + ByteArray(6400)
                // If the ASR check matches either the resolved endpoint or the raw base URL, only
                // the file part is sent; every other STT endpoint also gets the model and
                // response_format fields.
                val multipartBody = if (EndpointResolver.isDeepSeekAsrEndpoint(endpoint) ||
                    EndpointResolver.isDeepSeekAsrEndpoint(baseUrl)
                ) {
                    MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", "probe.wav", audio.toRequestBody("audio/wav".toMediaType()))
                        .build()
                } else {
                    MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", "probe.wav", audio.toRequestBody("audio/wav".toMediaType()))
                        .addFormDataPart("model", model)
                        .addFormDataPart("response_format", "json")
                        .build()
                }
                val builder = Request.Builder().url(endpoint).post(multipartBody)
                if (apiKey.isNotBlank()) builder.header("Authorization", "Bearer ${apiKey.trim()}")
                val startNs = System.nanoTime()
                client.newCall(builder.build()).execute().use { response ->
                    val latencyMs = ((System.nanoTime() - startNs) / 1_000_000L).coerceAtLeast(1L)
                    // The body is read and thrown away, so only the status code decides the
                    // outcome.
                    response.body?.string()
                    if (!response.isSuccessful) {
                        return ModelProbeResult(model, null, AiPipelineEngine.formatProbeHttpError(response.code))
                    }
                    return ModelProbeResult(model, latencyMs, null)
                }
            }
            // The Gemini path is taken either for the multimodal slot configured with the
            // GEMINI_NATIVE protocol, or for the LLM and JEV_COPILOT slots whose base URL is
            // Gemini-native.
            val multimodalProbe = slot == ModelCapabilitySlot.MULTIMODAL &&
                protocol == MultimodalProtocol.GEMINI_NATIVE
            val geminiProbe = (slot == ModelCapabilitySlot.LLM || slot == ModelCapabilitySlot.JEV_COPILOT) &&
                EndpointResolver.isGeminiNativeHttpUrl(baseUrl)
            if (multimodalProbe || geminiProbe) {
                val endpoint = EndpointResolver.resolveGeminiEndpoint(baseUrl, model, apiKey)
                val probeThink = thinkingMode
                val firstBody = buildGeminiProbe(model, probeThink, supportsThinking = true)
                val (status, latencyMs, _) = runGeminiProbe(endpoint, apiKey, client, firstBody)
                if (200 <= status && status < 300) return ModelProbeResult(model, latencyMs, null)
                // Only a 400 earns one retry, this time with supportsThinking false; the second
                // status is final. Any other non-2xx status is reported straight away.
                if (status == 400) {
                    val fallbackBody = buildGeminiProbe(model, probeThink, supportsThinking = false)
                    val (status2, latencyMs2, _) = runGeminiProbe(endpoint, apiKey, client, fallbackBody)
                    if (200 <= status2 && status2 < 300) return ModelProbeResult(model, latencyMs2, null)
                    return ModelProbeResult(model, null, AiPipelineEngine.formatProbeHttpError(status2))
                }
                return ModelProbeResult(model, null, AiPipelineEngine.formatProbeHttpError(status))
            }
            val endpoint = EndpointResolver.resolveChatEndpoint(baseUrl)
            val probeThink = thinkingMode
            val modelDeprecatesTemperature = AiPipelineEngine.isSamplingTemperatureDeprecated(model)
            // With preferredSyntax null, applyThinkingControl decides whether to add a thinking
            // field. probeThinkApplied records whether one was added, which gates both the syntax
            // retry and the unsupported-hint marking below.
            var (firstBody, probeThinkApplied) = buildChatProbe(
                model = model,
                modelDeprecatesTemperature = modelDeprecatesTemperature,
                baseUrl = baseUrl,
                probeThink = probeThink,
                preferredSyntax = null,
                includeTokenLimit = true,
            )
            var (status, latencyMs, errorBody) = runChatProbe(endpoint, apiKey, client, firstBody)
            // A 400 with a thinking field present may mean the wrong syntax, so one alternate
            // syntax is tried if the engine offers one. The retry's status, latency and error body
            // replace the first attempt's values.
            if (status == 400 && probeThinkApplied) {
                val retrySyntax = AiPipelineEngine.alternateThinkingSyntaxForFallback(firstBody, baseUrl, model, probeThink)
                if (retrySyntax != null) {
                    val (retryBody, _) = buildChatProbe(
                        model = model,
                        modelDeprecatesTemperature = modelDeprecatesTemperature,
                        baseUrl = baseUrl,
                        probeThink = probeThink,
                        preferredSyntax = retrySyntax,
                        includeTokenLimit = true,
                    )
                    val retryResult = runChatProbe(endpoint, apiKey, client, retryBody)
                    status = retryResult.first; latencyMs = retryResult.second; errorBody = retryResult.third
                    if (status in 200..299) {
                        // The alternate syntax is remembered only when the retry succeeds.
                        AiPipelineEngine.rememberPreferredThinkingSyntax(baseUrl, model, probeThink, retrySyntax)
                    }
                }
            }
            // A 400 that remains, whether from the first attempt or from the retry, leads to one
            // last request that drops both the thinking field and the token limit.
            if (status == 400) {
                // The thinking hint is marked unsupported only when a thinking field was sent and
                // the latest error text does not mention max_tokens. In that case the 400 is
                // blamed on thinking rather than on the token limit.
                if (probeThinkApplied && !errorBody.contains("max_tokens", ignoreCase = true)) {
                    AiPipelineEngine.markThinkingHintUnsupported(baseUrl, model, probeThink)
                }
                var (fallbackBody, _) = buildChatProbe(
                    model = model,
                    modelDeprecatesTemperature = modelDeprecatesTemperature,
                    baseUrl = baseUrl,
                    probeThink = probeThink,
                    preferredSyntax = "none",
                    includeTokenLimit = false,
                )
                // Example: the first attempt gives 400 with thinking applied, and the retry gives
                // 400 with an error naming max_tokens. Nothing is marked, this fallback returns
                // 200, and its latency becomes the result.
                val fallbackResult = runChatProbe(endpoint, apiKey, client, fallbackBody)
                status = fallbackResult.first; latencyMs = fallbackResult.second
            }
            if (status in 200..299) {
                ModelProbeResult(model, latencyMs, null)
            } else {
                ModelProbeResult(model, null, AiPipelineEngine.formatProbeHttpError(status))
            }
        } catch (e: InterruptedIOException) {
            ModelProbeResult(model, null, "超时")
        } catch (e: Exception) {
            ModelProbeResult(model, null, "连接失败")
        }
    }

    /**
     * Builds a one-message chat body and returns it paired with whether a thinking-control field
     * was added.
     */
    private fun buildChatProbe(
        model: String,
        modelDeprecatesTemperature: Boolean,
        baseUrl: String,
        probeThink: ThinkingMode,
        preferredSyntax: String?,
        includeTokenLimit: Boolean,
    ): Pair<JsonObject, Boolean> {
        val body = JsonObject()
        body.addProperty("model", model)
        var thinkingApplied = false
        body.addProperty("stream", false)
        if (includeTokenLimit) {
            // Models flagged by isSamplingTemperatureDeprecated get max_completion_tokens 5; all
            // other models get max_tokens 1.
            if (modelDeprecatesTemperature) {
                body.addProperty("max_completion_tokens", 5)
            } else {
                body.addProperty("max_tokens", 1)
            }
        }
        if (preferredSyntax != null) {
            // thinking_obj maps ENABLED to enabled and reasoning_effort maps it to high; every
            // other mode maps to disabled or minimal. none, or any unknown string, adds nothing
            // and leaves thinkingApplied false.
            when (preferredSyntax) {
                "thinking_obj" -> {
                    val thinkingObj = JsonObject()
                    thinkingObj.addProperty("type", if (probeThink == ThinkingMode.ENABLED) "enabled" else "disabled")
                    body.add("thinking", thinkingObj)
                    thinkingApplied = true
                }
                "reasoning_effort" -> {
                    body.addProperty("reasoning_effort", if (probeThink == ThinkingMode.ENABLED) "high" else "minimal")
                    thinkingApplied = true
                }
                "none" -> {}
            }
        } else {
            thinkingApplied = AiPipelineEngine.applyThinkingControl(body, baseUrl, model, probeThink)
        }
        val msgs = JsonArray()
        val probeMsg = JsonObject()
        probeMsg.addProperty("role", "user")
        // A one-character user message keeps the prompt as small as possible.
        probeMsg.addProperty("content", "1")
        msgs.add(probeMsg)
        body.add("messages", msgs)
        return body to thinkingApplied
    }

    /**
     * Sends the chat body with Bearer auth only when a key is set. It returns the status, the
     * elapsed milliseconds (at least 1) and the body text, which is empty when there is no body.
     * Exceptions pass up to invoke's catch blocks.
     */
    private fun runChatProbe(
        endpoint: String,
        apiKey: String,
        client: OkHttpClient,
        body: JsonObject,
    ): Triple<Int, Long, String> {
        val builder = Request.Builder()
            .url(endpoint)
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(AiPipelineEngine.JSON_MEDIA_TYPE))
        if (apiKey.isNotBlank()) {
            builder.header("Authorization", "Bearer ${apiKey.trim()}")
        }
        val start = System.nanoTime()
        client.newCall(builder.build()).execute().use { response ->
            val ms = ((System.nanoTime() - start) / 1_000_000L).coerceAtLeast(1L)
            val text = response.body?.string().orEmpty()
            return Triple(response.code, ms, text)
        }
    }

    private fun buildGeminiProbe(
        model: String,
        probeThink: ThinkingMode,
        supportsThinking: Boolean,
    ): JsonObject {
        // A null generation config falls back to an empty object, so maxOutputTokens 2 is always
        // present.
        val genCfg = AiPipelineEngine.buildGeminiGenerationConfig(
            model,
            0.1f,
            probeThink,
            supportsThinking,
        ) ?: JsonObject()
        genCfg.addProperty("maxOutputTokens", 2)
        // The body holds one content entry with a single text part and no role.
        val root = JsonObject()
        val contents = JsonArray()
        val content = JsonObject()
        val parts = JsonArray()
        val part = JsonObject()
        part.addProperty("text", "1")
        parts.add(part)
        content.add("parts", parts)
        contents.add(content)
        root.add("contents", contents)
        root.add("generationConfig", genCfg)
        return root
    }

    /**
     * Same timing and return shape as runChatProbe, but a non-blank key goes in the x-goog-api-key
     * header instead of Authorization.
     */
    private fun runGeminiProbe(
        endpoint: String,
        apiKey: String,
        client: OkHttpClient,
        body: JsonObject,
    ): Triple<Int, Long, String> {
        val builder = Request.Builder()
            .url(endpoint)
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(AiPipelineEngine.JSON_MEDIA_TYPE))
        if (apiKey.isNotBlank()) {
            builder.header("x-goog-api-key", apiKey.trim())
        }
        val start = System.nanoTime()
        client.newCall(builder.build()).execute().use { response ->
            val ms = ((System.nanoTime() - start) / 1_000_000L).coerceAtLeast(1L)
            val text = response.body?.string().orEmpty()
            return Triple(response.code, ms, text)
        }
    }
}
