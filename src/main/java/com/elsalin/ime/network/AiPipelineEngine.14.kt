package com.elsalin.ime.network

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elsalin.ime.data.ThinkingMode
import com.elsalin.ime.data.stats.TokenUsage
import java.util.Locale

// This file shows part 14 of 19 of the AiPipelineEngine class: the companion object's
// helpers that detect vision rejections, pick a fallback thinking syntax, describe injected
// parameters, and parse and format token usage from provider responses.
// Members used here but declared in other parts:
//   fun normalizeModelCode(model: String): String
class AiPipelineEngine {

    companion object {
        /**
         * Detects an error body saying the endpoint rejected image / multimodal content,
         * checking English phrases case-insensitively and Chinese phrases as given.
         */
        fun isVisionPayloadRejectionHttp400(respBody: String): Boolean {
            val lower = respBody.lowercase(Locale.ROOT)
            // Lowercasing with Locale.ROOT keeps the English matches independent of the device
            // locale. These are plain substring checks, so any body mentioning "vision" anywhere
            // counts.
            if (lower.contains("image_url") ||
                lower.contains("multimodal") ||
                lower.contains("vision") ||
                lower.contains("content must be a string") ||
                lower.contains("expected a string") ||
                lower.contains("invalid type: sequence") ||
                lower.contains("unsupported content type") ||
                lower.contains("does not support image") ||
                lower.contains("not support image") ||
                lower.contains("image input")
            ) {
                return true
            }
            // The Chinese phrases are matched on the original body, since lowercasing does not
            // affect them. The last clause also catches the two words appearing apart.
            return respBody.contains("不支持图片") ||
                respBody.contains("不支持图像") ||
                respBody.contains("不支持多模态") ||
                respBody.contains("不支持视觉") ||
                (respBody.contains("多模态") && respBody.contains("不支持"))
        }

        /**
         * For Volcengine / Doubao endpoints, returns the other thinking syntax to retry with,
         * or null when no alternate applies.
         */
        internal fun alternateThinkingSyntaxForFallback(
            sentBody: JsonObject,
            baseUrl: String,
            model: String,
            thinkingMode: ThinkingMode,
        ): String? {
            // AUTO mode never gets an alternate syntax.
            if (thinkingMode == ThinkingMode.AUTO) return null
            val url = baseUrl.trim().lowercase(Locale.ROOT)
            val code = normalizeModelCode(model)
            val isVolcengine = url.contains("volces.com") ||
                code.startsWith("doubao") ||
                code.startsWith("ep-")
            // Returns the syntax opposite to the one just sent. If the body has both keys,
            // "thinking" is checked first, so "reasoning_effort" is returned.
            if (sentBody.has("thinking") && isVolcengine) return "reasoning_effort"
            if (sentBody.has("reasoning_effort") && isVolcengine) return "thinking_obj"
            return null
        }

        internal fun describeInjectedParams(body: JsonObject): String {
            val parts = ArrayList<String>()
            body.get("reasoning_effort")?.takeIf { it.isJsonPrimitive }?.asString?.let {
                parts.add("reasoning_effort=$it")
            }
            body.getAsJsonObject("thinking")?.get("type")?.takeIf { it.isJsonPrimitive }?.asString?.let {
                parts.add("thinking.type=$it")
            }
            body.get("enable_thinking")?.takeIf { it.isJsonPrimitive }?.let {
                parts.add("enable_thinking=${it.asBoolean}")
            }
            body.get("temperature")?.takeIf { it.isJsonPrimitive }?.let {
                parts.add("temp=${it.asFloat}")
            }
            // "bare" means none of the four inspected parameters are present in the body.
            if (parts.isEmpty()) return "bare"
            return parts.joinToString(", ")
        }

        /**
         * Null entries and entries without usage are skipped. The rest are combined with +, and
         * the result is null when nothing remains.
         */
        internal fun sumTokenUsages(usages: List<TokenUsage?>): TokenUsage? {
            var out: TokenUsage? = null
            for (u in usages) {
                if (u == null || !u.hasUsage) continue
                out = if (out == null) u else out + u
            }
            return out
        }

        /**
         * Non-object parts and non-primitive "text" values are skipped. The texts are joined with
         * no separator.
         */
        internal fun extractTextFromGeminiParts(parts: JsonArray): String {
            val sb = StringBuilder()
            for (p in parts) {
                if (p.isJsonObject) {
                    val t = p.asJsonObject.get("text")
                    if (t != null && t.isJsonPrimitive) {
                        t.asString?.let { sb.append(it) }
                    }
                }
            }
            return sb.toString()
        }

        internal fun extractOpenAiTokenUsage(usage: JsonObject?): TokenUsage? {
            if (usage == null) return null
            val prompt = usage.get("prompt_tokens")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            val promptDetails = usage.getAsJsonObject("prompt_tokens_details")
            // Prefers the nested cached_tokens and falls back to prompt_cache_hit_tokens. The
            // result is clamped to 0..prompt, so a zero prompt always yields zero cached tokens.
            val cached = (promptDetails?.get("cached_tokens")?.takeIf { it.isJsonPrimitive }?.asLong
                ?: usage.get("prompt_cache_hit_tokens")?.takeIf { it.isJsonPrimitive }?.asLong
                ?: 0L).coerceIn(0L, prompt)
            
            val rawCompletion = usage.get("completion_tokens")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            val completionDetails = usage.getAsJsonObject("completion_tokens_details")
            val reasoning = completionDetails?.get("reasoning_tokens")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            val total = usage.get("total_tokens")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            // A usage object whose counts are all zero or absent is reported as no usage, not as
            // an empty TokenUsage.
            if (prompt == 0L && rawCompletion == 0L && reasoning == 0L && total == 0L) return null
            
            // completion_tokens may include the reasoning tokens; visible output excludes them.
            var visibleCompletion = rawCompletion
            if (reasoning > 0L) {
                // Only subtract if the reasoning wasn't already explicitly separated from completion_tokens
                // (then rawCompletion is already visible-only).
                if (total <= 0L || total < prompt + rawCompletion + reasoning) {
                    // When reasoning exceeds completion, the two cannot overlap, so completion is
                    // kept unchanged.
                    if (rawCompletion >= reasoning) {
                        visibleCompletion = (rawCompletion - reasoning).coerceAtLeast(0L)
                    }
                }
            }
            // The reported total is never below the sum of its parts. In the first example above
            // it stays 150, since 100 + 20 + 30 = 150.
            val normalizedTotal = if (total > 0L) {
                maxOf(total, prompt + visibleCompletion + reasoning)
            } else {
                prompt + visibleCompletion + reasoning
            }
            return TokenUsage(
                promptTokens = prompt,
                cachedTokens = cached,
                outputTokens = visibleCompletion,
                reasoningTokens = reasoning,
                totalTokens = normalizedTotal,
                isEstimated = false,
            )
        }

        internal fun extractOpenAiTokenUsageFromBody(respBody: String): TokenUsage? {
            return try {
                // Any parse failure, or a root that is not an object, yields null instead of
                // throwing.
                val root = JsonParser.parseString(respBody.trim())
                if (!root.isJsonObject) return null
                extractOpenAiTokenUsage(root.asJsonObject.getAsJsonObject("usage"))
            } catch (_: Throwable) {
                null
            }
        }

        internal fun extractGeminiTokenUsage(usageMetadata: JsonObject?): TokenUsage? {
            if (usageMetadata == null) return null
            val prompt = usageMetadata.get("promptTokenCount")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            // Clamped to 0..prompt, like the OpenAI cached count.
            val cached = (usageMetadata.get("cachedContentTokenCount")
                ?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L).coerceIn(0L, prompt)
                
            val rawCompletion = usageMetadata.get("candidatesTokenCount")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            val reasoning = usageMetadata.get("thoughtsTokenCount")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            val total = usageMetadata.get("totalTokenCount")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            if (prompt == 0L && rawCompletion == 0L && reasoning == 0L && total == 0L) return null
            
            // Gemini separates candidatesTokenCount and thoughtsTokenCount, so rawCompletion is visible-only.
            val visibleCompletion = rawCompletion
            // Same normalization as the OpenAI path, so the total is never below prompt + output +
            // reasoning.
            val normalizedTotal = if (total > 0L) {
                maxOf(total, prompt + visibleCompletion + reasoning)
            } else {
                prompt + visibleCompletion + reasoning
            }
            return TokenUsage(
                promptTokens = prompt,
                cachedTokens = cached,
                outputTokens = visibleCompletion,
                reasoningTokens = reasoning,
                totalTokens = normalizedTotal,
                isEstimated = false,
            )
        }

        internal fun extractGeminiTokenUsageFromBody(respBody: String): TokenUsage? {
            return try {
                val root = JsonParser.parseString(respBody.trim())
                when {
                    // A single object is read directly; an array is treated as streamed chunks.
                    root.isJsonObject -> extractGeminiTokenUsage(root.asJsonObject.getAsJsonObject("usageMetadata"))
                    root.isJsonArray -> {
                        // Streamed chunks: the last chunk carrying usage wins.
                        var merged: TokenUsage? = null
                        for (el in root.asJsonArray) {
                            if (!el.isJsonObject) continue
                            val u = extractGeminiTokenUsage(el.asJsonObject.getAsJsonObject("usageMetadata"))
                            if (u != null) merged = u
                        }
                        merged
                    }
                    else -> null
                }
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * One-line token usage diagnostics; null when there is no usage.
         */
        internal fun formatTokenUsageDiagnostics(usage: TokenUsage?, reasoningTextLen: Int = 0): String? {
            // Entries without usage produce no line at all, so callers can skip logging.
            if (usage == null || !usage.hasUsage) return null
            val sb = StringBuilder()
            sb.append("Tokens: in=${usage.safePromptTokens}")

            if (usage.safeCachedTokens > 0L) {
                sb.append(" (cache=${usage.safeCachedTokens})")
            }
            sb.append(" | out=${usage.visibleOutputTokens}")
            if (usage.safeReasoningTokens > 0L) {
                sb.append(" | reasoning=${usage.safeReasoningTokens}")
            }
            if (usage.isEstimated) {
                sb.append(" (est)")
            }
            if (reasoningTextLen > 0) {
                sb.append(" (reasoning_chars=$reasoningTextLen)")
            }
            return sb.toString()
        }

        internal fun extractUsageDiagnostics(respBody: String): String? {
            return try {
                // A non-object root makes asJsonObject throw, and the catch below turns that into
                // null.
                val json = JsonParser.parseString(respBody.trim()).asJsonObject
                val usage = json.getAsJsonObject("usage")
                
                // Length of the reasoning text returned in the first choice's message.
                val choices = json.getAsJsonArray("choices")
                // Only the first choice is inspected; an empty or missing choices array gives a
                // length of 0.
                val msg = choices?.takeIf { it.size() > 0 }?.get(0)?.asJsonObject?.getAsJsonObject("message")
                val reasoningText = msg?.get("reasoning_content")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                val reasoningLen = reasoningText.length

                // Reasoning text alone is enough to produce a line, with all token counts printed
                // as 0.
                if (usage == null && reasoningLen == 0) return null

                // Raw values are printed as sent, without the clamping or reasoning subtraction
                // done in extractOpenAiTokenUsage. The cache figure is always shown, even when 0.
                val prompt = usage?.get("prompt_tokens")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                val promptDetails = usage?.getAsJsonObject("prompt_tokens_details")
                val cached = (promptDetails?.get("cached_tokens")?.takeIf { it.isJsonPrimitive }?.asInt 
                              ?: usage?.get("prompt_cache_hit_tokens")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0)
                val completion = usage?.get("completion_tokens")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                val completionDetails = usage?.getAsJsonObject("completion_tokens_details")
                val cloudReasoning = completionDetails?.get("reasoning_tokens")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0

                val sb = StringBuilder()
                sb.append("Tokens: in=$prompt (cache=$cached) | out=$completion | reasoning_tokens=$cloudReasoning")
                if (reasoningLen > 0) {
                    sb.append(" (reasoning_chars=$reasoningLen)")
                }
                sb.toString()
            } catch (e: Exception) {
                null
            }
        }
    }
}
