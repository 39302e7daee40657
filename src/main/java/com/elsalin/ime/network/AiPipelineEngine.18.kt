package com.elsalin.ime.network

import com.google.gson.JsonObject
import com.elsalin.ime.data.DiscoveredModelItem
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.stats.TokenUsage

// Companion helpers that pick out and rank chat, speech and multimodal models, split long text into chunks,
// and carry a stream read result.
class AiPipelineEngine {
    companion object {
        /**
         * Higher ranks come first, and an id matching no rule for the slot gets 10. Branches are
         * tried top down and the first match wins, so a broad test must stay below the narrower
         * ones it overlaps.
         */
        fun modelPriorityRank(id: String, slot: ModelCapabilitySlot): Int {
            val mid = normalizeModelCode(id)
            return when (slot) {
                ModelCapabilitySlot.STT -> when {
                    mid.contains("paraformer-realtime") -> 102
                    mid.contains("sensevoice") -> 100
                    mid.contains("whisper-large-v3-turbo") -> 98
                    mid.contains("gpt-4o-mini-transcribe") -> 96
                    else -> 10
                }
                ModelCapabilitySlot.LLM -> when {
                    // The doubao-seed-2 tests must come before the looser doubao-seed flash test
                    // on the next lines.
                    mid.startsWith("doubao-seed-2") && mid.contains("lite") -> 104
                    mid.startsWith("doubao-seed-2") && mid.contains("turbo") -> 103
                    mid.startsWith("doubao-seed") && mid.contains("flash") -> 102
                    mid.startsWith("qwen-turbo") -> 101
                    mid == "deepseek-chat" -> 100
                    mid == "gemini-3.5-flash-lite" -> 98
                    mid == "gemini-2.5-flash" -> 96
                    mid == "gemini-3.6-flash" -> 94
                    mid == "gemini-3.8-flash" -> 93
                    mid == "gpt-4o-mini" -> 92
                    mid.startsWith("qwen3-8b") -> 91
                    else -> 10
                }
                ModelCapabilitySlot.JEV_COPILOT -> when {
                    mid == "gemini-3.8-flash" -> 106
                    mid.startsWith("gemini-3.1-pro") -> 105
                    mid.startsWith("doubao-seed-2") && mid.contains("pro") -> 104
                    mid == "deepseek-chat" -> 103
                    mid == "deepseek-reasoner" -> 102
                    mid == "gemini-2.5-pro" -> 101
                    mid.startsWith("qwen3-max") || mid.startsWith("qwen-max") -> 100
                    mid == "gpt-4o" -> 99
                    mid.startsWith("claude-") -> 98
                    mid == "gemini-2.5-flash" -> 95
                    mid == "gemini-3.5-flash-lite" -> 92
                    else -> 10
                }
                ModelCapabilitySlot.MULTIMODAL -> when {
                    mid == "gemini-3.5-flash-lite" -> 100
                    mid == "gemini-2.5-flash" -> 98
                    mid == "gemini-3.1-flash-lite" -> 96
                    mid == "gemini-3.6-flash" -> 92
                    mid == "gemini-3.8-flash" -> 90
                    mid == "gpt-4o-mini-audio-preview" -> 88
                    // This catch-all for other gemini ids must stay after the exact gemini matches
                    // above.
                    mid.startsWith("gemini-") -> 75
                    else -> 10
                }
            }
        }

        /** 阈值：短于此值的纯文本一次性发给 LLM；长的按段落/标点切块多次调用 */
        private const val POLISH_CHUNK_THRESHOLD_CHARS = 600

        fun splitLongTextForChunkedPolish(
            text: String,
            thresholdChars: Int = POLISH_CHUNK_THRESHOLD_CHARS
        ): List<String> {
            // Thresholds below 50 are raised to 50. Empty text gives no chunks, and text within
            // the threshold gives one chunk.
            val safeThreshold = thresholdChars.coerceAtLeast(50)
            if (text.isEmpty()) return emptyList()
            if (text.length <= safeThreshold) return listOf(text)

            val minChunkChars = (safeThreshold / 2).coerceAtLeast(1)
            val result = mutableListOf<String>()
            var remaining = text

            // Each pass cuts at least one char, because the boundary finder never returns 0, so
            // the loop always ends. Every chunk except the last is at most safeThreshold chars.
            // Example: with a threshold of 600 and 1500 chars, a newline at index 400 gives a
            // first chunk of 401 chars.
            while (remaining.length > safeThreshold) {
                val searchWindow = remaining.substring(0, safeThreshold)
                val cutAt = findBestChunkBoundary(
                    searchWindow = searchWindow,
                    minPreferredLen = minChunkChars,
                    maxLen = safeThreshold
                )
                result.add(remaining.substring(0, cutAt))
                remaining = remaining.substring(cutAt)
            }
            if (remaining.isNotEmpty()) result.add(remaining)
            return result
        }

        /** 优先级：段落/换行 > 句末标点（。！？.!?）> 子句标点（，、,;：:）> 窗口末尾 */
        private val PARAGRAPH_BREAK_CHARS = charArrayOf('\n')
        private val SENTENCE_END_PUNCTUATION = charArrayOf('。', '！', '？', '.', '!', '?')
        private val CLAUSE_PUNCTUATION = charArrayOf('，', '、', ',', ';', '；', ':', '：')

        private fun findBestChunkBoundary(
            searchWindow: String,
            minPreferredLen: Int,
            maxLen: Int
        ): Int {
            val paragraphIdx = searchWindow.lastIndexOfAny(PARAGRAPH_BREAK_CHARS)
            // The +1 keeps the break char at the end of the earlier chunk, so joining the chunks
            // in order rebuilds the text exactly.
            if (paragraphIdx >= minPreferredLen) return paragraphIdx + 1

            val sentenceEndIdx = searchWindow.lastIndexOfAny(SENTENCE_END_PUNCTUATION)
            if (sentenceEndIdx >= minPreferredLen) return sentenceEndIdx + 1

            val clauseIdx = searchWindow.lastIndexOfAny(CLAUSE_PUNCTUATION)
            if (clauseIdx >= minPreferredLen) return clauseIdx + 1

            // No break at or past the preferred minimum, so the latest break of any kind is used,
            // even if that leaves a short chunk. An index of -1 means not found, and a break at
            // index 0 is ignored.
            val anyBest = maxOf(paragraphIdx, sentenceEndIdx, clauseIdx)
            if (anyBest > 0) return anyBest + 1

            // A hard cut at the window end happens only when the window has no usable break char.
            return maxLen.coerceAtMost(searchWindow.length)
        }

        private fun extractGeminiOrOllamaModel(
            obj: JsonObject
        ): Triple<String, String, String>? {
            // Only a non-empty method list filters: it must name generateContent. A missing or
            // empty list lets the model through.
            val methods = obj.getAsJsonArray("supportedGenerationMethods")
            if (methods != null && methods.size() > 0) {
                val names = methods.mapNotNull { m ->
                    if (m.isJsonPrimitive) m.asString else null
                }
                if (!names.contains("generateContent")) return null
            }
            // Prefers "id" over "name". Returns null when neither is a string or the trimmed id is
            // empty, and drops a leading "models/".
            val id = (obj["id"]?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                ?: obj["name"]?.let { if (it.isJsonPrimitive) it.asString else null }
                    ?.trim()
                ?: return null)
                .removePrefix("models/")
                .trim()
            if (id.isEmpty()) return null
            val title = obj["displayName"]?.let { if (it.isJsonPrimitive) it.asString else null }?.trim().orEmpty()
            // The owner is "google" whenever the method array is present, even if it is empty.
            val owner = if (methods != null) "google" else ""
            return Triple(id, title, owner)
        }

        private fun classifyDiscoveredModel(
            id: String,
            displayName: String,
            ownedBy: String,
            slot: ModelCapabilitySlot
        ): DiscoveredModelItem {
            val low = id.lowercase()
            // These are plain substring tests on the lowercased id, so any id that merely contains
            // one of them is excluded from the LLM and multimodal recommendations.
            val noiseMultimodal = low.contains("embedding") ||
                low.contains("rerank") ||
                low.contains("moderation") ||
                low.contains("dall-e") ||
                low.contains("imagen") ||
                low.contains("veo") ||
                low.contains("flux") ||
                low.contains("stable-diffusion") ||
                low.contains("tts") ||
                low.contains("-image") ||
                low.contains("banana") ||
                low.contains("aqa")

            var isRec = false
            var advice = ""

            val isLLM = !noiseMultimodal
            val hasNativeAudio = !noiseMultimodal && !low.contains("live")
            val normalizedId = normalizeModelCode(id)

            when (slot) {
                ModelCapabilitySlot.STT -> {
                    // STT matches use the lowercased raw id, not the normalized one, and any id
                    // containing "tts" is never recommended.
                    val stt = (low.contains("whisper") || low.contains("sensevoice") || low.contains("transcribe") || low.contains("asr") ||
                        low.contains("paraformer") || low.contains("speech") || low.contains("fun-asr")) && !low.contains("tts")
                    isRec = stt
                    if (stt) advice = "🔊 语音转写"
                }
                ModelCapabilitySlot.LLM, ModelCapabilitySlot.JEV_COPILOT -> {
                    val hasAsrSuffix = low.contains("whisper") || low.contains("sensevoice") || low.endsWith("-asr")
                    isRec = isLLM && !hasAsrSuffix && !low.contains("live")
                    // The elite list only adds advice text; isRec is already decided above.
                    if (slot == ModelCapabilitySlot.JEV_COPILOT && isRec) {
                        val isElite = normalizedId.startsWith("gemini-3.8-flash") ||
                            normalizedId.startsWith("gemini-3.1-pro") ||
                            normalizedId.startsWith("gemini-2.5-pro") ||
                            normalizedId == "deepseek-chat" ||
                            normalizedId == "deepseek-reasoner" ||
                            (normalizedId.startsWith("doubao-seed-2") && normalizedId.contains("pro")) ||
                            normalizedId.startsWith("qwen3-max") ||
                            normalizedId.startsWith("qwen-max") ||
                            normalizedId.startsWith("gpt-4o") ||
                            normalizedId.startsWith("claude-")
                        if (isElite) {
                            advice = "🧠 军师推荐"
                        }
                    }
                }
                ModelCapabilitySlot.MULTIMODAL -> {
                    // The "live" exclusion comes from hasNativeAudio. These prefixes are a
                    // separate list from the multimodal ranks in modelPriorityRank.
                    isRec = hasNativeAudio && (
                        normalizedId.startsWith("gemini-3.5-flash-lite") ||
                            normalizedId.startsWith("gemini-3.1-flash-lite") ||
                            normalizedId.startsWith("gemini-2.5-flash") ||
                            normalizedId.startsWith("gemini-3.8-flash") ||
                            normalizedId.startsWith("gemini-3.6-flash") ||
                            normalizedId.startsWith("gemini-2.5-pro") ||
                            normalizedId.startsWith("gemini-3.1-pro") ||
                            normalizedId.startsWith("gemini-2.0-flash") ||
                            normalizedId.startsWith("gemini-4") ||
                            (low.contains("gpt-4o") && low.contains("audio")) ||
                            (low.contains("qwen") && low.contains("omni")) ||
                            low.contains("voxtral")
                        )
                    if (isRec) advice = "🎙 原生音频"
                }
            }

            return DiscoveredModelItem(
                id = id,
                displayName = displayName,
                ownedByHint = ownedBy,
                isRecommended = isRec,
                techAdvice = advice
            )
        }

        /**
         * The two timing fields stay 0 unless the caller sets them.
         */
        data class StreamReadOutcome(
            val text: String,
            val usageDiagnostic: String?,
            val tokenUsage: TokenUsage?,
            val ttftMs: Long = 0L,
            val genMs: Long = 0L
        )
    }

}
