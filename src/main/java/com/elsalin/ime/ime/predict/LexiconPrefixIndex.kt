/*
 * Builds an in-memory table that maps a one- to three-character CJK prefix to ranked
 * continuations, read from Rime dictionary text where each entry line is word, tab, code, then an
 * optional tab and weight. The private Builder collects per-prefix suffix weights across one or
 * more streams. Its build() keeps the strongest prefixes, then orders each prefix's suffixes by
 * weight, then length, then text. Each rebuild swaps the finished table and the entry count into
 * two volatile fields, so querySuffixes reads a complete table without locking.
 */
package com.elsalin.ime.ime.predict

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * 基于种子词库（`cn_dicts/base`、`ext`、`others`）构建的前缀 → 续写表。
 * 用于在输入法联想栏展示「常用词续写」，例如输入 `是` 时可续写 `的`。
 */
class LexiconPrefixIndex(
    private val maxSuffixesPerPrefix: Int = DEFAULT_MAX_SUFFIXES_PER_PREFIX,
    private val maxPrefixes: Int = DEFAULT_MAX_PREFIXES,
) {
    /**
     * Readers only ever see a fully built map, because build() fills a fresh HashMap and this
     * field is only reassigned, never mutated.
     */
    @Volatile
    private var prefixTable: Map<String, List<String>> = emptyMap()

    /**
     * Counts every entry that passed the weight check in indexWord, including entries whose
     * prefixes were later dropped by the maxPrefixes cap, so it can exceed the real table content.
     */
    @Volatile
    var indexedEntryCount: Int = 0
        private set

    val prefixCount: Int
        get() = prefixTable.size

    fun querySuffixes(prefix: String, limit: Int = 8): List<String> {
        if (limit <= 0) return emptyList()
        val key = prefix.trim()
        // Keys longer than MAX_PREFIX_LEN are never indexed, so they are rejected without a
        // lookup.
        if (key.isEmpty() || key.length > MAX_PREFIX_LEN) return emptyList()
        val list = prefixTable[key] ?: return emptyList()
        // With 8 stored suffixes and limit 3, this returns a subList view of the 3 highest-ranked
        // ones.
        return if (list.size <= limit) list else list.subList(0, limit)
    }

    fun clear() {
        prefixTable = emptyMap()
        indexedEntryCount = 0
    }

    fun rebuildFromRimeSharedDir(sharedDir: File): Int {
        val dictsDir = File(sharedDir, "cn_dicts")
        if (!dictsDir.isDirectory) {
            clear()
            return 0
        }
        val sources = listOf(
            File(dictsDir, "base.dict.yaml"),
            File(dictsDir, "ext.dict.yaml"),
            File(dictsDir, "others.dict.yaml"),
        ).filter { it.isFile && it.length() > 0L }
        if (sources.isEmpty()) {
            clear()
            return 0
        }
        val openedStreams = ArrayList<Pair<File, InputStream>>(sources.size)
        try {
            val builder = Builder(maxSuffixesPerPrefix, maxPrefixes)
            // 单个词库读取失败时跳过，继续处理其余词库。
            sources.forEach { file ->
                runCatching {
                    // use closes the file even when parsing throws, and runCatching swallows the
                    // error, so a file that fails partway still contributes the lines read before
                    // the failure.
                    FileInputStream(file).use { input ->
                        builder.consumeRimeDictStream(input)
                    }
                }
            }
            // If every source failed, this yields an empty map and 0, which replaces any earlier
            // table.
            val built = builder.build()
            prefixTable = built.first
            indexedEntryCount = built.second
            return built.second
        } finally {
            openedStreams.forEach { runCatching { it.second.close() } }
        }
    }

    /**
     * Unlike the shared-dir path, an IOException from any stream propagates before the fields are
     * assigned, so the previous table stays in place.
     */
    @Throws(IOException::class)
    fun rebuildFromStreams(streams: List<InputStream>): Int {
        val builder = Builder(maxSuffixesPerPrefix, maxPrefixes)
        streams.forEach { builder.consumeRimeDictStream(it) }
        val built = builder.build()
        prefixTable = built.first
        indexedEntryCount = built.second
        return built.second
    }

    private class Builder(
        private val maxSuffixesPerPrefix: Int,
        private val maxPrefixes: Int,
    ) {
        /**
         * Maps prefix to (suffix to the highest weight seen for that pair).
         */
        private val rawMap = HashMap<String, HashMap<String, Int>>(16_384)
        /** 记录每个 prefix 见过的最大 weight，用于超量时按权重裁剪。 */
        private val prefixMaxWeight = HashMap<String, Int>(16_384)
        private var acceptedEntries = 0

        @Throws(IOException::class)
        fun consumeRimeDictStream(inputStream: InputStream) {
            val reader = BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8))
            // `---` 与 `...` 之间为 YAML 头部，跳过；其余行为词条。
            var inYamlHeader = false
            // useLines closes the reader and the underlying stream once iteration ends.
            reader.useLines { lines ->
                for (lineRaw in lines) {
                    val line = lineRaw.trim()
                    // A "---" line without a later "..." makes the rest of the stream count as
                    // header, so it yields no entries.
                    if (line == "---") {
                        inYamlHeader = true
                        continue
                    }
                    if (inYamlHeader) {
                        if (line == "...") {
                            inYamlHeader = false
                        }
                        continue
                    }
                    if (line.isEmpty() || line.startsWith("#")) continue
                    val firstTab = line.indexOf('\t')
                    if (firstTab <= 0) continue
                    val word = line.substring(0, firstTab).trim()
                    // Single characters, words over six characters, and words with any character
                    // outside the range checked by isPureCjk are skipped.
                    if (word.length !in 2..MAX_WORD_LEN || !isPureCjk(word)) continue
                    val weight = parseWeight(line, firstTab)
                    indexWord(word, weight)
                }
            }
        }

        /**
         * Reads the third tab-separated column. For "是的\tshi de\t1200" this gives 1200. A missing
         * or non-numeric weight gives 100, and 0 or a negative number becomes 1.
         */
        private fun parseWeight(line: String, firstTab: Int): Int {
            val second = line.indexOf('\t', firstTab + 1)
            if (second < 0) return DEFAULT_IMPLICIT_WEIGHT
            val end = line.indexOf('\t', second + 1)
            val weightText =
                if (end > second) line.substring(second + 1, end).trim()
                else line.substring(second + 1).trim()
            return weightText.toIntOrNull()?.coerceAtLeast(1) ?: DEFAULT_IMPLICIT_WEIGHT
        }

        private fun indexWord(word: String, weight: Int) {
            // Only two-character words are dropped for low weight. Longer words are indexed at any
            // weight.
            if (weight < MIN_WEIGHT_THRESHOLD && word.length == 2) return
            acceptedEntries++
            val wordLen = word.length
            // 多段前缀：2/3 字前缀，剩余后缀用于联想（如 是少 → 的）。
            if (wordLen >= 3) {
                // For "是不是的", prefix lengths 2..3 give 是不→是的 and 是不是→的. If the weight is at least
                // 500, the block below also adds 是→不是的. Words of 5–6 characters never get a
                // single-character prefix.
                val maxPrefixLen = minOf(MAX_PREFIX_LEN, wordLen - 1)
                for (prefixLen in 2..maxPrefixLen) {
                    val prefix = word.substring(0, prefixLen)
                    val suffix = word.substring(prefixLen)
                    // This skips repeats such as 哈哈哈哈 split into 哈哈/哈哈, while the 3-character
                    // split 哈哈哈→哈 is still kept.
                    if (suffix.isNotEmpty() && suffix != prefix) {
                        addCandidate(prefix, suffix, weight)
                    }
                }
            }
            // 单字前缀仅对 2–4 字的高频词开放，避免噪声。
            if (wordLen in 2..4 && weight >= SINGLE_CHAR_PREFIX_MIN_WEIGHT) {
                val prefix = word.substring(0, 1)
                val suffix = word.substring(1)
                if (suffix.isNotEmpty() && suffix != prefix) {
                    addCandidate(prefix, suffix, weight)
                }
            }
        }

        private fun addCandidate(prefix: String, suffix: String, weight: Int) {
            val bucket = rawMap[prefix]
            if (bucket != null) {
                val prev = bucket[suffix]
                if (prev == null || weight > prev) {
                    bucket[suffix] = weight
                }
                val prevMax = prefixMaxWeight[prefix] ?: 0
                if (weight > prevMax) {
                    prefixMaxWeight[prefix] = weight
                }
                return
            }
            // Once 2 × maxPrefixes prefixes exist (72,000 by default), new prefixes are ignored
            // but existing ones still gain suffixes. Earlier files and lines therefore win.
            if (rawMap.size >= maxPrefixes * 2) return
            rawMap[prefix] = HashMap<String, Int>(4).apply { this[suffix] = weight }
            prefixMaxWeight[prefix] = weight
        }

        fun build(): Pair<Map<String, List<String>>, Int> {
            if (rawMap.isEmpty()) return emptyMap<String, List<String>>() to 0

            // 前缀过多时，按各前缀的最大权重保留前 maxPrefixes 个
            val prefixesToKeep = if (rawMap.size <= maxPrefixes) {
                rawMap.keys.toList()
            } else {
                rawMap.keys
                    .sortedWith(compareByDescending<String> { prefixMaxWeight[it] ?: 0 })
                    .take(maxPrefixes)
            }

            val result = HashMap<String, List<String>>(prefixesToKeep.size * 4 / 3 + 16)
            prefixesToKeep.forEach { prefix ->
                val bucket = rawMap[prefix] ?: return@forEach
                // For {的:900, 不是:900, 了:300} the order is 的, 不是, 了, because equal weights put the
                // shorter suffix first.
                val suffixes = bucket.entries
                    .sortedWith(
                        compareByDescending<MutableMap.MutableEntry<String, Int>> { it.value }
                            .thenBy { it.key.length }
                            .thenBy { it.key },
                    )
                    .take(maxSuffixesPerPrefix)
                    .map { it.key }
                if (suffixes.isNotEmpty()) {
                    result[prefix] = suffixes
                }
            }
            // The second value is the accepted-entry count, not the number of prefixes.
            return result to acceptedEntries
        }
    }

    companion object {
        /** 候选词最大长度（含）。 */
        const val MAX_WORD_LEN = 6
        /**
         * Bounds both the prefixes indexed and the query keys accepted.
         */
        const val MAX_PREFIX_LEN = 3
        const val DEFAULT_MAX_SUFFIXES_PER_PREFIX = 8
        const val DEFAULT_MAX_PREFIXES = 36_000
        const val DEFAULT_IMPLICIT_WEIGHT = 100
        const val MIN_WEIGHT_THRESHOLD = 10
        /** 仅权重达到该值的词才生成单字前缀，避免低质量单字拼接。 */
        const val SINGLE_CHAR_PREFIX_MIN_WEIGHT = 500

        private fun isPureCjk(text: String): Boolean {
            if (text.isEmpty()) return false
            for (char in text) {
                // Each UTF-16 unit must lie in U+4E00–U+9FFF, so surrogate pairs, punctuation and
                // Latin letters all fail.
                if (char.code !in 0x4E00 until 0xA000) return false
            }
            return true
        }
    }
}
