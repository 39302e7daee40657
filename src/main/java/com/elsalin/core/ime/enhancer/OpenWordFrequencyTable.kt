/*
 * Builds a word-to-frequency map from tab-separated dictionary text, read either from files or
 * from a given line sequence. Both public entry points fill one HashMap through parseLinesInto.
 * That parser skips the header block, blank lines and "#" lines, and keeps the highest positive
 * frequency per word. Across several files the cap is shared, so earlier files claim entries
 * first.
 */
package com.elsalin.core.ime.enhancer

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

object OpenWordFrequencyTable {

    const val DEFAULT_MAX_ENTRIES = 80_000

    fun loadFromRimeDictFiles(
        files: List<File>,
        maxEntries: Int = DEFAULT_MAX_ENTRIES,
    ): Map<String, Int> {
        // An empty file list or a non-positive cap returns an empty map without reading anything.
        if (files.isEmpty() || maxEntries <= 0) return emptyMap()
        val out = HashMap<String, Int>(minOf(32_768, maxEntries))
        for (file in files) {
            if (!file.isFile) continue
            // A file that fails to open or read is skipped, and entries parsed before the failure
            // stay in the map.
            runCatching {
                BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8), 32_768).use { reader ->
                    parseLinesInto(reader.lineSequence(), out, maxEntries)
                }
            }
            if (out.size >= maxEntries) break
        }
        return out
    }

    fun parseLines(
        lines: Sequence<String>,
        maxEntries: Int = DEFAULT_MAX_ENTRIES,
    ): Map<String, Int> {
        if (maxEntries <= 0) return emptyMap()
        val out = HashMap<String, Int>(minOf(4096, maxEntries))
        parseLinesInto(lines, out, maxEntries)
        return out
    }

    private fun parseLinesInto(
        lines: Sequence<String>,
        out: MutableMap<String, Int>,
        maxEntries: Int,
    ) {
        // Lines between "---" and "..." form the YAML header and are skipped.
        var inHeader = false
        for (line in lines) {
            // Checked before each line, so the map never exceeds maxEntries, and once it is full
            // even larger frequencies for known words are dropped.
            if (out.size >= maxEntries) return
            val t = line.trim()
            if (t == "---") {
                inHeader = true
                continue
            }
            if (inHeader) {
                if (t == "...") inHeader = false
                continue
            }
            if (t.isEmpty() || t.startsWith("#")) continue

            val firstTab = line.indexOf('\t')
            if (firstTab <= 0 || firstTab >= line.length - 1) continue
            val secondTab = line.indexOf('\t', firstTab + 1)
            // The first two columns must be non-empty and text must follow the second tab, so
            // "a\tb\t12" gives word "a" with frequency 12.
            if (secondTab <= firstTab + 1 || secondTab >= line.length - 1) continue
            val thirdTab = line.indexOf('\t', secondTab + 1)
            val freqStart = secondTab + 1
            val freqEnd = if (thirdTab < 0) line.length else thirdTab
            val freq = line.substring(freqStart, freqEnd).trim().toIntOrNull() ?: continue
            if (freq <= 0) continue
            val word = line.substring(0, firstTab).trim()
            if (word.isEmpty()) continue
            val prev = out[word]
            // A repeated word keeps the larger frequency, and equal or smaller values are ignored.
            if (prev != null && freq <= prev) continue
            out[word] = freq
        }
    }
}
