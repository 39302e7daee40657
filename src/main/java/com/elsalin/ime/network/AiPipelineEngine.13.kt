package com.elsalin.ime.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.elsalin.ime.data.MultimodalConfig
import com.elsalin.ime.data.ThinkingMode
import com.elsalin.ime.data.stats.TokenUsage
import java.io.BufferedReader
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AiPipelineEngine(
    private val httpClient: OkHttpClient = defaultHttpClient()
) {

    /**
     * Sends a single Gemini generateContent request attempt.
     * Returns the HTTP code, the raw body (empty when streamed) and the outcome of a successful stream.
     */
    private fun sendGeminiRequestOnce(
        config: MultimodalConfig,
        url: String,
        payload: JsonObject,
        stream: Boolean,
        label: String,
        parts: JsonArray,
        attempt: Ref.IntRef,
        diagLines: MutableList<String>,
        engine: AiPipelineEngine,
        onStreamStart: () -> Unit,
        onChunk: (String) -> Unit
    ): Triple<Int, String, ChatCallOutcome?> {
        // The counter is bumped before the request is sent, so diagnostic lines stay numbered
        // across attempts even if execute throws.
        attempt.element++
        val req = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
        if (config.apiKey.isNotBlank()) {
            // Gemini takes the key in x-goog-api-key. The OpenAI-style path uses a Bearer
            // Authorization header instead.
            req.header("x-goog-api-key", config.apiKey.trim())
        }
        // The clock starts before execute, so elapsed time and time-to-first-token both include
        // connection setup.
        val startMs = System.nanoTime()
        engine.httpClient.newCall(req.build()).execute().use { response ->
            val code = response.code
            // Only 2xx responses are streamed. Errors and non-streamed successes are read whole so
            // the caller gets the raw body.
            if (code in 200..299 && stream) {
                // Stream the response and record the time to first token.
                val reader = response.body?.charStream()?.let {
                    (it as? BufferedReader) ?: BufferedReader(it, 8192)
                }
                // Gets the monotonic start time so time-to-first-token is measured from the same
                // point as the total elapsed time.
                val nativeOutcome = readGeminiStreamOrBufferedJson(
                    reader,
                    onStreamStart,
                    onChunk,
                    startMs
                )
                val promptEstimate = extractTextFromGeminiParts(parts)
                val tokenUsage = nativeOutcome.tokenUsage
                    ?: TokenUsage.estimateFromTexts(promptEstimate, nativeOutcome.text)
                // Clamped to at least 1 ms, so a 0.4 ms response is logged as 1 ms, not 0.
                val elapsedMs = ((System.nanoTime() - startMs) / 1_000_000L).coerceAtLeast(1L)
                diagLines.add("#${attempt.element} [$label] -> HTTP ${response.code} ($elapsedMs ms stream, ttft=${nativeOutcome.ttftMs} ms)")
                // A usage diagnostic from the stream wins. Formatted token usage is added only
                // when the stream supplied none.
                nativeOutcome.usageDiagnostic?.let { diagLines.add(it) }
                    ?: formatTokenUsageDiagnostics(tokenUsage)?.let { diagLines.add(it) }
                // diagLines is shared across attempts, so the merged text includes lines from
                // earlier failed attempts.
                val mergedDiag = diagLines.joinToString(separator = "\n")
                return Triple(
                    code,
                    "",
                    ChatCallOutcome(
                        nativeOutcome.text,
                        mergedDiag,
                        tokenUsage,
                        config.model.trim(),
                        nativeOutcome.ttftMs,
                        nativeOutcome.genMs
                    )
                )
            } else {
                // Elapsed time is taken before the body is read, so it excludes body download
                // time.
                val elapsedMs = ((System.nanoTime() - startMs) / 1_000_000L).coerceAtLeast(1L)
                val body = response.body?.string().orEmpty()
                if (code !in 200..299) {
                    diagLines.add("#${attempt.element} [$label] -> HTTP ${response.code} ($elapsedMs ms): ${extractErrorDetail(body)}")
                } else {
                    diagLines.add("#${attempt.element} [$label] -> HTTP ${response.code} ($elapsedMs ms)")
                }
                // The outcome is null here, and the caller parses the raw body.
                return Triple(code, body, null)
            }
        }
    }

    internal fun callOpenAiMultimodalAudio(config: MultimodalConfig, prompt: String, base64Wav: String): String {
        return callOpenAiMultimodalAudioWithDiagnostics(config, prompt, base64Wav).text
    }

    internal fun callOpenAiMultimodalAudioWithDiagnostics(
        config: MultimodalConfig,
        prompt: String,
        base64Wav: String
    ): ChatCallOutcome {
        val endpoint = EndpointResolver.resolveChatEndpoint(config.baseUrl)
        // Temperature is left out up front for models where it is deprecated, which avoids a 400
        // on the first try.
        var includeTemperature = !isSamplingTemperatureDeprecated(config.model)
        val first = buildMultimodalAudioBody(config, prompt, base64Wav, includeTemperature, true)
        var payload = first.first
        val thinkingApplied = first.second
        val firstAttempt = sendMultimodalAudioOnce(endpoint, config, this, payload)
        var statusCode = firstAttempt.first
        var body = firstAttempt.second
        // Only one retry is made. A 400 whose body mentions "temperature" drops temperature, and
        // any other 400 is blamed on the thinking hint. The retry always omits the thinking hint,
        // even when temperature was the cause.
        if (statusCode == 400 && (thinkingApplied || includeTemperature)) {
            val tempRejected = includeTemperature && body.contains("temperature", ignoreCase = true)
            includeTemperature = includeTemperature && !tempRejected
            // A 400 that does not point at temperature is attributed to the thinking hint.
            if (thinkingApplied && !tempRejected) {
                markThinkingHintUnsupported(config.baseUrl, config.model, config.thinkingMode)
            }
            payload = buildMultimodalAudioBody(config, prompt, base64Wav, includeTemperature, false).first
            val retryAttempt = sendMultimodalAudioOnce(endpoint, config, this, payload)
            statusCode = retryAttempt.first
            body = retryAttempt.second
        }

        if (statusCode !in 200..299) {
            // Thrown only after any retry has also failed.
            throw IOException("多模态接口错误 ($statusCode): ${extractErrorDetail(body)}")
        }

        val text = parseOpenAiChatResponse(body)
        // Falls back to an estimate from the prompt and reply text when the body carries no usage
        // data.
        val tokenUsage = extractOpenAiTokenUsageFromBody(body)
            ?: TokenUsage.estimateFromTexts(prompt, text)
        return ChatCallOutcome(
            text,
            formatTokenUsageDiagnostics(tokenUsage) ?: "",
            tokenUsage,
            config.model.trim()
        )
    }

    private fun buildMultimodalAudioBody(
        config: MultimodalConfig,
        prompt: String,
        base64Wav: String,
        includeTemperature: Boolean,
        allowThinkingHint: Boolean
    ): Pair<JsonObject, Boolean> {
        val payload = JsonObject()
        payload.addProperty("model", config.model.trim())
        if (includeTemperature) {
            payload.addProperty("temperature", config.temperature)
        }
        var thinkingApplied = false
        if (allowThinkingHint) {
            // Reports whether a hint was actually added. Only then can a 400 be blamed on it.
            thinkingApplied = applyThinkingControl(payload, config.baseUrl, config.model, config.thinkingMode)
        }

        val messages = JsonArray()
        val message = JsonObject().apply {
            addProperty("role", "user")
            val content = JsonArray()
            content.add(JsonObject().apply {
                addProperty("type", "text")
                addProperty("text", prompt)
            })
            content.add(JsonObject().apply {
                addProperty("type", "input_audio")
                add("input_audio", JsonObject().apply {
                    addProperty("data", base64Wav)
                    addProperty("format", "wav")
                })
            })
            add("content", content)
        }
        messages.add(message)
        payload.add("messages", messages)
        return payload to thinkingApplied
    }

    private fun sendMultimodalAudioOnce(
        endpoint: String,
        config: MultimodalConfig,
        engine: AiPipelineEngine,
        payload: JsonObject
    ): Pair<Int, String> {
        val req = Request.Builder()
            .url(endpoint)
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
        if (config.apiKey.isNotBlank()) {
            req.header("Authorization", "Bearer ${config.apiKey.trim()}")
        }

        engine.httpClient.newCall(req.build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            return response.code to body
        }
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /** Shared OkHttp client configuration. */
        fun defaultHttpClient(): OkHttpClient {
            // With retryOnConnectionFailure, OkHttp may resend a POST after a connection failure.
            // The pool keeps up to 6 idle connections for 90 s each.
            return OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .pingInterval(25, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(6, 90, TimeUnit.SECONDS))
                .retryOnConnectionFailure(true)
                .build()
        }

        /** Cache: models that rejected thinking controls (avoid repeated 400s). */
        private val unsupportedThinkingHintKeys = ConcurrentHashMap.newKeySet<String>()
        private val unsupportedStreamOptionsKeys = ConcurrentHashMap.newKeySet<String>()

        /** Cache of the preferred thinking syntax per base URL, model and mode. */
        private val preferredThinkingSyntaxCache = ConcurrentHashMap<String, String>()

        private fun thinkingCacheKey(baseUrl: String, model: String, mode: ThinkingMode): String {
            // Base URL and model are trimmed and lowercased, so " Model-A " and "model-a" share an
            // entry. The mode name is kept as is, so each mode is cached separately.
            return baseUrl.trim().lowercase(Locale.ROOT) + "|" + model.trim().lowercase(Locale.ROOT) + "|" + mode.name
        }

        internal fun markThinkingHintUnsupported(baseUrl: String, model: String, mode: ThinkingMode) {
            unsupportedThinkingHintKeys.add(thinkingCacheKey(baseUrl, model, mode))
        }

        internal fun rememberPreferredThinkingSyntax(baseUrl: String, model: String, mode: ThinkingMode, syntax: String) {
            preferredThinkingSyntaxCache[thinkingCacheKey(baseUrl, model, mode)] = syntax
        }

        /** Resets all cached capability state. */
        fun clearUnsupportedThinkingCache() {
            // The four sets are cleared one after another, so a concurrent reader may briefly see
            // some cleared and others not.
            unsupportedThinkingHintKeys.clear()
            unsupportedStreamOptionsKeys.clear()
            preferredThinkingSyntaxCache.clear()
            // Also clear vision tracking.
            runtimeNonVisionModelKeys.clear()
        }

        /** Tracks base URL and model pairs marked at runtime as not supporting vision. */
        private val runtimeNonVisionModelKeys = ConcurrentHashMap.newKeySet<String>()

        private fun visionCacheKey(baseUrl: String, model: String): String {
            return baseUrl.trim().lowercase(Locale.ROOT) + "|" + model.trim().lowercase(Locale.ROOT)
        }

        internal fun markVisionUnsupported(baseUrl: String, model: String) {
            // Blank models are never recorded, and isVisionMarkedUnsupported returns false for
            // them too.
            if (model.isNotBlank()) {
                runtimeNonVisionModelKeys.add(visionCacheKey(baseUrl, model))
            }
        }

        fun isVisionMarkedUnsupported(baseUrl: String, model: String): Boolean {
            if (model.isBlank()) return false
            return visionCacheKey(baseUrl, model) in runtimeNonVisionModelKeys
        }

        fun isThinkingHintMarkedUnsupported(baseUrl: String, model: String, mode: ThinkingMode): Boolean {
            return thinkingCacheKey(baseUrl, model, mode) in unsupportedThinkingHintKeys
        }

        /**
         * True only when the model name identifies a known text-only chat model that cannot read images.
         */
        fun isKnownPureTextModel(model: String): Boolean {
            val m = model.trim().lowercase(Locale.ROOT)
            val normalized = normalizeModelCode(model)
            // An empty normalized name counts as unknown and is not treated as text-only.
            if (normalized.isEmpty()) return false
            // Vision markers are matched on the raw lowercased name, not the normalized one. Any
            // "vl" substring counts.
            val hasVisionMarker = m.contains("vl") || m.contains("vision") || m.contains("omni") ||
                m.contains("4v") || m.contains("-v-") || m.endsWith("-v")

            // DeepSeek checks only for "vl" in the normalized name and ignores the other vision
            // markers.
            if (normalized.startsWith("deepseek-") && !normalized.contains("vl")) return true
            val qwenText = normalized.startsWith("qwen-turbo") ||
                normalized.startsWith("qwen-plus") ||
                normalized.startsWith("qwen-max")
            if ((normalized.startsWith("qwen2.5-") || normalized.startsWith("qwen2-") ||
                    normalized.startsWith("qwen3-") || m.contains("qwen3-")) && !hasVisionMarker
            ) return true
            if (qwenText && !hasVisionMarker) return true
            if ((normalized.startsWith("doubao-1-5-lite") || normalized.startsWith("doubao-1-5-pro") ||
                    normalized.startsWith("doubao-lite") || normalized.startsWith("doubao-pro")) &&
                !m.contains("vision")
            ) return true
            if ((normalized.startsWith("glm-4-flash") || normalized.startsWith("glm-4-air") ||
                    normalized.startsWith("glm-4-plus") || normalized.startsWith("glm-4-9b") ||
                    normalized == "glm-4") && !hasVisionMarker
            ) return true
            if ((normalized.startsWith("yi-lightning") || normalized.startsWith("llama-3.3") ||
                    normalized.startsWith("llama-3.1")) && !hasVisionMarker
            ) return true
            // Unlisted models are assumed able to read images.
            return false
        }

        /** Vision must be possible via primary text model or dedicated Gemini vision config. */
        fun canRouteVisionScreenshot(
            primaryBaseUrl: String,
            primaryModel: String,
            fallbackGeminiConfig: MultimodalConfig?
        ): Boolean {
            // A native Gemini primary always routes. A known text-only primary needs a Gemini
            // fallback config. Any other model is allowed.
            if (EndpointResolver.isGeminiNativeHttpUrl(primaryBaseUrl)) return true
            if (isKnownPureTextModel(primaryModel)) {
                return fallbackGeminiConfig != null
            }
            return true
        }
    }
}
