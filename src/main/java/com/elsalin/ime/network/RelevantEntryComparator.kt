/*
 * Ranks entries whose term or any wrong variant occurs in the reference text ahead of the rest.
 * Equal match results tie.
 */
package com.elsalin.ime.network

import com.elsalin.ime.data.DictionaryEntry

/**
 * lowerRef is searched as given, so callers must lowercase it for matching to ignore case.
 */
internal class RelevantEntryComparator<T>(private val lowerRef: String) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val entryA = a as DictionaryEntry
        val entryB = b as DictionaryEntry
        val matchA = matches(entryA)
        val matchB = matches(entryB)
        
        // 为了保证稳定性，如果匹配情况相同，保持原来的顺序（返回0）。
        return compareValues(matchB, matchA)
    }

    private fun matches(entry: DictionaryEntry): Boolean {
        // Blank reference text makes every entry a non-match, so all compare equal.
        if (lowerRef.isBlank()) return false
        
        // 判断词条自身是否直接在参考段落中被提及
        val lowerTerm = entry.term.trim().lowercase()
        val termMatches = lowerRef.contains(lowerTerm)

        // 判断是否被词条下的错词变体所带到
        val variants = entry.wrongVariants.split(',', '，', ';', '；', '、', '|', '\n')
            .map { it.trim().lowercase() }
            
        // The isNotEmpty check stops blank pieces, e.g. from "a,,b", from matching every
        // reference.
        val variantMatches = variants.any { variant ->
            variant.isNotEmpty() && lowerRef.contains(variant)
        }

        return termMatches || variantMatches
    }
}
