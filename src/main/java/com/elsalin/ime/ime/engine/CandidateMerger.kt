/*
 * Builds the candidate list shown for a typed code by combining user snippets, date and time
 * commands, engine candidates or built-in semicolon symbols, and snippet completions. Snippets
 * must first pass through normalizeSnippets, because the lookups compare their flypyCode with the
 * raw code by plain equality or prefix. mergeCandidates is the entry point, and it calls the
 * exact, prefix and dynamic helpers in a fixed order.
 */
package com.elsalin.ime.ime.engine

import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.data.SnippetMatcher
import com.elsalin.ime.ime.flypy.FlypyCandidate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object CandidateMerger {

    /**
     * Keys are whole raw codes beginning with ";", and values are the symbols offered for that
     * code. mergeCandidates reads this map only when the engine returned nothing and
     * includeBuiltInQuickSymbols is true.
     */
    val DEFAULT_SEMICOLON_QUICK_SYMBOLS: Map<String, List<String>> = mapOf(
        ";" to listOf("；", "："),
        ";q" to listOf("：“"),
        ";w" to listOf("？"),
        ";e" to listOf("（"),
        ";r" to listOf("）"),
        ";t" to listOf("～"),
        ";y" to listOf("·"),
        ";u" to listOf("『"),
        ";i" to listOf("』"),
        ";o" to listOf("〖"),
        ";p" to listOf("〗"),
        ";a" to listOf("！"),
        ";s" to listOf("……"),
        ";d" to listOf("、"),
        ";g" to listOf("“"),
        ";h" to listOf("”"),
        ";j" to listOf("‘"),
        ";k" to listOf("’"),
        ";l" to listOf("—"),
        ";z" to listOf("【"),
        ";x" to listOf("】"),
        ";c" to listOf("《"),
        ";v" to listOf("》"),
        ";b" to listOf("％"),
        ";n" to listOf("￥"),
        ";m" to listOf("—")
    )

    /**
     * Drops disabled snippets, snippets with blank content and snippets whose normalized code is
     * empty. It returns copies carrying the normalized code.
     */
    fun normalizeSnippets(snippets: List<SnippetEntry>): List<SnippetEntry> = snippets.mapNotNull { s ->
        if (!s.enabled || s.content.isBlank()) return@mapNotNull null
        val normalized = SnippetMatcher.normalizeFlypyCode(s.flypyCode)
        if (normalized.isEmpty()) return@mapNotNull null
        s.copy(flypyCode = normalized)
    }

    /**
     * Only a code strictly longer than the prefix counts. For example, prefix "ab" matches code
     * "abc" but not "ab" itself.
     */
    fun hasCustomSnippetContinuation(prefix: String, normalizedSnippets: List<SnippetEntry>): Boolean {
        if (prefix.isEmpty() || normalizedSnippets.isEmpty()) return false
        return normalizedSnippets.any { s ->
            s.flypyCode.length > prefix.length && s.flypyCode.startsWith(prefix)
        }
    }

    fun exactSnippetsForCode(code: String, normalizedSnippets: List<SnippetEntry>): List<FlypyCandidate> {
        if (code.isEmpty()) return emptyList()
        return normalizedSnippets
            .filter { it.flypyCode == code }
            .map { s ->
                val short = s.title.trim().take(6)
                // The label is the trimmed title cut to its first 6 characters behind "⚡". A blank
                // title falls back to a fixed label.
                val label = if (short.isNotEmpty()) "⚡$short" else "⚡短语"
                FlypyCandidate(s.content, label)
            }
    }

    fun prefixSnippetsForCode(code: String, normalizedSnippets: List<SnippetEntry>): List<FlypyCandidate> {
        // A bare "/" lists every snippet whose code starts with "/", labelled with its code and
        // short title.
        if (code == "/") {
            return normalizedSnippets
                .filter { it.flypyCode.startsWith("/") }
                .map { s ->
                    val short = s.title.trim().take(6)
                    val label = if (short.isNotEmpty()) "${s.flypyCode} $short" else s.flypyCode
                    FlypyCandidate(s.content, label)
                }
        }
        // Completions are offered only for codes of at least 2 characters starting with "/" or
        // ";". Filtering on strictly longer codes keeps an exact match out of this list, since
        // exactSnippetsForCode already returns it.
        if ((!code.startsWith("/") && !code.startsWith(";")) || code.length < 2) return emptyList()
        return normalizedSnippets
            .filter { it.flypyCode.length > code.length && it.flypyCode.startsWith(code) }
            .map { s ->
                val label = s.flypyCode
                FlypyCandidate(s.content, label)
            }
    }

    fun dynamicCommandCandidates(
        code: String,
        nowMillis: Long = System.currentTimeMillis()
    ): List<FlypyCandidate> = when (code) {
        "orq" -> {
            val now = Date(nowMillis)
            val dateCn = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(now)
            val dateIso = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
            // The week label comes from DAY_OF_WEEK, and the else branch covers Sunday.
            val cal = Calendar.getInstance().apply { timeInMillis = nowMillis }
            val weekLabel = when (cal.get(Calendar.DAY_OF_WEEK)) {
                Calendar.MONDAY -> "星期一"
                Calendar.TUESDAY -> "星期二"
                Calendar.WEDNESDAY -> "星期三"
                Calendar.THURSDAY -> "星期四"
                Calendar.FRIDAY -> "星期五"
                Calendar.SATURDAY -> "星期六"
                else -> "星期日"
            }
            listOf(
                FlypyCandidate(dateCn),
                FlypyCandidate(dateIso),
                FlypyCandidate(weekLabel)
            )
        }
        "ouj" -> {
            val now = Date(nowMillis)
            // "HH" gives 24-hour time, so 3:05 pm becomes "15:05" and "15:05:00".
            val hm = SimpleDateFormat("HH:mm", Locale.US).format(now)
            val hms = SimpleDateFormat("HH:mm:ss", Locale.US).format(now)
            listOf(
                FlypyCandidate(hm),
                FlypyCandidate(hms)
            )
        }
        else -> emptyList()
    }

    fun mergeCandidates(
        rawCode: String,
        engineCandidates: List<FlypyCandidate>,
        normalizedSnippets: List<SnippetEntry>,
        lastCommittedText: String = "",
        nowMillis: Long = System.currentTimeMillis(),
        includeBuiltInQuickSymbols: Boolean = false
    ): List<FlypyCandidate> {
        // An empty code returns the engine candidates unchanged, with no snippet lookup.
        if (rawCode.isEmpty()) return engineCandidates

        val exact = exactSnippetsForCode(rawCode, normalizedSnippets)
        val prefix = prefixSnippetsForCode(rawCode, normalizedSnippets)

        // ";f" offers the last committed text between exact and prefix snippets, and skips date,
        // engine and symbol candidates.
        if (rawCode == ";f") {
            val last = if (lastCommittedText.isNotEmpty()) listOf(FlypyCandidate(lastCommittedText)) else emptyList()
            return exact + last + prefix
        }

        val date = dynamicCommandCandidates(rawCode, nowMillis)
        // Engine candidates win whenever they exist. For example, ";w" with no engine candidates
        // and the flag set yields "？", while a key missing from the map yields nothing.
        val symbolDefaults = if (engineCandidates.isNotEmpty()) {
            engineCandidates
        } else if (includeBuiltInQuickSymbols && rawCode.startsWith(";")) {
            DEFAULT_SEMICOLON_QUICK_SYMBOLS[rawCode]?.map { FlypyCandidate(it) } ?: emptyList()
        } else {
            engineCandidates
        }
        // For "orq" with one snippet coded "orq", the list is that snippet, then the Chinese date,
        // ISO date and weekday, then the engine candidates.
        return exact + date + symbolDefaults + prefix
    }
}
