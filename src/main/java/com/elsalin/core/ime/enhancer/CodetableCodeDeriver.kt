/*
 * Builds a four-letter code for a phrase by choosing one lowercase code per character from a
 * reverse-lookup map and joining prefixes of those codes, returning null when any code is missing
 * or too short.
 */
package com.elsalin.core.ime.enhancer

/**
 * 从反查表（字→码列表）推导整词小鹤四码；每字取最长的全小写 a–z 编码（码长相同时取先出现者）。
 */
object CodetableCodeDeriver {

    @JvmStatic
    fun deriveXiaohe4Code(
        phrase: String,
        reverseLookupMap: Map<String, List<String>>,
    ): String? {
        val p = phrase.trim()
        if (p.isEmpty() || reverseLookupMap.isEmpty()) return null
        val chars = extractVisibleCodePoints(p)
        if (chars.size < 2) return null
        // Only phrases of at least two code points that all pass the Hanzi check get a code.
        if (!chars.all { isPureCjkHanziUnit(it) }) return null

        fun bestCharCode(ch: String): String? {
            val cands = reverseLookupMap[ch] ?: return null
            var best: String? = null
            for (c in cands) {
                val code = c.trim().lowercase()
                if (code.isEmpty() || !code.all { it in 'a'..'z' }) continue
                // Strict greater-than keeps the earlier candidate on equal length, so ["ab", "cd"]
                // gives "ab".
                if (best == null || code.length > best.length) {
                    best = code
                }
            }
            return best
        }

        return when (chars.size) {
            2 -> {
                val c1 = bestCharCode(chars[0]) ?: return null
                val c2 = bestCharCode(chars[1]) ?: return null
                // Two characters take two letters each, so codes "xiao" and "he" give "xihe".
                if (c1.length >= 2 && c2.length >= 2) c1.substring(0, 2) + c2.substring(0, 2) else null
            }
            3 -> {
                val c1 = bestCharCode(chars[0]) ?: return null
                val c2 = bestCharCode(chars[1]) ?: return null
                val c3 = bestCharCode(chars[2]) ?: return null
                // Three characters take the first letter of the first two codes and two letters of
                // the third.
                if (c1.isEmpty() || c2.isEmpty() || c3.length < 2) return null
                "${c1[0]}${c2[0]}${c3.substring(0, 2)}"
            }
            else -> {
                // Four or more characters use the initials of the first three and the last, so
                // codes ab, cd, ef and gh give "aceg".
                val a = bestCharCode(chars[0]) ?: return null
                val b = bestCharCode(chars[1]) ?: return null
                val c = bestCharCode(chars[2]) ?: return null
                val d = bestCharCode(chars.last()) ?: return null
                if (a.isEmpty() || b.isEmpty() || c.isEmpty() || d.isEmpty()) return null
                "${a[0]}${b[0]}${c[0]}${d[0]}"
            }
        }
    }
}
