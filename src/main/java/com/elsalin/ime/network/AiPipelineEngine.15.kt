package com.elsalin.ime.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elsalin.ime.data.ThinkingMode
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class AiPipelineEngine {

    companion object {

        /**
         * Turns a probe status into a short label. Any 5xx shares one label that keeps the code.
         */
        internal fun formatProbeHttpError(code: Int): String {
            return when (code) {
                401 -> "鉴权失败 (401)"
                403 -> "未开通/无权限 (403)"
                404 -> "不可用 (404)"
                429 -> "限流 (429)"
                in 500..599 -> "服务端错误 ($code)"
                else -> "HTTP $code"
            }
        }

        /**
         * Writes at most one thinking hint into body and returns true when it did, so the caller
         * can tell whether the request was changed.
         */
        fun applyThinkingControl(
            body: JsonObject,
            baseUrl: String,
            model: String,
            thinkingMode: ThinkingMode,
            forJevCopilot: Boolean = false
        ): Boolean {
            // In AUTO mode only the JevCopilot path writes a hint. Otherwise the body is left
            // untouched and false is returned.
            if (thinkingMode == ThinkingMode.AUTO && !forJevCopilot) return false

            val normBase = baseUrl.trim().lowercase(Locale.ROOT)
            val modelLower = model.trim().lowercase(Locale.ROOT)
            val code = normalizeModelCode(model)
            if (code.isEmpty()) return false

            val thinkingKey = thinkingCacheKey(baseUrl, model, thinkingMode)
            // Keys in this set get no hint at all, even for model families the rules below would
            // match.
            if (unsupportedThinkingHintKeys.contains(thinkingKey)) return false

            val enableThinking = thinkingMode == ThinkingMode.ENABLED
            val localHost = isLocalEndpoint(normBase)

            val always = when {
                // Models that always think take no thinking hint.
                code == "deepseek-reasoner" || code.startsWith("qwq") ||
                        code.contains("-thinking") || code.endsWith("thinking") -> false

                // In AUTO mode for JevCopilot, thinking is switched on rather than left to the
                // model. Models this block does not recognise get nothing and return false.
                thinkingMode == ThinkingMode.AUTO && forJevCopilot -> {
                    when {
                        code == "deepseek-chat" || code.startsWith("deepseek-v3.1") || code.startsWith("deepseek-v3-1")
                            || code.startsWith("deepseek-v3.2") || code.startsWith("deepseek-v3-2") -> {
                            // SiliconFlow takes a boolean flag; other hosts take the object form
                            // {"type":"enabled"}.
                            if (normBase.contains("siliconflow")) {
                                body.addProperty("enable_thinking", true)
                            } else {
                                body.add("thinking", JsonObject().apply { addProperty("type", "enabled") })
                            }
                            return true
                        }
                        code.startsWith("doubao-seed-2") || code.startsWith("doubao-seed-3") ||
                                code.startsWith("doubao-2") || code.startsWith("doubao-3") -> {
                            body.addProperty("reasoning_effort", "medium")
                            return true
                        }
                        else -> {
                            // The qwen3/qwen4 test uses the whole lowercased name, so a match
                            // anywhere counts. For example, "Qwen/Qwen3-8B" contains "qwen3".
                            val isQwen3Commercial =
                                ((code.startsWith("qwen") && !code.startsWith("qwen2") && !code.startsWith("qwen1"))
                                        || modelLower.contains("qwen3")
                                        || modelLower.contains("qwen4"))
                            // Any DashScope model except qwen1/qwen2 counts, including ones whose
                            // code does not start with "qwen".
                            val isDashScopeCommercial = normBase.contains("dashscope.aliyuncs.com")
                                && !code.startsWith("qwen2") && !code.startsWith("qwen1")

                            if (isQwen3Commercial || isDashScopeCommercial) {
                                body.addProperty("enable_thinking", true)
                                return true
                            }
                            return false
                        }
                    }
                }

                else -> {
                    // A syntax recorded for this endpoint, model and mode overrides the per-family
                    // rules below. Only "reasoning_effort" and "thinking_obj" are recognised; any
                    // other value falls through to them.
                    val cachedSyntax = preferredThinkingSyntaxCache[thinkingKey]
                    if (cachedSyntax == "reasoning_effort") {
                        // A disabled request maps to "minimal" rather than omitting the field.
                        body.addProperty("reasoning_effort", if (enableThinking) "high" else "minimal")
                        return true
                    }
                    if (cachedSyntax == "thinking_obj") {
                        body.add("thinking", JsonObject().apply {
                            addProperty("type", if (enableThinking) "enabled" else "disabled")
                        })
                        return true
                    }

                    when {
                        code.startsWith("doubao-seed-2") || code.startsWith("doubao-seed-3") ||
                                code.startsWith("doubao-2") || code.startsWith("doubao-3") -> {
                            body.addProperty("reasoning_effort", if (enableThinking) "high" else "minimal")
                            return true
                        }
                        // Unlike doubao, a disabled request maps to "low" here, not "minimal".
                        code == "o1" || code.startsWith("o1-") ||
                                code == "o3" || code.startsWith("o3-") ||
                                code == "o4" || code.startsWith("o4-") ||
                                code.startsWith("gpt-5") -> {
                            body.addProperty("reasoning_effort", if (enableThinking) "high" else "low")
                            return true
                        }
                        else -> {
                            val isQwen3Commercial =
                                ((code.startsWith("qwen") && !code.startsWith("qwen2") && !code.startsWith("qwen1"))
                                        || modelLower.contains("qwen3")
                                        || modelLower.contains("qwen4"))
                            val isDashScopeCommercial = normBase.contains("dashscope.aliyuncs.com")
                                && !code.startsWith("qwen2") && !code.startsWith("qwen1")
                            // On SiliconFlow, enabling thinking adds enable_thinking for any
                            // model. Disabling it adds the flag only for the listed hybrid
                            // families.
                            val isSiliconFlowHybrid = normBase.contains("siliconflow") &&
                                    (enableThinking || isQwen3Commercial ||
                                            modelLower.contains("deepseek-v3.1") ||
                                            modelLower.contains("deepseek-v3.2") ||
                                            code.startsWith("hunyuan") ||
                                            code.startsWith("glm-4.5") ||
                                            code.startsWith("glm-4.6") ||
                                            code.startsWith("glm-4.7") ||
                                            code.startsWith("glm-5"))

                            when {
                                isQwen3Commercial || isDashScopeCommercial || isSiliconFlowHybrid -> {
                                    body.addProperty("enable_thinking", enableThinking)
                                    return true
                                }
                                else -> {
                                    val explicitThinking =
                                        (normBase.contains("volces.com") &&
                                                !code.startsWith("doubao-1-5") &&
                                                !code.startsWith("doubao-pro") &&
                                                !code.startsWith("doubao-lite") &&
                                                !code.startsWith("deepseek-r1")) ||
                                                code.startsWith("doubao-seed") ||
                                                ((code.startsWith("glm-") &&
                                                        !(code.startsWith("glm-3") || code.startsWith("glm-4-") || code == "glm-4")) ||
                                                        (normBase.contains("bigmodel.cn") &&
                                                                !code.startsWith("glm-4-flash") &&
                                                                !code.startsWith("glm-4-air") &&
                                                                code != "glm-4")) ||
                                                (code.startsWith("deepseek-v3.1") || code.startsWith("deepseek-v3-1") ||
                                                        code.startsWith("deepseek-v3.2") || code.startsWith("deepseek-v3-2") ||
                                                        (enableThinking && code == "deepseek-chat"))

                                    if (explicitThinking) {
                                        body.add("thinking", JsonObject().apply {
                                            addProperty("type", if (enableThinking) "enabled" else "disabled")
                                        })
                                        return true
                                    }

                                    // Local hosts are grouped with these models. When thinking is
                                    // being disabled they get no hint, because there is nothing to
                                    // turn off. When it is being enabled they fall through and
                                    // receive the thinking object.
                                    val isKnownNonThinking =
                                        code == "deepseek-chat" ||
                                                code.startsWith("gpt-4o") ||
                                                code.startsWith("gpt-4.1") ||
                                                code.startsWith("gpt-3.5") ||
                                                code.startsWith("llama") ||
                                                code.startsWith("mistral") ||
                                                code.startsWith("gemma") ||
                                                code.startsWith("qwen2") ||
                                                code.startsWith("glm-4-") || code == "glm-4" ||
                                                code.startsWith("doubao-1-5") ||
                                                code.startsWith("doubao-lite") ||
                                                code.startsWith("doubao-pro") ||
                                                code.startsWith("gemini-") ||
                                        localHost

                                    if (isKnownNonThinking && !enableThinking) {
                                        return false
                                    }

                                    // Any model not matched above gets the thinking object in both
                                    // modes, so the caller still receives a hint.
                                    body.add("thinking", JsonObject().apply {
                                        addProperty("type", if (enableThinking) "enabled" else "disabled")
                                    })
                                    return true
                                }
                            }
                        }
                    }
                }
            }
            // Every branch except the always-thinking one returns directly, so this line only
            // returns the false set for those models.
            return always
        }

        fun applyNonThinkingHints(body: JsonObject, baseUrl: String, model: String): Boolean {
            return applyThinkingControl(body, baseUrl, model, ThinkingMode.DISABLED)
        }

        /**
         * Each fragment is matched as a plain substring of the whole string, not only of the host.
         */
        fun isLocalEndpoint(url: String): Boolean {
            val lower = url.lowercase(Locale.ROOT)
            return lower.contains("localhost")
                    || lower.contains("127.0.0.1")
                    || lower.contains("10.0.2.2")
                    || lower.contains("192.168.")
                    || lower.contains("10.")
        }

        /**
         * Strips tokens such as "<|im_end|>". A token containing '>' between the bars is not
         * matched.
         */
        private val SPECIAL_TOKEN_REGEX = """<\|[^>]*\|>""".toRegex()
        /**
         * Lazy and newline-spanning, so each <think>…</think> pair is removed separately. A
         * <think> with no closing tag stays in the text.
         */
        private val THINK_BLOCK_REGEX = """<think>[\s\S]*?</think>""".toRegex()

        private val unsupportedThinkingHintKeys = ConcurrentHashMap.newKeySet<String>()

        private val preferredThinkingSyntaxCache = ConcurrentHashMap<String, String>()

        fun cleanRawTranscript(raw: String): String {
            return SPECIAL_TOKEN_REGEX.replace(raw, "").trim()
        }

        /**
         * Think blocks go first, so special tokens inside them are dropped with them. The
         * <polished_text> wrapper is removed only when it sits at the very start or end after
         * trimming.
         */
        fun cleanModelOutput(raw: String): String {
            var content = raw.replace(THINK_BLOCK_REGEX, "").trim()
            content = SPECIAL_TOKEN_REGEX.replace(content, "").trim()
            content = content.removePrefix("<polished_text>")
                .removeSuffix("</polished_text>")
                .trim()
            return content
        }

        /**
         * A body not starting with "{" is treated as plain transcript text. A JSON body with no
         * "text" field yields "". Malformed JSON throws from Gson.
         */
        fun parseSttResponse(respBody: String): String {
            val raw = respBody.trim()
            if (!raw.startsWith("{")) {
                return cleanRawTranscript(raw)
            }
            val json = JsonParser.parseString(raw).asJsonObject
            return cleanRawTranscript(json.get("text")?.asString ?: "")
        }

        /**
         * The part is named "file" with type audio/wav. asRequestBody reads the file when the
         * request is written, so it must still exist then.
         */
        fun buildDeepSeekAsrMultipartBody(wavFile: File): MultipartBody {
            return MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    wavFile.name,
                    wavFile.asRequestBody("audio/wav".toMediaType())
                )
                .build()
        }

        /**
         * Only empty or missing choices raise IOException. Other shape errors surface as Gson
         * runtime exceptions.
         */
        @Throws(IOException::class)
        fun parseOpenAiChatResponse(respBody: String): String {
            val json = JsonParser.parseString(respBody).asJsonObject
            val choices = json.getAsJsonArray("choices")
            if (choices == null || choices.size() == 0) {
                throw IOException("模型返回结果为空 (choices 为空)")
            }
            val firstChoice = choices.get(0).asJsonObject
            val messageElem = firstChoice.getAsJsonObject("message")
            val contentElem = messageElem?.get("content")
            val content: String = when {
                contentElem == null || contentElem.isJsonNull -> ""
                contentElem.isJsonPrimitive -> contentElem.asString
                // Array content is joined without separators. Items lacking "text" add "", so
                // [{"text":"Hi"},{"text":" there"}] gives "Hi there".
                contentElem.isJsonArray -> {
                    val arr: JsonArray = contentElem.asJsonArray
                    arr.joinToString("") { item ->
                        val obj = item.asJsonObject
                        obj.get("text")?.asString ?: ""
                    }
                }
                else -> contentElem.toString()
            }
            return cleanModelOutput(content)
        }

        @Throws(IOException::class)
        fun parseGeminiResponse(respBody: String): String {
            val json = JsonParser.parseString(respBody).asJsonObject
            val candidates = json.getAsJsonArray("candidates")
            if (candidates == null || candidates.size() == 0) {
                throw IOException("Gemini 未返回候选文本 (candidates 为空)")
            }
            val firstCandidate = candidates.get(0).asJsonObject
            val content = firstCandidate.getAsJsonObject("content")
            val parts = content?.getAsJsonArray("parts")

            val result = StringBuilder()
            if (parts != null) {
                for (part in parts) {
                    val obj = part.asJsonObject
                    // A part is skipped only when "thought" is a JSON boolean true. A string
                    // "true" is kept.
                    val thoughtElem = obj.get("thought")
                    val isThought = thoughtElem != null
                            && thoughtElem.isJsonPrimitive
                            && thoughtElem.asJsonPrimitive.isBoolean
                            && thoughtElem.asBoolean
                    if (isThought) continue
                    result.append(obj.get("text")?.asString ?: "")
                }
            }
            return cleanModelOutput(result.toString())
        }

        /**
         * Prefers error.message, then a string error, then top-level message, else the raw body.
         * The result is capped at 180 characters.
         */
        fun extractErrorDetail(respBody: String): String {
            if (respBody.isBlank()) return "无响应内容"
            return try {
                val json = JsonParser.parseString(respBody).asJsonObject
                (when {
                    json.get("error") == null -> json.get("message")?.asString
                    json.get("error").isJsonObject -> json.get("error").asJsonObject.get("message")?.asString
                    json.get("error").isJsonPrimitive -> json.get("error").asString
                    else -> null
                } ?: respBody).take(180)
            } catch (e: Exception) {
                respBody.take(180)
            }
        }
    }

}
