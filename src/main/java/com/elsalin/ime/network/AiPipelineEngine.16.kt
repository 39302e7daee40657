package com.elsalin.ime.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elsalin.ime.data.ThinkingMode
import com.elsalin.ime.data.stats.TokenUsage
import java.io.BufferedReader
import java.io.IOException
import java.util.Locale

class AiPipelineEngine {

    companion object {
        // 以下两项在伴生对象的 init 块中赋值
        private val UNCLOSED_THINK_BLOCK_REGEX: Regex

        private val HALLUCINATION_PHRASES: List<String>

        fun isHallucinatedSilence(transcript: String): Boolean {
            val cleanText = transcript.trim()
            if (cleanText.isEmpty()) return true
            for (phrase in HALLUCINATION_PHRASES) {
                // Matching is by substring and ignores case, so a longer transcript that merely
                // contains a listed phrase is also treated as silence.
                if (cleanText.contains(phrase, ignoreCase = true)) return true
            }
            return false
        }

        fun normalizeModelCode(model: String): String {
            // Locale.ROOT keeps lowercasing independent of the device locale. For example, "
            // models/Gemini-2.5-Flash " becomes "gemini-2.5-flash", and "vendor/gemini-3-pro"
            // becomes "gemini-3-pro".
            val raw = model.trim().lowercase(Locale.ROOT).removePrefix("models/")
            return if (raw.contains("/")) raw.substringAfterLast("/") else raw
        }

        /**
         * Gemini 3+ / OpenAI o-series 等模型不允许 temperature 采样参数。
         */
        fun isSamplingTemperatureDeprecated(model: String): Boolean {
            val code = normalizeModelCode(model)
            if (code.isEmpty()) return false
            // The o-series codes need an exact match or a "-" suffix, so "o1" and "o1-mini" match
            // but "o10" does not. An empty code keeps temperature.
            return code.startsWith("gemini-3") ||
                code.startsWith("gemini-4") ||
                code == "o1" || code.startsWith("o1-") ||
                code == "o3" || code.startsWith("o3-") ||
                code == "o4" || code.startsWith("o4-")
        }

        /**
         * 按模型代码返回推荐的最小 thinkingLevel，无推荐时返回 null。
         */
        fun recommendedGeminiThinkingLevel(model: String): String? {
            val code = normalizeModelCode(model)
            if (code.isEmpty()) return null
            // 只处理通用文本生成模型，跳过 TTS / Live / Image 等非纯文本接口
            if (code.contains("tts") ||
                code.contains("live") ||
                code.contains("image") ||
                code.contains("transcribe")
            ) {
                return null
            }
            return when {
                // This branch is checked first, so a lite code like "gemini-3.6-flash-lite" gets
                // MINIMAL rather than LOW. Gemini-3 codes not listed here, and all 2.x codes, get
                // null.
                code.startsWith("gemini-3") && code.contains("lite") -> "MINIMAL"
                code.startsWith("gemini-3.6-flash") ||
                    code.startsWith("gemini-3.7-flash") ||
                    code.startsWith("gemini-3.8-flash") ||
                    code.startsWith("gemini-3.9-flash") ||
                    code.startsWith("gemini-4") -> "LOW"
                else -> null
            }
        }

        /**
         * 构建 Gemini generationConfig:
         *
         * 1. temperature (若模型支持采样)
         * 2. maxOutputTokens (输出上限保护)
         * 3. thinkingConfig:
         *    - forJevCopilot = true (混杂处理/Copilot 场景下，"自动" 退化为 "效率优先")
         */
        fun buildGeminiGenerationConfig(
            model: String,
            temperature: Float,
            thinkingMode: ThinkingMode = ThinkingMode.DISABLED,
            includeThinkingHint: Boolean = true,
            forJevCopilot: Boolean = false,
            maxOutputTokens: Int? = null
        ): JsonObject? {
            val generationConfig = JsonObject()
            if (!isSamplingTemperatureDeprecated(model)) {
                generationConfig.addProperty("temperature", temperature)
            }

            // maxOutputTokens 上限保护注入
            if (maxOutputTokens != null && maxOutputTokens > 0) {
                generationConfig.addProperty("maxOutputTokens", maxOutputTokens)
            }

            if (!includeThinkingHint) {
                // An empty config is returned as null, and every exit from this method follows
                // that rule.
                return if (generationConfig.size() > 0) generationConfig else null
            }

            val code = normalizeModelCode(model)
            // 识别 TTS / Live / Image Generation / Transcribe 等非纯文本模型，
            // 这类模型不走 Copilot 策略，也不注入启用思考的配置
            val isExceptionalModel =
                code.contains("tts") ||
                code.contains("live") ||
                code.contains("image") ||
                code.contains("transcribe")

            // Exceptional models never take the Copilot branch and fall through to standard
            // handling.
            if (forJevCopilot && !isExceptionalModel) {
                // 混杂处理 Copilot Auto 降级效率优先策略代理（Efficiency Override）
                when (thinkingMode) {
                    ThinkingMode.AUTO -> {
                        if (code.startsWith("gemini-2.5")) {
                            // 2.5 限定下，下调 DynamicThinking 预算至 256
                            val thinkingConfig = JsonObject()
                            // Under Copilot, AUTO becomes a fixed setting: a budget of 256 on 2.5,
                            // LOW on 3.x lite, and MEDIUM on other 3.x/4.x. Other models get no
                            // thinkingConfig.
                            thinkingConfig.addProperty("thinkingBudget", 256)
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        } else if (code.startsWith("gemini-3") && code.contains("lite")) {
                            // 3.x lite 系列使用 LOW
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingLevel", "LOW")
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        } else if (code.startsWith("gemini-3") || code.startsWith("gemini-4")) {
                            // 其余 3.x / 4.x 下调为 MEDIUM
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingLevel", "MEDIUM")
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        }
                    }
                    ThinkingMode.ENABLED -> {
                        if (code.startsWith("gemini-3") || code.startsWith("gemini-4")) {
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingLevel", "HIGH")
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        } else if (code.startsWith("gemini-2.5")) {
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingBudget", 1024)
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        }
                    }
                    ThinkingMode.DISABLED -> {
                        // 2.5 codes containing "pro" are left out of the zero budget and fall back
                        // to the recommended level. That level is null for them, so no
                        // thinkingConfig is sent.
                        if (code.startsWith("gemini-2.5") && !code.contains("pro")) {
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingBudget", 0)
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        } else {
                            val recommended = recommendedGeminiThinkingLevel(model)
                            if (recommended != null) {
                                val thinkingConfig = JsonObject()
                                thinkingConfig.addProperty("thinkingLevel", recommended)
                                generationConfig.add("thinkingConfig", thinkingConfig)
                            }
                        }
                    }
                }
            } else {
                // 标准处理模式 (Standard Mode)
                when (thinkingMode) {
                    ThinkingMode.DISABLED -> {
                        if (code.startsWith("gemini-2.5") && !code.contains("pro")) {
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingBudget", 0)
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        } else {
                            val recommended = recommendedGeminiThinkingLevel(model)
                            if (recommended != null) {
                                val thinkingConfig = JsonObject()
                                thinkingConfig.addProperty("thinkingLevel", recommended)
                                generationConfig.add("thinkingConfig", thinkingConfig)
                            }
                        }
                    }
                    ThinkingMode.ENABLED -> {
                        // Exceptional models get no thinking config when thinking is enabled, but
                        // temperature and the token limit still apply.
                        if (isExceptionalModel) {
                            return if (generationConfig.size() > 0) generationConfig else null
                        }
                        if (code.startsWith("gemini-3") || code.startsWith("gemini-4")) {
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingLevel", "HIGH")
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        } else if (code.startsWith("gemini-2.5")) {
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingBudget", 1024)
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        }
                    }
                    ThinkingMode.AUTO -> {
                        // 不注入 thinkingConfig，交由模型默认决策
                    }
                }
            }

            return if (generationConfig.size() > 0) generationConfig else null
        }

        @Throws(IOException::class)
        internal fun readOpenAiStreamOrBufferedJson(
            reader: BufferedReader?,
            onThinkingStarted: (() -> Unit)? = null,
            onStreamingTextUpdate: ((String) -> Unit)? = null,
            requestStartNano: Long = System.nanoTime()
        ): StreamReadOutcome {
            // Both a missing reader and a body of only blank lines raise IOException.
            if (reader == null) throw IOException("模型返回结果为空")
            var firstLine = reader.readLine()
            while (firstLine != null && firstLine.isBlank()) firstLine = reader.readLine()
            val initialLine = firstLine ?: throw IOException("模型返回结果为空")
            val firstByteReceivedNano = System.nanoTime()
            // The first non-blank line picks the format: a line opening with "{" or "[" is read as
            // one buffered JSON body, and anything else is read as a server-sent event stream of
            // "data:" lines.
            if (!initialLine.trimStart().startsWith("{") && !initialLine.trimStart().startsWith("[")) {
                val builder = StringBuilder()
                var started = false
                var latestStreamingTextUpdateNano: Long = 0L
                var usageJson: JsonObject? = null
                var currentLine: String? = initialLine
                while (currentLine != null) {
                    val trimmed = currentLine.trim()
                    if (trimmed.startsWith("data:")) {
                        val dataChunk = trimmed.removePrefix("data:").trim()
                        // Empty payloads and the "[DONE]" sentinel carry no JSON and are skipped.
                        // Lines without a "data:" prefix are ignored.
                        if (dataChunk.isNotEmpty() && dataChunk != "[DONE]") {
                            // A chunk that fails to parse or lacks the expected shape is skipped
                            // without ending the loop, so one bad event never aborts the read.
                            runCatching {
                                val json = JsonParser.parseString(dataChunk).asJsonObject
                                val usageElement = json.get("usage")
                                if (usageElement != null && usageElement.isJsonObject) {
                                    // A later chunk carrying usage overwrites an earlier one, so
                                    // the last usage object in the stream is the one reported.
                                    usageJson = usageElement.asJsonObject
                                }
                                val choices = json.getAsJsonArray("choices") ?: return@runCatching
                                if (choices.size() <= 0) return@runCatching
                                // Only the first choice is read, and any other choices are
                                // ignored.
                                val delta = choices[0].asJsonObject.getAsJsonObject("delta") ?: return@runCatching
                                val reasoning = delta.get("reasoning_content")
                                    ?.takeIf { it.isJsonPrimitive }
                                    ?.asString
                                    .orEmpty()
                                // The started flag keeps onThinkingStarted to a single call,
                                // whether reasoning_content or an unclosed "<think>" triggers it
                                // first.
                                if (reasoning.isNotEmpty() && !started) {
                                    started = true
                                    onThinkingStarted?.invoke()
                                }
                                val contentPiece = delta.get("content")
                                    ?.takeIf { it.isJsonPrimitive }
                                    ?.asString
                                    .orEmpty()
                                if (contentPiece.isNotEmpty()) {
                                    builder.append(contentPiece)
                                    val rawSnapshot = builder.toString()
                                    // The snapshot is shown only when it has no "<think>" or
                                    // already has a "</think>", in either case. Text inside an
                                    // open thinking block is therefore never pushed to the
                                    // listener mid-stream.
                                    if (!rawSnapshot.contains("<think>", ignoreCase = true) ||
                                        rawSnapshot.contains("</think>", ignoreCase = true)
                                    ) {
                                        val cleaned = cleanModelOutput(
                                            rawSnapshot.replace(UNCLOSED_THINK_BLOCK_REGEX, "")
                                        )
                                        if (cleaned.isNotEmpty()) {
                                            // Only the first visible update sets this time and
                                            // later updates leave it unchanged, so it measures
                                            // time to the first shown text.
                                            if (latestStreamingTextUpdateNano == 0L) {
                                                latestStreamingTextUpdateNano = System.nanoTime()
                                            }
                                            onStreamingTextUpdate?.invoke(cleaned)
                                        }
                                    } else if (!started) {
                                        // 正文中出现未闭合的 <think> 时视为开始思考
                                        started = true
                                        onThinkingStarted?.invoke()
                                    }
                                }
                            }
                        }
                    }
                    currentLine = reader.readLine()
                }
                val streamFinishedNano = System.nanoTime()
                // Both latencies are at least 1 ms, and the first-chunk value is clamped to the
                // total, so the second figure passed on is never negative. For example, a start at
                // 0, first text at 350 ms and an end at 1200 ms give 350 and 850.
                val finalLatencyMs = ((streamFinishedNano - requestStartNano) / 1_000_000L).coerceAtLeast(1L)
                val firstChunkLatencyMs = if (latestStreamingTextUpdateNano > 0L) {
                    val deltaMs = (latestStreamingTextUpdateNano - requestStartNano) / 1_000_000L
                    deltaMs.coerceIn(1L, finalLatencyMs)
                } else {
                    // With no visible text, the time to the first non-blank line stands in for the
                    // first-chunk latency.
                    val fallbackMs = (firstByteReceivedNano - requestStartNano) / 1_000_000L
                    fallbackMs.coerceIn(1L, finalLatencyMs)
                }
                val tokenUsage = extractOpenAiTokenUsage(usageJson)
                val usageDiagnostics = formatTokenUsageDiagnostics(tokenUsage)
                return StreamReadOutcome(
                    cleanModelOutput(builder.toString()),
                    usageDiagnostics,
                    tokenUsage,
                    firstChunkLatencyMs,
                    (finalLatencyMs - firstChunkLatencyMs).coerceAtLeast(0L)
                )
            }
            val remainder = reader.readText()
            val streamFinishedNano = System.nanoTime()
            val finalLatencyMs = ((streamFinishedNano - requestStartNano) / 1_000_000L).coerceAtLeast(1L)
            val firstChunkLatencyMs = ((firstByteReceivedNano - requestStartNano) / 1_000_000L)
                .coerceIn(1L, finalLatencyMs)
            // readLine already consumed the first line and its terminator, so it is joined back
            // with "\n" before parsing. Blank lines skipped ahead of it are not restored.
            val fullBody = if (remainder.isNotEmpty()) "$initialLine\n$remainder" else initialLine
            val outputText = parseOpenAiChatResponse(fullBody)
            val usageDiagnostics = extractUsageDiagnostics(fullBody)
            val tokenUsage = extractOpenAiTokenUsageFromBody(fullBody)
            return StreamReadOutcome(
                outputText,
                usageDiagnostics,
                tokenUsage,
                firstChunkLatencyMs,
                (finalLatencyMs - firstChunkLatencyMs).coerceAtLeast(0L)
            )
        }
    }
}
