/*
 * Corrects speech transcripts against a user dictionary, picks dictionary hints for a local model
 * prompt, strips SenseVoice tags and flags polished text that strays from the raw transcript.
 * Dictionary entries count only when enabled, and their wrong variants are one string split by
 * VARIANT_SPLIT_REGEX. applyWrongVariantsCorrection replaces listed variants first and then always
 * runs the fuzzy ASCII pass on the result. The object holds no mutable state; every method is a
 * pure function over its inputs and the shared precompiled regexes.
 */
package com.elsalin.ime.data

import java.util.Locale

object LocalDictionaryPostProcessor {

    fun applyWrongVariantsCorrection(text: String, dictionary: List<DictionaryEntry>): String {
        if (text.isBlank() || dictionary.isEmpty()) return text
        // Keyed by lowercased variant; the first entry to claim a key wins, so "Kotlen" and
        // "kotlen" across entries map to whichever term came first.
        val replacements = LinkedHashMap<String, Pair<String, String>>()
        for (entry in dictionary) {
            if (!entry.enabled) continue
            val term = entry.term.trim()
            if (term.isEmpty() || entry.wrongVariants.isBlank()) continue
            for (variant in entry.wrongVariants.split(VARIANT_SPLIT_REGEX)) {
                val wrong = variant.trim()
                // A variant equal to the term ignoring case is skipped, since matching it would
                // only rewrite the term's own casing.
                if (wrong.isEmpty() || wrong.equals(term, ignoreCase = true)) continue
                val key = wrong.lowercase(Locale.ROOT)
                if (!replacements.containsKey(key)) {
                    replacements[key] = wrong to term
                }
            }
        }
        // The fuzzy pass still runs when no entry has usable variants.
        if (replacements.isEmpty()) return applyFuzzyLatinDictionaryCorrection(text, dictionary)
        // Longest variants first so the alternation prefers the longest match
        val sorted = replacements.values.sortedByDescending { it.first.length }
        // Variants are escaped so punctuation in them matches literally; the pattern has no word
        // boundaries, so a variant also matches inside a longer word.
        val pattern = sorted.joinToString("|") { Regex.escape(it.first) }
        val map = LinkedHashMap<String, String>()
        for ((wrong, right) in sorted) map[wrong.lowercase(Locale.ROOT)] = right
        // The match is looked up by its lowercase form; if that key is absent the matched text is
        // kept unchanged.
        val replaced = Regex(pattern, RegexOption.IGNORE_CASE).replace(text) { match ->
            map[match.value.lowercase(Locale.ROOT)] ?: match.value
        }
        return applyFuzzyLatinDictionaryCorrection(replaced, dictionary)
    }

    /**
     * Snaps ASCII tokens of five or more characters to a close dictionary term, keeping the token
     * when no candidate is near enough or two candidates are equally near.
     */
    fun applyFuzzyLatinDictionaryCorrection(text: String, dictionary: List<DictionaryEntry>): String {
        if (text.isBlank() || dictionary.isEmpty()) return text
        val latinTerms = dictionary.asSequence()
            .filter { it.enabled }
            .map { it.term.trim() }
            .filter { it.length >= 5 && !it.contains(' ') && it.all { ch -> ch.code < 128 } }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .toList()
        if (latinTerms.isEmpty()) return text
        return LATIN_TOKEN_REGEX.replace(text) { match ->
            val token = match.value
            // LATIN_TOKEN_REGEX already yields four or more characters; four-character tokens are
            // left untouched here.
            if (token.length < 5) return@replace token
            val lower = token.lowercase(Locale.ROOT)
            // An exact case-insensitive hit returns the dictionary's spelling, fixing only the
            // casing.
            latinTerms.firstOrNull { it.equals(token, ignoreCase = true) }?.let { return@replace it }
            var best: String? = null
            var bestScore = 0.0
            var secondScore = 0.0
            for (candidate in latinTerms) {
                val candidateLower = candidate.lowercase(Locale.ROOT)
                val distance = levenshteinDistance(lower, candidateLower)
                val maxLenLocal = maxOf(lower.length, candidate.length)
                val similarity = 1.0 - distance.toDouble() / maxLenLocal
                // Example: "kotlinn" against "kotlin" has distance 1 and similarity 1 - 1/7 ≈
                // 0.857, so it qualifies; two edits on a five-letter term give 0.6 and fail.
                if (distance <= 2 && similarity >= 0.7) {
                    // A candidate tying the best score lands in secondScore, making the margin
                    // zero so no replacement happens.
                    if (similarity > bestScore) {
                        secondScore = bestScore
                        bestScore = similarity
                        best = candidate
                    } else if (similarity > secondScore) {
                        secondScore = similarity
                    }
                }
            }
            // Only replace when the best candidate clearly beats the runner-up
            if (best == null || bestScore - secondScore < 0.05) token else best
        }
    }

    /**
     * Scores each enabled entry against the text and returns up to maxItems formatted lines, best
     * first, for entries scoring at least 0.6.
     */
    fun selectRelevantDictionaryLinesForLocalSlm(
        text: String,
        dictionary: List<DictionaryEntry>,
        maxItems: Int = 3,
    ): List<String> {
        data class ScoredEntry(val formatted: String, val score: Double)

        if (text.isBlank() || dictionary.isEmpty() || maxItems <= 0) return emptyList()
        val lowerText = text.lowercase(Locale.ROOT)
        val latinTokens = LATIN_TOKEN_REGEX.findAll(text).map { it.value.lowercase(Locale.ROOT) }.toList()
        // All characters at or above U+4E00 are joined into one string, dropping whatever lay
        // between them, so a bigram can span a gap in the text.
        val chineseChunks = text.filter { it.code >= 0x4E00 }.let { chars ->
            if (chars.length < 2) emptyList() else listOf(chars)
        }

        val scored = ArrayList<ScoredEntry>()
        for (entry in dictionary) {
            if (!entry.enabled) continue
            val term = entry.term.trim()
            if (term.isEmpty()) continue
            val termLower = term.lowercase(Locale.ROOT)
            val variants = entry.wrongVariants.split(VARIANT_SPLIT_REGEX)
                .map { it.trim() }
                .filter { it.isNotEmpty() }

            var score = 0.0
            // A substring hit on the term scores 1.0 and on any variant 0.95; these beat every
            // fuzzy score below.
            if (lowerText.contains(termLower)) score = maxOf(score, 1.0)
            for (variant in variants) {
                if (lowerText.contains(variant.lowercase(Locale.ROOT))) score = maxOf(score, 0.95)
            }

            // Fuzzy token matching only runs when neither the term nor any variant appears
            // verbatim.
            if (score < 0.9 && latinTokens.isNotEmpty()) {
                val termTokens = termLower.split(Regex("\\s+")).filter { it.length >= 4 && it.all { ch -> ch.code < 128 } }
                for (token in latinTokens) {
                    if (token.length < 4) continue
                    for (termToken in termTokens) {
                        val dist = levenshteinDistance(token, termToken)
                        val maxLenLocal = maxOf(token.length, termToken.length)
                        val similarity = 1.0 - dist.toDouble() / maxLenLocal
                        // Example: "kotln" against "kotlin" has distance 1 and similarity 1 - 1/6
                        // ≈ 0.83, which becomes the score.
                        if (dist <= 2 && similarity >= 0.6) {
                            score = maxOf(score, similarity)
                        }
                    }
                }
            }

            // Fall back to matching any two-character CJK bigram of the term
            if (score < 0.6 && chineseChunks.isNotEmpty()) {
                val compactTerm = term.filter { it.code >= 0x4E00 }
                if (compactTerm.length >= 2) {
                    val hasPrefix = chineseChunks.any { chunk ->
                        var found = false
                        // A term of n CJK characters yields n - 1 bigrams, e.g. three characters
                        // give two.
                        val max = compactTerm.length - 1
                        for (i in 0 until max) {
                            val segment = compactTerm.substring(i, i + 2)
                            if (chunk.contains(segment)) {
                                found = true
                                break
                            }
                        }
                        found
                    }
                    if (hasPrefix) {
                        score = maxOf(score, 0.65)
                    }
                }
            }

            // Entries below 0.6 are dropped, so a bigram hit alone (0.65) is enough to include an
            // entry.
            if (score < 0.6) continue
            val line = if (variants.isEmpty()) {
                term
            } else {
                "$term (常被误识别为：${variants.joinToString(", ")})"
            }
            scored += ScoredEntry(line, score)
        }

        // The sort is stable, so equal scores keep dictionary order, and distinctBy after sorting
        // keeps the highest-scoring copy of a repeated line.
        return scored
            .sortedByDescending { it.score }
            .distinctBy { it.formatted }
            .take(maxItems)
            .map { it.formatted }
    }

    /**
     * Removes every "<|...|>" tag and collapses runs of spaces or tabs; newlines are kept.
     */
    fun cleanSenseVoiceOutput(raw: String): String {
        if (raw.isBlank()) return ""
        val unwrapped = raw.replace(SENSE_VOICE_TAG_REGEX, "")
        return unwrapped.replace(MULTI_SPACE_REGEX, " ").trim()
    }

    /**
     * Compares only letters and digits, ignoring punctuation, symbols, whitespace and case, and
     * returns true when the polished text looks unrelated to what was said.
     */
    fun isLikelyHallucinatedDictation(rawTranscript: String, polishedText: String): Boolean {
        val raw = rawTranscript.replace(NON_CONTENT_CHAR_REGEX, "").lowercase(Locale.ROOT)
        val polished = polishedText.replace(NON_CONTENT_CHAR_REGEX, "").lowercase(Locale.ROOT)
        // Raw text under four content characters is too short to judge, so it is never flagged.
        if (raw.length < 4 || polished.isEmpty()) return false

        // Example: a 10-character raw transcript flags any polished text longer than 28
        // characters.
        if (polished.length > raw.length * 2 + 8) return true

        val rawCoverage = charOverlapRatio(raw, polished)
        // The second half of the raw text is checked separately so that keeping only its opening
        // does not count as coverage.
        val tailCoverage = raw.substring(raw.length / 2).let { tail ->
            if (tail.length < 2) rawCoverage else charOverlapRatio(tail, polished)
        }
        // Both the whole and the tail must be poorly covered; a good match on either one clears
        // the text.
        if (rawCoverage < 0.30 && tailCoverage < 0.35) return true

        return false
    }

    /**
     * Counts source characters found in target with multiplicity, so "aab" against "ab" gives 2/3.
     */
    private fun charOverlapRatio(source: String, target: String): Double {
        if (source.isEmpty() || target.isEmpty()) return 0.0
        val counts = HashMap<Char, Int>()
        for (ch in target) counts[ch] = (counts[ch] ?: 0) + 1
        var matched = 0
        for (ch in source) {
            val count = counts[ch] ?: 0
            if (count > 0) {
                matched++
                counts[ch] = count - 1
            }
        }
        return matched.toDouble() / source.length
    }

    /**
     * Classic edit distance using two rolling rows instead of a full matrix.
     */
    private fun levenshteinDistance(a: String, b: String): Int {
        if (a == b) return 0
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length
        var prev = IntArray(b.length + 1) { it }
        var curr = IntArray(b.length + 1)
        for (i in 1..a.length) {
            curr[0] = i
            val ca = a[i - 1]
            for (j in 1..b.length) {
                val cb = b[j - 1]
                val cost = if (ca == cb) 0 else 1
                curr[j] = minOf(
                    curr[j - 1] + 1,
                    minOf(prev[j] + 1, prev[j - 1] + cost),
                )
            }
            // After the swap, prev holds the row just finished, which is why the result is read
            // from prev.
            val tmp = prev
            prev = curr
            curr = tmp
        }
        return prev[b.length]
    }

    private val SENSE_VOICE_TAG_REGEX = Regex("<\\|[^|>]+\\|>")
    private val MULTI_SPACE_REGEX = Regex("[ \\t]{2,}")
    /**
     * Splits on ASCII and full-width commas and semicolons, pipes and newlines.
     */
    private val VARIANT_SPLIT_REGEX = Regex("[,，;；|\\n]")
    /**
     * Tokens start with a letter and have at least four characters in total.
     */
    private val LATIN_TOKEN_REGEX = Regex("[A-Za-z][A-Za-z0-9_+.-]{3,}")
    private val NON_CONTENT_CHAR_REGEX = Regex("[\\p{P}\\p{S}\\s]+")
}
