/*
 * Suggests emoji for Chinese input from a keyword-to-emoji lexicon loaded from a tab-separated
 * asset or stream. Loading fills a concurrent map and a whitelist of keywords that may match as
 * trailing suffixes. It also sets a volatile flag, and every lookup returns nothing until a load
 * has set it. One entry point looks up the top composing candidates; the other matches committed
 * text by exact keyword, by keyword after trailing particles are stripped, and by whitelisted
 * trailing windows. Both pass raw hits through one shared step that applies skin-tone preferences,
 * checks glyph support and deduplicates up to a limit.
 */
package com.elsalin.ime.ime.expression

import android.content.Context
import com.elsalin.ime.ime.flypy.FlypyCandidate
import com.elsalin.ime.ime.predict.PredictionStore
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap

class EmojiSuggestionEngine {
    /**
     * Maps each keyword to its emoji list, kept in file order with duplicates removed; a repeated
     * keyword's later line replaces the earlier list.
     */
    private val lexicon = ConcurrentHashMap<String, List<String>>(8192)

    /** TSV 第三列写 1 的词，参与 Tier-1 后缀匹配 */
    private val suffixWhitelist = ConcurrentHashMap.newKeySet<String>(512)

    /**
     * Set by any load that applies at least one line; both lookup helpers return empty while it is
     * false.
     */
    @Volatile private var bundledLoaded = false

    val loadedKeywordCount: Int get() = lexicon.size

    val suffixWhitelistCount: Int get() = suffixWhitelist.size

    fun loadFromContextIfAvailable(context: Context): Int {
        // Once a load has succeeded, returns the current count instead of reading the asset again.
        if (bundledLoaded && lexicon.isNotEmpty()) return lexicon.size
        // A missing or unreadable asset yields 0 instead of throwing, and the flag stays unset.
        val count = runCatching {
            context.assets.open(BUNDLED_LEXICON_ASSET_PATH).use { stream ->
                loadFromTsvStream(stream)
            }
        }.getOrDefault(0)
        if (count > 0) bundledLoaded = true
        return count
    }

    /**
     * TSV 每行：`keyword<TAB>emoji1 emoji2 ...` 或 `keyword<TAB>emoji<TAB>1`（第三列 1 入 Tier-1 白名单）。
     * 非法行跳过；重复词后者覆盖前者。
     */
    fun loadFromTsvStream(inputStream: InputStream): Int {
        var applied = 0
        BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8)).use { reader ->
            var line = reader.readLine()
            while (line != null) {
                val trimmed = line.trim()
                // Blank lines and lines starting with # are skipped as comments.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    line = reader.readLine()
                    continue
                }
                val parts = trimmed.split('\t')
                if (parts.size < 2) {
                    line = reader.readLine()
                    continue
                }
                val keyword = parts[0].trim()
                if (keyword.isEmpty()) {
                    line = reader.readLine()
                    continue
                }
                // The second column splits on single spaces, so runs of spaces leave empty pieces,
                // which are dropped; for example "a  a b" gives [a, b].
                val emojis = parts[1]
                    .split(' ')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                if (emojis.isEmpty()) {
                    line = reader.readLine()
                    continue
                }
                lexicon[keyword] = emojis
                // Only a third column that trims to exactly "1" adds the keyword to the whitelist;
                // a later line for the same keyword without it does not remove it.
                if (parts.size >= 3 && parts[2].trim() == "1") {
                    suffixWhitelist.add(keyword)
                }
                applied++
                line = reader.readLine()
            }
        }
        if (applied > 0) bundledLoaded = true
        return applied
    }

    private fun lookupExact(keyword: String): List<String> {
        if (keyword.isEmpty() || !bundledLoaded) return emptyList()
        return lexicon[keyword].orEmpty()
    }

    /** Tier-1 白名单：仅 keyword 在 suffixWhitelist 中才返回 */
    private fun lookupTier1Suffix(keyword: String): List<String> {
        if (keyword.isEmpty() || !bundledLoaded) return emptyList()
        if (keyword !in suffixWhitelist) return emptyList()
        return lexicon[keyword].orEmpty()
    }

    private fun finalizeSuggestions(
        rawCandidates: Iterable<String>,
        skinTonePrefs: Map<String, String>,
        limit: Int,
        isGlyphSupported: (String) -> Boolean,
    ): List<String> {
        // Returns before the buffers sized from limit are allocated, since negative capacities
        // would throw.
        if (limit <= 0) return emptyList()
        val out = ArrayList<String>(limit)
        val seen = HashSet<String>(limit * 2)
        for (raw in rawCandidates) {
            if (raw.isBlank()) continue
            // Skin-tone resolution is skipped entirely when there are no preferences.
            val display = if (skinTonePrefs.isEmpty()) {
                raw
            } else {
                ExpressionCatalog.resolveDisplayGlyphForRaw(raw, skinTonePrefs)
            }
            // A support check that throws counts as supported. If the resolved glyph is
            // unsupported, the raw glyph is used when it differs and is supported; otherwise the
            // candidate is dropped.
            val glyph = if (runCatching { isGlyphSupported(display) }.getOrDefault(true)) {
                display
            } else if (display != raw && runCatching { isGlyphSupported(raw) }.getOrDefault(true)) {
                raw
            } else {
                continue
            }
            // Deduplicates on the glyph actually shown, so two raw entries that resolve to the
            // same glyph yield one suggestion.
            if (!seen.add(glyph)) continue
            out += glyph
            if (out.size >= limit) break
        }
        return out
    }

    fun suggestForComposing(
        candidates: List<FlypyCandidate>,
        preedit: String = "",
        rawCode: String = "",
        skinTonePrefs: Map<String, String> = emptyMap(),
        limit: Int = DEFAULT_COMPOSING_LIMIT,
        isGlyphSupported: (String) -> Boolean = { true },
    ): List<String> {
        if (limit <= 0 || !bundledLoaded || candidates.isEmpty()) return emptyList()
        // Returns nothing while the preedit already holds a selected part, as
        // hasUncommittedSelectedPrefix decides.
        if (hasUncommittedSelectedPrefix(preedit, rawCode)) return emptyList()
        val headText = candidates[0].text.trim()
        // Only the first candidate's trimmed text, 1 to 6 characters long, is used as the keyword.
        if (headText.isEmpty() || headText.length > MAX_EXACT_KEYWORD_LEN) return emptyList()
        if (PredictionStore.isPunctuationOrSymbolOnly(headText)) return emptyList()

        val hits = ArrayList<String>(limit * 2)
        hits += lookupExact(headText)
        // Falls back to the second candidate only when a head of at most 4 characters matched
        // nothing, and the second must be 2 to 6 characters. For example, a 3-character head with
        // no entry and a 2-character second candidate looks up the second.
        if (hits.isEmpty() && headText.length <= 4 && candidates.size >= 2) {
            val neighbor = candidates[1].text.trim()
            if (neighbor.isNotEmpty() &&
                neighbor.length in 2..MAX_EXACT_KEYWORD_LEN &&
                !PredictionStore.isPunctuationOrSymbolOnly(neighbor)
            ) {
                hits += lookupExact(neighbor)
            }
        }
        if (hits.isEmpty()) return emptyList()
        return finalizeSuggestions(hits, skinTonePrefs, limit, isGlyphSupported)
    }

    fun suggestForCommittedText(
        committedText: String,
        skinTonePrefs: Map<String, String> = emptyMap(),
        limit: Int = DEFAULT_POST_COMMIT_LIMIT,
        isGlyphSupported: (String) -> Boolean = { true },
    ): List<String> {
        if (limit <= 0 || !bundledLoaded) return emptyList()
        val tail = committedText.trim()
        if (tail.isEmpty() || PredictionStore.isPunctuationOrSymbolOnly(tail)) return emptyList()
        // Text ending in a comma, enumeration comma, colon or semicolon gets no suggestions.
        if (tail.last() in CLAUSE_BREAK_PUNCTUATION) return emptyList()

        // Trailing sentence-ending marks and tildes are removed before matching; for example, text
        // ending in "!!" is matched without them.
        val matchTail = tail.dropLastWhile { it in TERMINAL_STRIP_PUNCTUATION }.trim()
        if (matchTail.isEmpty() || PredictionStore.isPunctuationOrSymbolOnly(matchTail)) return emptyList()

        val collected = ArrayList<String>(limit * 2)
        // Appends unseen glyphs in order, stopping at twice the limit (6 for the default 3), so
        // finalizeSuggestions has spares to replace unsupported glyphs.
        fun collect(hits: List<String>) {
            for (glyph in hits) {
                if (collected.size >= limit * 2) break
                if (glyph !in collected) collected += glyph
            }
        }

        if (matchTail.length <= MAX_EXACT_KEYWORD_LEN) collect(lookupExact(matchTail))

        // Matching goes in order: exact on the punctuation-stripped text, then whitelisted exact
        // on the particle-stripped text, then trailing windows of the particle-stripped text, then
        // of the punctuation-stripped text. Each step after the first runs only while fewer than
        // limit glyphs are collected.
        val stripped = stripTrailingModalParticles(matchTail)
        if (collected.size < limit && stripped != matchTail && stripped.isNotEmpty() &&
            stripped.length <= MAX_EXACT_KEYWORD_LEN
        ) {
            collect(lookupTier1Suffix(stripped))
        }

        if (collected.size < limit) {
            // When no particle was stripped, stripped equals matchTail, so the window search runs
            // only once.
            collectTier1TrailingSuffixMatches(stripped, ::collect)
        }
        if (collected.size < limit && stripped != matchTail) {
            collectTier1TrailingSuffixMatches(matchTail, ::collect)
        }

        if (collected.isEmpty()) return emptyList()
        return finalizeSuggestions(collected, skinTonePrefs, limit, isGlyphSupported)
    }

    /** Tries 4-char down to 2-char trailing windows; first Tier-1 whitelist hit wins (no multi-emoji aggregation). */
    private fun collectTier1TrailingSuffixMatches(
        text: String,
        collector: (List<String>) -> Unit,
    ) {
        // For a 5-character text, windows of 4, 3 and 2 characters are tried; for a 3-character
        // text only the 2-character window is tried, because the full length is skipped.
        val n = text.length
        if (n < 2) return
        val maxSuffixLen = minOf(MAX_SUFFIX_LEN, n)
        for (suffixLen in maxSuffixLen downTo 2) {
            // The whole text is not a suffix window
            if (suffixLen == n) continue
            val suffixStart = n - suffixLen
            // A window preceded by a negation is skipped, so negated phrases do not produce that
            // keyword's emoji.
            if (isNegatedBefore(text, suffixStart)) continue
            val suffix = text.substring(suffixStart, n)
            val hits = lookupTier1Suffix(suffix)
            if (hits.isNotEmpty()) {
                collector(hits)
                return
            }
        }
    }

    private fun isNegatedBefore(text: String, suffixStart: Int): Boolean {
        if (suffixStart <= 0) return false
        // Counts as negated when the preceding character is in NEGATION_PREFIX_CHARS, or when it
        // is in DEGREE_ADVERB_CHARS and the character before it is a negation character.
        val prev = text[suffixStart - 1]
        if (prev in NEGATION_PREFIX_CHARS) return true
        if (suffixStart >= 2 && prev in DEGREE_ADVERB_CHARS && text[suffixStart - 2] in NEGATION_PREFIX_CHARS) {
            return true
        }
        return false
    }

    private fun stripTrailingModalParticles(text: String): String {
        var end = text.length
        var removed = 0
        // Removes at most two trailing characters from TRAILING_MODAL_PARTICLES and never the
        // first character. A 4-character text ending in three particles keeps 2 characters, and a
        // lone particle is left unchanged.
        while (end > 1 && removed < 2 && text[end - 1] in TRAILING_MODAL_PARTICLES) {
            end -= 1
            removed += 1
        }
        // Callers compare the result with != to tell whether anything was stripped.
        return if (end == text.length) text else text.substring(0, end)
    }

    companion object {
        const val DEFAULT_COMPOSING_LIMIT = 2
        const val DEFAULT_POST_COMMIT_LIMIT = 3
        private const val MAX_EXACT_KEYWORD_LEN = 6
        private const val MAX_SUFFIX_LEN = 4

        private val CLAUSE_BREAK_PUNCTUATION = setOf('，', ',', '、', '：', ':', '；', ';')

        private val TERMINAL_STRIP_PUNCTUATION = setOf('！', '!', '？', '?', '。', '.', '~', '～')

        private val TRAILING_MODAL_PARTICLES = setOf(
            '了', '啦', '呀', '啊', '哇', '呢', '吧', '哦', '噢', '咯', '嘛', '呐', '哒',
        )

        private val NEGATION_PREFIX_CHARS = setOf('不', '没', '沒', '别', '別', '勿', '莫')

        private val DEGREE_ADVERB_CHARS = setOf('太', '很', '挺', '够', '夠', '算', '怎', '么', '麼')

        fun hasUncommittedSelectedPrefix(preedit: String, rawCode: String = ""): Boolean {
            if (preedit.isEmpty()) return false
            // Uppercase Latin in the preedit counts as a selected part only when the raw code is
            // non-empty and contains no uppercase letters.
            val treatUpperLatin = rawCode.isNotEmpty() && rawCode.none { it in 'A'..'Z' }
            var i = 0
            while (i < preedit.length) {
                // Reads by code point so supplementary ideographs are tested whole; any ideograph,
                // any CJK Symbols and Punctuation character (U+3000–U+303F) or any Halfwidth and
                // Fullwidth Forms character (U+FF00–U+FFEF) makes the result true.
                val codePoint = Character.codePointAt(preedit, i)
                if (Character.isIdeographic(codePoint)) return true
                if (codePoint in 0x3000..0x303F) return true
                if (codePoint in 0xFF00..0xFFEF) return true
                if (treatUpperLatin && codePoint in 'A'.code..'Z'.code) return true
                i += Character.charCount(codePoint)
            }
            return false
        }

        const val BUNDLED_LEXICON_ASSET_PATH = "predict/emoji_zh_lexicon.tsv"
    }
}
