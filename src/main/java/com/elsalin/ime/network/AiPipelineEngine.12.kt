package com.elsalin.ime.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.MultimodalConfig
import com.elsalin.ime.data.ThinkingMode
import com.elsalin.ime.data.stats.TokenUsage
import java.io.BufferedReader
import java.io.IOException
import kotlin.io.use
import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AiPipelineEngine {

    private val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

    private val httpClient = OkHttpClient()

    // 返回请求体，以及是否已写入思考控制参数
    private fun buildOpenAiChatBody(
        config: LlmConfig,
        systemPrompt: String,
        userText: String,
        imageBase64: String,
        stream: Boolean,
        includeUsage: Boolean,
        includeTemperature: Boolean,
        includeThinkingHint: Boolean,
        thinkingStyle: String?
    ): Pair<JsonObject, Boolean> {
        val body = JsonObject()
        // The model name is trimmed here and again in the returned outcome, so stray spaces from
        // config never reach the request.
        body.addProperty("model", config.model.trim())
        if (includeTemperature) {
            body.addProperty("temperature", config.temperature)
        }
        body.addProperty("stream", stream)
        // stream_options is sent only for streaming requests, even when includeUsage is true.
        if (stream && includeUsage) {
            val streamOptions = JsonObject()
            streamOptions.addProperty("include_usage", true)
            body.add("stream_options", streamOptions)
        }
        // A null style defers to applyThinkingControl. "none" and unknown styles add nothing and
        // report false.
        val thinkingApplied = when (thinkingStyle) {
            null -> applyThinkingControl(body, config.baseUrl, config.model, config.thinkingMode, includeThinkingHint)
            "none" -> false
            "reasoning_effort" -> {
                // Only ENABLED maps to "high". Every other mode sends "minimal".
                body.addProperty("reasoning_effort", if (config.thinkingMode == ThinkingMode.ENABLED) "high" else "minimal")
                true
            }
            "thinking_obj" -> {
                val thinking = JsonObject()
                // The default here is the reverse of reasoning_effort: only DISABLED turns
                // thinking off, and any other mode enables it.
                thinking.addProperty("type", if (config.thinkingMode == ThinkingMode.DISABLED) "disabled" else "enabled")
                body.add("thinking", thinking)
                true
            }
            else -> false
        }

        val messages = JsonArray()
        val systemMsg = JsonObject()
        systemMsg.addProperty("role", "system")
        systemMsg.addProperty("content", systemPrompt)
        messages.add(systemMsg)

        val userMsg = JsonObject()
        userMsg.addProperty("role", "user")

        // With an image, content becomes an array with the text first and then the image. The
        // image data URL is always labelled JPEG. Without an image, content is a plain string.
        if (imageBase64.isNotBlank()) {
            val contentArray = JsonArray()

            val textPart = JsonObject()
            textPart.addProperty("type", "text")
            textPart.addProperty("text", userText)
            contentArray.add(textPart)

            val imagePart = JsonObject()
            imagePart.addProperty("type", "image_url")
            val imageUrlObj = JsonObject()
            imageUrlObj.addProperty("url", "data:image/jpeg;base64,$imageBase64")
            imagePart.add("image_url", imageUrlObj)
            contentArray.add(imagePart)

            userMsg.add("content", contentArray)
        } else {
            userMsg.addProperty("content", userText)
        }
        messages.add(userMsg)

        body.add("messages", messages)
        return body to thinkingApplied
    }

    private fun sendOpenAiChatOnce(
        attemptRef: Ref.IntRef,
        url: String,
        config: LlmConfig,
        systemPrompt: String,
        userText: String,
        body: JsonObject,
        stream: Boolean,
        onThinkingStarted: (() -> Unit)?,
        onStreamingTextUpdate: ((String) -> Unit)?,
        diagnosticsLog: MutableList<String>
    ): Triple<Int, String, ChatCallOutcome?> {
        // The counter is shared across retries, so diagnostic lines are numbered #1, #2, #3 in
        // send order.
        attemptRef.element++
        val injected = describeInjectedParams(body)
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
        // Authorization is added only for a non-blank key and uses the trimmed key.
        if (config.apiKey.isNotBlank()) {
            requestBuilder.header("Authorization", "Bearer ${config.apiKey.trim()}")
        }
        val startNano = System.nanoTime()
        httpClient.newCall(requestBuilder.build()).execute().use { response ->
            val code = response.code
            // Only a 2xx streaming response is read incrementally. A failed stream falls through
            // and its whole body is read as error text.
            if (code in 200..299 && stream) {
                val bodyObj = response.body
                // A reader that is already buffered is reused; otherwise it is wrapped with an 8
                // KiB buffer. With no body the reader is null.
                val reader: BufferedReader? = bodyObj?.charStream()?.let { ch ->
                    if (ch is BufferedReader) ch else BufferedReader(ch, 8 * 1024)
                }
                val streamOutcome = readOpenAiStreamOrBufferedJson(reader, onThinkingStarted, onStreamingTextUpdate, startNano)
                var usage = streamOutcome.tokenUsage
                if (usage == null) {
                    // If the stream reported no usage, it is estimated from the system prompt plus
                    // the user text against the streamed reply.
                    usage = TokenUsage.estimateFromTexts("$systemPrompt\n$userText", streamOutcome.text)
                }
                // Clamped to at least 1, so a very fast reply never logs 0 ms.
                val durationMs = ((System.nanoTime() - startNano) / 1_000_000).coerceAtLeast(1)
                diagnosticsLog.add("#${attemptRef.element} [$injected] -> HTTP ${response.code} (${durationMs} ms stream, ttft=${streamOutcome.ttftMs} ms)")
                val usageDig = streamOutcome.usageDiagnostic ?: formatTokenUsageDiagnostics(usage)
                if (usageDig != null) diagnosticsLog.add(usageDig)
                // On the stream path the body string is empty and the outcome is non-null. The
                // path below returns a null outcome, and callers must check it.
                return Triple(
                    response.code,
                    "",
                    ChatCallOutcome(
                        streamOutcome.text,
                        diagnosticsLog.joinToString("\n"),
                        usage,
                        config.model.trim(),
                        streamOutcome.ttftMs,
                        streamOutcome.genMs
                    )
                )
            }
            val duration = ((System.nanoTime() - startNano) / 1_000_000).coerceAtLeast(1)
            val responseBody = response.body?.string().orEmpty()
            // Measured after the body is read and never below duration, so the logged time
            // includes the download.
            val elapsed = ((System.nanoTime() - startNano) / 1_000_000).coerceAtLeast(duration)
            val responseCode = response.code
            if (responseCode in 200..299) {
                diagnosticsLog.add("#${attemptRef.element} [$injected] -> HTTP ${response.code} (${elapsed} ms)")
            } else {
                diagnosticsLog.add("#${attemptRef.element} [$injected] -> HTTP ${response.code} (${elapsed} ms): ${extractErrorDetail(responseBody)}")
            }
            return Triple(response.code, responseBody, null)
        }
    }

    /**
     * Diagnostics and usage are dropped; only the reply text is returned.
     */
    internal fun callGeminiMultimodalAudio(
        config: MultimodalConfig,
        prompt: String,
        base64Wav: String,
        mimeType: String = "audio/wav",
        imageJpegBase64: String = ""
    ): String = callGeminiMultimodalAudioWithDiagnostics(
        config = config,
        prompt = prompt,
        base64Wav = base64Wav,
        mimeType = mimeType,
        imageJpegBase64 = imageJpegBase64
    ).text

    internal fun callGeminiMultimodalAudioWithDiagnostics(
        config: MultimodalConfig,
        prompt: String,
        base64Wav: String,
        mimeType: String = "audio/wav",
        imageJpegBase64: String = ""
    ): ChatCallOutcome {
        // Parts are ordered as prompt text, then optional image, then audio.
        val parts = JsonArray()
        val textPart = JsonObject()
        textPart.addProperty("text", prompt)
        parts.add(textPart)
        if (imageJpegBase64.isNotBlank()) {
            val imagePart = JsonObject()
            val inline = JsonObject()
            inline.addProperty("mime_type", "image/jpeg")
            inline.addProperty("data", imageJpegBase64)
            imagePart.add("inline_data", inline)
            parts.add(imagePart)
        }
        val audioPart = JsonObject()
        val inlineData = JsonObject()
        inlineData.addProperty("mime_type", mimeType)
        inlineData.addProperty("data", base64Wav)
        audioPart.add("inline_data", inlineData)
        parts.add(audioPart)
        return executeGeminiGenerateContentWithDiagnostics(config, parts)
    }

    internal fun callGeminiTextOnly(
        config: MultimodalConfig,
        fullPrompt: String
    ): String = callGeminiTextOnlyWithDiagnostics(config, fullPrompt).text

    internal fun callGeminiTextOnlyWithDiagnostics(
        config: MultimodalConfig,
        fullPrompt: String,
        imageJpegBase64: String = "",
        forJevCopilot: Boolean = false,
        maxOutputTokens: Int? = null,
        onThinkingStarted: (() -> Unit)? = null,
        onStreamingTextUpdate: ((String) -> Unit)? = null
    ): ChatCallOutcome {
        val parts = JsonArray()
        val textPart = JsonObject()
        textPart.addProperty("text", fullPrompt)
        parts.add(textPart)
        if (imageJpegBase64.isNotBlank()) {
            val imagePart = JsonObject()
            val inline = JsonObject()
            inline.addProperty("mime_type", "image/jpeg")
            inline.addProperty("data", imageJpegBase64)
            imagePart.add("inline_data", inline)
            parts.add(imagePart)
        }
        return executeGeminiGenerateContentWithDiagnostics(
            config = config,
            parts = parts,
            forJevCopilot = forJevCopilot,
            maxOutputTokens = maxOutputTokens,
            onThinkingStarted = onThinkingStarted,
            onStreamingTextUpdate = onStreamingTextUpdate
        )
    }

    private fun executeGeminiGenerateContentWithDiagnostics(
        config: MultimodalConfig,
        parts: JsonArray,
        forJevCopilot: Boolean = false,
        maxOutputTokens: Int? = null,
        onThinkingStarted: (() -> Unit)? = null,
        onStreamingTextUpdate: ((String) -> Unit)? = null
    ): ChatCallOutcome {
        // Streaming is chosen only when the caller passes a text-update callback.
        var isStream = onStreamingTextUpdate != null
        val url = EndpointResolver.resolveGeminiEndpoint(
            config.baseUrl,
            config.model,
            config.apiKey
        )
        var requestUrl = if (isStream) {
            EndpointResolver.resolveGeminiStreamEndpoint(config.baseUrl, config.model, config.apiKey)
        } else {
            url
        }
        // The key is masked as "***" so the URL written to diag never holds the real key.
        // requestUrl still carries the real key.
        val displayUrl = if (isStream) {
            EndpointResolver.resolveGeminiStreamEndpoint(
                config.baseUrl,
                config.model,
                if (config.apiKey.isNotBlank()) "***" else ""
            )
        } else {
            EndpointResolver.resolveGeminiEndpoint(
                config.baseUrl,
                config.model,
                if (config.apiKey.isNotBlank()) "***" else ""
            )
        }
        val generationConfig = buildGeminiGenerationConfig(
            model = config.model,
            temperature = config.temperature,
            thinkingMode = config.thinkingMode,
            includeThinkingHint = true,
            forJevCopilot = forJevCopilot,
            maxOutputTokens = maxOutputTokens
        )
        val diag = mutableListOf<String>()
        diag.add("POST $displayUrl")
        diag.add("Model=${config.model.trim()} | ThinkingMode=${config.thinkingMode.name} | Stream=$isStream")
        val attemptRef = Ref.IntRef()

        fun buildRequestBody(genConfig: JsonObject?): JsonObject {
            val body = JsonObject()
            val contents = JsonArray()
            val contentObj = JsonObject()
            // Every attempt's body is built around the same parts array.
            contentObj.add("parts", parts)
            contents.add(contentObj)
            body.add("contents", contents)
            // An empty or null config is omitted, so the body holds only contents.
            if (genConfig != null && genConfig.size() > 0) {
                body.add("generationConfig", genConfig)
            }
            return body
        }

        var triple = sendGeminiOnce(
            attemptRef = attemptRef,
            url = requestUrl,
            config = config,
            parts = parts,
            body = buildRequestBody(generationConfig),
            bodyLabel = generationConfig?.toString() ?: "bare",
            stream = isStream,
            onThinkingStarted = onThinkingStarted,
            onStreamingTextUpdate = onStreamingTextUpdate,
            diagnosticsLog = diag
        )
        var httpCode = triple.first
        var responseBody = triple.second
        var streamOutcome = triple.third

        // 流式端点返回 404/405 时，改用普通端点重试
        if (isStream && httpCode in setOf(404, 405)) {
            // Clearing isStream here also makes the 400 retry below go to the non-stream URL with
            // stream=false. Each fallback runs at most once, so a 400 after this step still gets
            // exactly one more try.
            requestUrl = url
            isStream = false
            triple = sendGeminiOnce(
                attemptRef = attemptRef,
                url = requestUrl,
                config = config,
                parts = parts,
                body = buildRequestBody(generationConfig),
                bodyLabel = "non-stream-fallback",
                stream = false,
                onThinkingStarted = onThinkingStarted,
                onStreamingTextUpdate = onStreamingTextUpdate,
                diagnosticsLog = diag
            )
            httpCode = triple.first
            responseBody = triple.second
            streamOutcome = triple.third
        }

        // 返回 400 时去掉生成配置重试（仅保留 maxOutputTokens）
        if (httpCode == 400 && generationConfig != null) {
            // The bare retry keeps only a positive maxOutputTokens. Otherwise fallbackConfig is
            // null and buildRequestBody leaves out generationConfig entirely.
            val fallbackConfig = if (maxOutputTokens != null && maxOutputTokens > 0) {
                JsonObject().apply { addProperty("maxOutputTokens", maxOutputTokens) }
            } else {
                null
            }
            triple = sendGeminiOnce(
                attemptRef = attemptRef,
                url = requestUrl,
                config = config,
                parts = parts,
                body = buildRequestBody(fallbackConfig),
                bodyLabel = "bare-fallback",
                stream = isStream,
                onThinkingStarted = onThinkingStarted,
                onStreamingTextUpdate = onStreamingTextUpdate,
                diagnosticsLog = diag
            )
            httpCode = triple.first
            responseBody = triple.second
            streamOutcome = triple.third
        }

        // The thrown message includes the diagnostics from every attempt, not just the last one.
        if (httpCode !in 200..299) {
            val detail = extractErrorDetail(responseBody)
            throw IOException(
                "Gemini 接口错误 ($httpCode): $detail\n--- 诊断日志 ---\n" + diag.joinToString("\n")
            )
        }
        // A streamed success returns the outcome built while reading the stream, so responseBody
        // is not parsed here.
        if (streamOutcome != null) return streamOutcome
        val responseText = parseGeminiResponse(responseBody)
        var usage = extractGeminiTokenUsageFromBody(responseBody)
        // When the response body carries no usage, tokens are estimated from the prompt parts'
        // text and the reply.
        if (usage == null) {
            val promptText = extractTextFromGeminiParts(parts)
            usage = TokenUsage.estimateFromTexts(promptText, responseText)
        }
        formatTokenUsageDiagnostics(usage)?.let { diag.add(it) }
        return ChatCallOutcome(
            responseText,
            diag.joinToString("\n"),
            usage,
            config.model.trim()
        )
    }

}
