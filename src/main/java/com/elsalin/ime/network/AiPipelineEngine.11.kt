package com.elsalin.ime.network

import com.google.gson.JsonObject
import com.elsalin.ime.audio.AacAudioCompressor
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.data.stats.TokenUsage
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class AiPipelineEngine(
    private val httpClient: OkHttpClient
) {

    /**
     * Two-pass OpenAI-compatible STT.
     *
     * Remote endpoints first get the WAV compressed to M4A and sent as audio/mp4.
     * If the endpoint rejects that format (400/415/422), or no compressed file is
     * available, the original WAV is sent instead.
     *
     * The temporary M4A file is always deleted, however the network call ends.
     * DeepSeek ASR endpoints and presets are routed to [transcribeWithDeepSeekAsr].
     */
    internal fun transcribeWithOpenAiStt(
        wavFile: File,
        config: SttConfig,
        biasPrompt: String
    ): String {
        val endpoint = EndpointResolver.resolveSttEndpoint(config.baseUrl)
        // Both the resolved endpoint and the raw base URL are checked, along with the two preset
        // ids.
        if (
            EndpointResolver.isDeepSeekAsrEndpoint(endpoint) ||
            EndpointResolver.isDeepSeekAsrEndpoint(config.baseUrl) ||
            config.presetId == "deepseek_asr" ||
            config.presetId == "deepseek"
        ) {
            // The resolved endpoint is passed on so it is not resolved a second time.
            return transcribeWithDeepSeekAsr(wavFile, config, endpoint)
        }
        // Local endpoints get the original WAV without compression.
        val isLocal = isLocalEndpoint(config.baseUrl)
        // A null result, from a local endpoint or from failed compression, skips straight to the
        // WAV request.
        val compressedFile = if (isLocal) null else AacAudioCompressor.compressWavToM4aOrNull(wavFile)

        try {
            // ── Priority 1: M4A compressed path ──
            if (compressedFile != null) {
                val (code, respBody) =
                    sendAudioMultipart(
                        config = config,
                        biasPrompt = biasPrompt,
                        endpoint = endpoint,
                        httpClient = httpClient,
                        audioFile = compressedFile,
                        mimeType = "audio/mp4"
                    )
                // Only 400, 415 and 422 fall back to WAV. Any other non-2xx code throws without
                // trying WAV.
                when {
                    code in 200..299 -> {
                        return parseSttResponse(respBody)
                    }
                    // Format-rejection codes: endpoint doesn't handle m4a — fall through to WAV.
                    code == 400 || code == 415 || code == 422 -> { /* fall through to Priority 2 */ }
                    else -> throw IOException("STT 接口错误 ($code): ${extractErrorDetail(respBody)}")
                }
            }

            // ── Priority 2: Raw WAV fallback ──
            val (code, respBody) =
                sendAudioMultipart(
                    config = config,
                    biasPrompt = biasPrompt,
                    endpoint = endpoint,
                    httpClient = httpClient,
                    audioFile = wavFile,
                    mimeType = "audio/wav"
                )
            if (code !in 200..299) {
                throw IOException("STT 接口错误 ($code): ${extractErrorDetail(respBody)}")
            }
            return parseSttResponse(respBody)
        } finally {
            // The temporary M4A file is always removed.
            runCatching { compressedFile?.delete() }
        }
    }

    /** Sends one multipart/form-data STT request for [audioFile]. Returns (httpCode, body). */
    private fun sendAudioMultipart(
        config: SttConfig,
        biasPrompt: String,
        endpoint: String,
        httpClient: OkHttpClient,
        audioFile: File,
        mimeType: String
    ): Pair<Int, String> {
        val bodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                audioFile.name,
                audioFile.asRequestBody(mimeType.toMediaType())
            )
            .addFormDataPart("model", config.model.trim())
            .addFormDataPart("response_format", "json")

        // A blank language is left out of the request entirely.
        if (config.language.isNotBlank()) {
            bodyBuilder.addFormDataPart("language", config.language.trim())
        }
        if (biasPrompt.isNotBlank()) {
            bodyBuilder.addFormDataPart("prompt", biasPrompt)
        }

        val requestBuilder = Request.Builder()
            .url(endpoint)
            .post(bodyBuilder.build())
        // Without a key, no Authorization header is sent; the key is trimmed before use.
        if (config.apiKey.isNotBlank()) {
            requestBuilder.header("Authorization", "Bearer ${config.apiKey.trim()}")
        }

        // use closes the response after the body has been read once as a string; a missing body
        // becomes "".
        httpClient.newCall(requestBuilder.build()).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            return response.code to responseBody
        }
    }

    internal fun transcribeWithDeepSeekAsr(
        wavFile: File,
        config: SttConfig,
        resolvedUrl: String = EndpointResolver.resolveSttEndpoint(config.baseUrl)
    ): String {
        val multipart = buildDeepSeekAsrMultipartBody(wavFile)
        val requestBuilder = Request.Builder()
            .url(resolvedUrl)
            .post(multipart)
        if (config.apiKey.isNotBlank()) {
            requestBuilder.header("Authorization", "Bearer ${config.apiKey.trim()}")
        }

        return httpClient.newCall(requestBuilder.build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (response.code !in 200..299) {
                throw IOException("STT 接口错误 (${response.code}): ${extractErrorDetail(body)}")
            }
            parseSttResponse(body)
        }
    }

    internal fun callOpenAiChatCompletion(
        config: LlmConfig,
        systemPrompt: String,
        userPrompt: String
    ): String {
        return callOpenAiChatCompletionWithDiagnostics(
            config = config,
            systemPrompt = systemPrompt,
            userPrompt = userPrompt
        ).text
    }

    internal fun callOpenAiChatCompletionWithDiagnostics(
        config: LlmConfig,
        systemPrompt: String,
        userPrompt: String,
        imageJpegBase64: String = "",
        forJevCopilot: Boolean = false,
        onThinkingStarted: (() -> Unit)? = null,
        onStreamingTextUpdate: ((String) -> Unit)? = null,
    ): ChatCallOutcome {
        val endpoint = EndpointResolver.resolveChatEndpoint(config.baseUrl)
        val temperatureDeprecated = isSamplingTemperatureDeprecated(config.model)
        val useTemperature = !temperatureDeprecated
        val wantStream = onStreamingTextUpdate != null
        // Cache key for stream_options support, trimmed and lower-cased: base URL " Host/V1 " with
        // model "M1" gives "host/v1|m1".
        val modelKey = (config.baseUrl.trim().lowercase() + "|" + config.model.trim().lowercase())
        // Stream options are only requested when streaming and this key has not already been
        // recorded as rejecting them.
        var includeStreamOptions = wantStream && modelKey !in unsupportedStreamOptionsKeys

        val diagnostics = mutableListOf<String>(
            "POST $endpoint",
            "Model=${config.model.trim()} | ThinkingMode=${config.thinkingMode.name} | Stream=$wantStream",
        )
        var lastStatusCode = 0

        // Builds the request body; the second value tells whether a thinking hint was added.
        fun buildBody(
            useTemperatureFlag: Boolean,
            thinkingSyntax: String?,
            streamFlag: Boolean = wantStream,
            includeStreamOptionsFlag: Boolean = includeStreamOptions
        ): Pair<JsonObject, Boolean> {
            val body = buildOpenAiChatRequestJson(
                baseUrl = config.baseUrl,
                model = config.model,
                systemPrompt = systemPrompt,
                userPrompt = userPrompt,
                useTemperature = useTemperatureFlag,
                thinkingMode = config.thinkingMode,
                forcedThinkingSyntax = thinkingSyntax,
                includeStreamOptions = includeStreamOptionsFlag,
                imageJpegBase64 = imageJpegBase64,
                forJevCopilot = forJevCopilot,
            )
            body.addProperty("stream", streamFlag)
            // A thinking hint counts as applied when the built body holds either enable_thinking
            // or thinking.
            val hint = body.has("enable_thinking") || body.has("thinking")
            return body to hint
        }

        fun sendOnce(
            sentBody: JsonObject,
            sentStream: Boolean
        ): Triple<Int, String, ChatCallOutcome?> {
            val (code, respBody) = sendStringCallWithRetry(
                httpClient = httpClient,
                endpoint = endpoint,
                apiKey = config.apiKey,
                sentBody = sentBody,
                diagnostics = diagnostics,
                wantStream = sentStream,
                onThinkingStarted = onThinkingStarted,
                onStreamingTextUpdate = onStreamingTextUpdate,
                systemPrompt = systemPrompt,
                userPrompt = userPrompt,
            )
            lastStatusCode = code
            return Triple(code, respBody, null)
        }

        // The first body is kept, and the alternate thinking syntax is derived from it even after
        // stream retries.
        val (sentBody, thinkingHintApplied) = buildBody(useTemperature, null)

        var (code, respBody, outcome) = sendOnce(sentBody, wantStream)

        // An image rejection fails at once and makes no retry without the image. The model is
        // first passed to markVisionUnsupported. Only 400, 415 or 422 with a body matched by
        // isVisionPayloadRejectionHttp400 counts.
        if (code in setOf(400, 415, 422) && imageJpegBase64.isNotBlank() && isVisionPayloadRejectionHttp400(respBody)) {
            markVisionUnsupported(config.baseUrl, config.model)
            throw IOException(
                "当前模型不支持多模态图片输入 ($code): ${extractErrorDetail(respBody)}\n" +
                    "--- 诊断日志 ---\n${diagnostics.joinToString("\n")}"
            )
        }

        // The endpoint rejects stream_options: remember that and retry with plain streaming.
        if (code == 400 && wantStream && includeStreamOptions &&
            (respBody.contains("stream_options", ignoreCase = true) || respBody.contains("include_usage", ignoreCase = true))
        ) {
            // Recorded so later calls with the same base URL and model skip stream_options from
            // the first request.
            unsupportedStreamOptionsKeys.add(modelKey)
            includeStreamOptions = false
            val retry = sendOnce(
                buildBody(useTemperature, null, streamFlag = true, includeStreamOptionsFlag = false).first,
                true
            )
            code = retry.first
            respBody = retry.second
            outcome = retry.third
        }

        // The endpoint rejects streaming: retry without it.
        if (code == 400 && wantStream && respBody.contains("stream", ignoreCase = true)) {
            includeStreamOptions = false
            val retry = sendOnce(
                buildBody(useTemperature, null, streamFlag = false, includeStreamOptionsFlag = false).first,
                false
            )
            code = retry.first
            respBody = retry.second
            outcome = retry.third
        }

        // The thinking parameter was rejected: try the alternate syntax and remember it on success.
        if (code == 400 && thinkingHintApplied && !respBody.contains("temperature", ignoreCase = true)) {
            val alt = alternateThinkingSyntaxForFallback(
                sentBody = sentBody,
                baseUrl = config.baseUrl,
                model = config.model,
                thinkingMode = config.thinkingMode
            )
            if (alt != null) {
                val retry = sendOnce(buildBody(useTemperature, alt).first, wantStream)
                code = retry.first
                respBody = retry.second
                outcome = retry.third
                if (code in 200..299) {
                    // Only a successful retry records the alternate syntax.
                    rememberPreferredThinkingSyntax(config.baseUrl, config.model, config.thinkingMode, alt)
                }
            }
        }

        // Last resort: drop the thinking hint and, if it was the cause, the temperature.
        if (code == 400 && (thinkingHintApplied || !temperatureDeprecated)) {
            // Temperature counts as rejected only when it was sent and the error body mentions it.
            val temperatureRejected = !temperatureDeprecated && respBody.contains("temperature", ignoreCase = true)
            // If temperature caused the error, the thinking hint keeps its standing.
            if (thinkingHintApplied && !temperatureRejected) {
                markThinkingHintUnsupported(config.baseUrl, config.model, config.thinkingMode)
            }
            val retry = sendOnce(
                buildBody(if (temperatureRejected) false else useTemperature, "none").first,
                wantStream
            )
            code = retry.first
            respBody = retry.second
            outcome = retry.third

            // Final attempt drops temperature as well, even though the error never named it.
            if (code == 400 && !temperatureDeprecated && !temperatureRejected) {
                val retry2 = sendOnce(buildBody(false, "none").first, wantStream)
                code = retry2.first
                respBody = retry2.second
                outcome = retry2.third
            }
        }

        // The error carries every diagnostic line gathered across all attempts.
        if (code !in 200..299) {
            throw IOException(
                "LLM 接口错误 ($code): ${extractErrorDetail(respBody)}\n--- 诊断日志 ---\n${diagnostics.joinToString("\n")}"
            )
        }

        if (outcome != null) {
            return outcome
        }

        val text = parseOpenAiChatResponse(respBody)
        val usage = extractOpenAiTokenUsageFromBody(respBody)
            ?: TokenUsage.estimateFromTexts(systemPrompt + "\n" + userPrompt, text)
        val usageDiagnostics = extractUsageDiagnostics(respBody) ?: formatTokenUsageDiagnostics(usage)
        if (usageDiagnostics != null) {
            diagnostics.add(usageDiagnostics)
        }

        return ChatCallOutcome(
            text,
            diagnostics.joinToString("\n"),
            usage,
            config.model.trim()
        )
    }

}
