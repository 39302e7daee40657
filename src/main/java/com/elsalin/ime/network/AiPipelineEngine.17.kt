package com.elsalin.ime.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elsalin.ime.data.DiscoveredModelItem
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.stats.TokenUsage
import java.io.BufferedReader
import java.io.IOException
import kotlin.math.max

class AiPipelineEngine {

    companion object {

        // Accepts a single JSON object, a JSON array of chunks, or a "data:" event stream.
        @Throws(IOException::class)
        internal fun readGeminiStreamOrBufferedJson(
            reader: BufferedReader?,
            onThinkingStarted: (() -> Unit)?,
            onStreamingTextUpdate: ((String) -> Unit)?,
            requestStartNano: Long
        ): StreamReadOutcome {
            if (reader == null) throw IOException("Gemini 未返回候选文本")
            // Skip leading blank lines before deciding the response format.
            var firstLine: String? = reader.readLine()
            while (firstLine != null && firstLine.isBlank()) {
                firstLine = reader.readLine()
            }
            val first = firstLine ?: throw IOException("Gemini 未返回候选文本")
            // This timestamp is taken after the first non-blank line arrives, so in the buffered
            // formats the time before the first byte counts as thinking time.
            val firstTokenAt = System.nanoTime()
            val trimmed = first.trimStart()
            if (trimmed.startsWith("{")) {
                val rest = reader.readText()
                val totalMs = ((System.nanoTime() - requestStartNano) / 1_000_000L).coerceAtLeast(1L)
                // The thinking time is clamped to [1, totalMs] so the generation time below is
                // never negative. For example, a first line at 800 ms and an end at 1200 ms give
                // 800 ms thinking and 400 ms generation.
                val thinkingMs = ((firstTokenAt - requestStartNano) / 1_000_000L).coerceIn(1L, totalMs)
                // readLine() already consumed the first line, so it is joined back onto the
                // remainder before parsing.
                val respBody = if (rest.isEmpty()) first else "$first\n$rest"
                val usage = extractGeminiTokenUsageFromBody(respBody)
                val cleaned = parseGeminiResponse(respBody)
                return StreamReadOutcome(
                    cleaned,
                    formatTokenUsageDiagnostics(usage),
                    usage,
                    thinkingMs,
                    (totalMs - thinkingMs).coerceAtLeast(0L)
                )
            }
            if (trimmed.startsWith("[")) {
                val rest = reader.readText()
                val totalMs = ((System.nanoTime() - requestStartNano) / 1_000_000L).coerceAtLeast(1L)
                val thinkingMs = ((firstTokenAt - requestStartNano) / 1_000_000L).coerceIn(1L, totalMs)
                val wholeBody = if (rest.isEmpty()) first else "$first\n$rest"
                // The whole body must be one JSON array, and a parse failure propagates out of
                // this method uncaught.
                val chunks = JsonParser.parseString(wholeBody).asJsonArray
                var usage: TokenUsage? = null
                val answerBuilder = StringBuilder()
                for (chunk in chunks) {
                    val chunkObj = chunk.asJsonObject
                    // A later chunk's usage replaces an earlier one, so the last chunk carrying
                    // usageMetadata wins.
                    extractGeminiTokenUsage(chunkObj.getAsJsonObject("usageMetadata"))?.let { usage = it }
                    val parts = chunkObj.getAsJsonArray("candidates")
                        ?.get(0)?.asJsonObject
                        ?.getAsJsonObject("content")
                        ?.getAsJsonArray("parts")
                    parts?.forEach { partElement ->
                        val partObj = partElement.asJsonObject
                        // Only a boolean true "thought" marks a part as reasoning. Such parts
                        // never reach the answer.
                        if (partObj.get("thought")?.let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean } == true) {
                            return@forEach
                        }
                        val text = partObj.get("text")?.asString.orEmpty()
                        answerBuilder.append(text)
                    }
                }
                val cleaned = cleanModelOutput(answerBuilder.toString())
                return StreamReadOutcome(
                    cleaned,
                    formatTokenUsageDiagnostics(usage),
                    usage,
                    thinkingMs,
                    (totalMs - thinkingMs).coerceAtLeast(0L)
                )
            }

            var thinkingStarted = false
            val generationBuilder = StringBuilder()
            var promptTokens = 0L
            var cachedTokens = 0L
            var thoughtTokens = 0L
            var candidateTokens = 0L
            var totalTokens = 0L
            var firstGenerationAt = 0L
            // The first line is already read, so the loop starts from it instead of reading again.
            var line: String? = first
            while (line != null) {
                val trimmedLine = line.trim()
                // Lines without a "data:" prefix, such as event names or blank separators, are
                // ignored.
                if (trimmedLine.startsWith("data:")) {
                    val payload = trimmedLine.removePrefix("data:").trim()
                    // Empty payloads and the "[DONE]" sentinel carry no JSON and are skipped.
                    if (payload.isNotEmpty() && payload != "[DONE]") {
                        // Malformed events are ignored.
                        runCatching {
                            val chunkObj = JsonParser.parseString(payload).asJsonObject
                            // Each count keeps the last value seen across events, and negative
                            // values are clamped to 0.
                            chunkObj.getAsJsonObject("usageMetadata")?.let { meta ->
                                meta.get("promptTokenCount")?.let {
                                    if (it.isJsonPrimitive) promptTokens = it.asLong.coerceAtLeast(0L)
                                }
                                meta.get("cachedContentTokenCount")?.let {
                                    if (it.isJsonPrimitive) cachedTokens = it.asLong.coerceAtLeast(0L)
                                }
                                meta.get("thoughtsTokenCount")?.let {
                                    if (it.isJsonPrimitive) thoughtTokens = it.asLong.coerceAtLeast(0L)
                                }
                                meta.get("candidatesTokenCount")?.let {
                                    if (it.isJsonPrimitive) candidateTokens = it.asLong.coerceAtLeast(0L)
                                }
                                meta.get("totalTokenCount")?.let {
                                    if (it.isJsonPrimitive) totalTokens = it.asLong.coerceAtLeast(0L)
                                }
                            }
                            // An empty candidates array is skipped so get(0) cannot throw.
                            val parts = chunkObj.getAsJsonArray("candidates")
                                ?.takeIf { it.size() > 0 }
                                ?.get(0)?.asJsonObject
                                ?.getAsJsonObject("content")
                                ?.getAsJsonArray("parts")
                            parts?.forEach { partElement ->
                                val partObj = partElement.asJsonObject
                                if (partObj.get("thought")?.let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean } == true) {
                                    // onThinkingStarted fires at most once per stream, however
                                    // many thought parts arrive.
                                    if (!thinkingStarted) {
                                        thinkingStarted = true
                                        onThinkingStarted?.invoke()
                                    }
                                    return@forEach
                                }
                                val text = partObj.get("text")?.let { textEl ->
                                    if (textEl.isJsonPrimitive) textEl.asString else ""
                                }.orEmpty()
                                if (text.isNotEmpty()) {
                                    generationBuilder.append(text)
                                    // Cleaning runs on the whole accumulated text each time. The
                                    // callback receives the full answer so far, not the new
                                    // fragment.
                                    val partial = cleanModelOutput(generationBuilder.toString())
                                    if (partial.isNotEmpty()) {
                                        // The first non-empty cleaned output ends the thinking
                                        // phase. If no text ever arrives, the first line's time is
                                        // used instead.
                                        if (firstGenerationAt == 0L) firstGenerationAt = System.nanoTime()
                                        onStreamingTextUpdate?.invoke(partial)
                                    }
                                }
                            }
                        }
                    }
                }
                line = reader.readLine()
            }
            val totalMs = ((System.nanoTime() - requestStartNano) / 1_000_000L).coerceAtLeast(1L)
            val thinkingMs = if (firstGenerationAt > 0L) {
                ((firstGenerationAt - requestStartNano) / 1_000_000L).coerceIn(1L, totalMs)
            } else {
                ((firstTokenAt - requestStartNano) / 1_000_000L).coerceIn(1L, totalMs)
            }
            // Usage is reported only if some count other than cached tokens is positive. Otherwise
            // it is null.
            val usage = if (promptTokens > 0L || thoughtTokens > 0L || candidateTokens > 0L || totalTokens > 0L) {
                // Cached tokens cannot exceed prompt tokens. For example, prompt 100 with cached
                // 150 gives 100.
                val safeCached = cachedTokens.coerceIn(0L, promptTokens)
                // The total is never below the sum of its parts. For example, prompt 100,
                // candidates 40, thoughts 20 and a reported total of 120 give 160.
                val safeTotal = max(totalTokens, promptTokens + candidateTokens + thoughtTokens)
                TokenUsage(
                    promptTokens,
                    safeCached,
                    candidateTokens,
                    thoughtTokens,
                    safeTotal,
                    false
                )
            } else null
            val cleaned = cleanModelOutput(generationBuilder.toString())
            return StreamReadOutcome(
                cleaned,
                formatTokenUsageDiagnostics(usage),
                usage,
                thinkingMs,
                (totalMs - thinkingMs).coerceAtLeast(0L)
            )
        }

        /**
         * This accepts a bare array of ids or objects, or an object holding "data" or "models".
         * "data" wins when both are present, and any other shape yields an empty list.
         */
        fun parseDiscoveredModelsResponse(respBody: String, slot: ModelCapabilitySlot): List<DiscoveredModelItem> {
            val root = JsonParser.parseString(respBody.trim())
            val raw = mutableListOf<Triple<String, String, String>>()
            when {
                root.isJsonArray -> root.asJsonArray.forEach { el ->
                    when {
                        el.isJsonPrimitive -> el.asString.trim().takeIf { it.isNotEmpty() }?.let { raw.add(Triple(it, "", "")) }
                        el.isJsonObject -> extractModelFromObject(el.asJsonObject)?.let { raw.add(it) }
                    }
                }
                root.isJsonObject -> {
                    val obj = root.asJsonObject
                    val data = obj.getAsJsonArray("data")
                    val models = obj.getAsJsonArray("models")
                    when {
                        data != null -> data.forEach { el ->
                            when {
                                el.isJsonObject -> extractModelFromObject(el.asJsonObject)?.let { raw.add(it) }
                                el.isJsonPrimitive -> el.asString.trim().takeIf { it.isNotEmpty() }?.let { raw.add(Triple(it, "", "")) }
                            }
                        }
                        models != null -> models.forEach { el ->
                            if (el.isJsonObject) {
                                extractGeminiOrOllamaModel(el.asJsonObject)?.let { raw.add(it) }
                            }
                        }
                    }
                }
            }
            // Duplicates are detected by trimmed id, and the first occurrence is kept.
            val seen = mutableSetOf<String>()
            return raw.mapNotNull { (modelId, displayName, ownedBy) ->
                val trimmed = modelId.trim()
                if (trimmed.isEmpty() || !seen.add(trimmed)) return@mapNotNull null
                classifyDiscoveredModel(trimmed, displayName, ownedBy, slot)
            }
                .sortedWith(
                compareByDescending<DiscoveredModelItem> { it.isRecommended }
                    .thenByDescending { item ->
                        when (slot) {
                            // For LLM and VISION, vision-capable models sort ahead of the others
                            // after the recommended ones. Ties fall back to a case-insensitive id
                            // order.
                            ModelCapabilitySlot.LLM -> item.isVision
                            ModelCapabilitySlot.ASR -> item.isAudio
                            ModelCapabilitySlot.TTS -> item.isTts
                            ModelCapabilitySlot.VISION -> item.isVision
                        }
                    }
                    .thenBy { it.id.lowercase() }
            )
        }

        // Returns (id, display name, owner) for an OpenAI-style model entry, or null without a usable id.
        private fun extractModelFromObject(obj: JsonObject): Triple<String, String, String>? {
            val id = when {
                // The id comes from "id", then "model", then "name". Only "name" has its "models/"
                // prefix removed.
                obj.get("id")?.isJsonPrimitive == true -> obj.get("id").asString.trim()
                obj.get("model")?.isJsonPrimitive == true -> obj.get("model").asString.trim()
                obj.get("name")?.isJsonPrimitive == true -> obj.get("name").asString.trim().removePrefix("models/")
                else -> null
            } ?: return null
            if (id.isEmpty()) return null
            // A "name" that only repeats the id falls back to "displayName".
            val display = obj.get("name")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                ?.takeIf { it != id && it != "models/$id" }
                ?: when {
                    obj.get("displayName")?.isJsonPrimitive == true -> obj.get("displayName").asString.trim()
                    else -> ""
                }
            // A missing or non-primitive owned_by becomes an empty string.
            val ownedBy = obj.get("owned_by")?.let {
                if (it.isJsonPrimitive) it.asString.trim() else null
            }.orEmpty()
            return Triple(id, display, ownedBy)
        }
    }
}
