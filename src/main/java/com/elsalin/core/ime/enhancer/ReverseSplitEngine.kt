/*
 * Builds virtual candidates for a 3- or 4-letter code that Rime could not match. It pairs the
 * first word the index lists under the code's first two letters with each character listed under
 * the remaining letters. Every lookup goes through the replaceable index.
 */
package com.elsalin.core.ime.enhancer

import com.elsalin.core.ime.profile.SchemaProfile

class ReverseSplitEngine(var index: BriefPrefixIndex) {

    fun tryReverseSplit(
        code: String,
        rimeHasCandidates: Boolean,
        profile: SchemaProfile,
        singleCharMode: Boolean = false,
        directCmdMatched: Boolean = false
    ): SplitResult? {
        if (!profile.reverseSplitEnabled || singleCharMode) return null

        if (code.length !in 3..4) return null
        if (code.any { it !in 'a'..'z' }) return null

        // 虚拟候选只在 Rime 无候选且没有直接命令匹配时触发
        if (!rimeHasCandidates && !directCmdMatched) {
            // When the index reports a longer entry reachable from this code, no split is offered.
            if (code.length == 3 && index.hasLongerFrom3(code)) return null
            if (code.length == 4 && index.hasGt4Prefix(code)) return null

            val prefix2 = index.lookup2(code[0], code[1])
            val suffixChars = when (code.length) {
                3 -> index.lookup1(code[2])
                else -> index.lookup2(code[2], code[3])
            }

            if (prefix2.isNotEmpty() && suffixChars.isNotEmpty()) {
                val word1 = prefix2.first()
                val prefixesCode = code.substring(0, 2)
                val suffixPart = code.substring(2)
                val splitHint = "${prefixesCode}'$suffixPart"
                val candidates = suffixChars.mapIndexed { i, ch ->
                    val fullWord = "$word1$ch"
                    // The first candidate always displays the whole word; with
                    // reverseSplitSuffixOnly the others display only their suffix character, all
                    // sharing a hint such as "ab'cd".
                    VirtualCandidate(fullWord, if (i == 0 || !profile.reverseSplitSuffixOnly) fullWord else ch, splitHint)
                }
                return SplitResult(splitHint, candidates)
            }
        }
        return null
    }
}
