/*
 * Watches committed one- and two-character Hanzi units and their letter codes, and keeps the last
 * four characters in a sliding window. Once the same unknown phrase has been typed minRepeatCount
 * times, it proposes that phrase with a derived code. Each commit runs
 * recordCommittedUnitWithCodeCheck, which checks the input, splits the code into per-character
 * slots, appends them, then tries trailing spans of 4, 3 and 2 characters. Repeat counts and
 * already-shown words live in two access-ordered maps that evict the least recently used entry
 * past their limits. Public methods are synchronized on the instance, so the window and both maps
 * change under one lock.
 */
package com.elsalin.core.ime.enhancer

import java.util.Locale

class PhraseSuggestionTracker(
    private val maxTrackedEntries: Int = 256,
    private val maxDismissedEntries: Int = 128,
    private val minRepeatCount: Int = 3
) {
    /**
     * One character and the letters attributed to it; codePart can be a single letter when a
     * one-character commit had a one-letter code and no usable fallback.
     */
    private data class CharSlot(val charText: String, val codePart: String)

    /**
     * Holds at most four slots, oldest first; every rejected commit clears it, so phrases are
     * never assembled across invalid input.
     */
    private val window = ArrayList<CharSlot>(4)

    /**
     * The true third argument gives access order, so both reads and writes refresh a word, and the
     * least recently used count is dropped once size exceeds maxTrackedEntries.
     */
    private val trackedCounts = object : LinkedHashMap<String, Int>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Int>?): Boolean {
            return size > maxTrackedEntries.coerceAtLeast(0)
        }
    }

    /**
     * Only the keys matter here: any word present is skipped by the suggestion loop, with the same
     * least-recently-used eviction as trackedCounts.
     */
    private val dismissedWords = object : LinkedHashMap<String, Boolean>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean {
            return size > maxDismissedEntries.coerceAtLeast(0)
        }
    }

    @Synchronized
    fun recordCommittedUnit(
        text: String,
        code: String,
        existsInDict: (String) -> Boolean,
        isUniqueSingleCharCode: (String) -> Boolean
    ): PhraseSuggestion? {
        // Wraps a dictionary check that ignores the code and passes no fallback lookup, so a
        // two-character commit with fewer than four code letters resets the window.
        return recordCommittedUnitWithCodeCheck(text, code, { it, _ -> existsInDict(it) }, isUniqueSingleCharCode, null)
    }

    @Synchronized
    fun recordCommittedUnitWithCodeCheck(
        text: String,
        code: String,
        existsInDict: (String, String) -> Boolean,
        isUniqueSingleCharCode: (String) -> Boolean,
        singleCharCodeLookup: ((String) -> String?)? = null
    ): PhraseSuggestion? {
        val normalizedText = text.trim()
        var normalizedCode = code.trim().lowercase(Locale.ROOT)
        if (normalizedText.isEmpty() || normalizedCode.isEmpty()) {
            window.clear()
            return null
        }

        // After lowercasing, only ASCII letters are accepted, so digits or punctuation in the code
        // abort the commit and reset the window.
        if (normalizedCode.any { it !in 'a'..'z' }) {
            window.clear()
            return null
        }

        val codePoints = extractVisibleCodePoints(normalizedText)
        if (codePoints.isEmpty() || codePoints.size > 2) {
            window.clear()
            return null
        }

        if (!codePoints.all { isPureCjkHanziUnit(it) }) {
            window.clear()
            return null
        }

        // Use the typed code when it covers every character; otherwise fall back to
        // looking up each character's own code.
        val slots: List<CharSlot> = when (codePoints.size) {
            1 -> {
                // A one-letter code is replaced when the lookup yields at least two letters;
                // otherwise it is kept, and that slot can only appear where encodeSlots reads just
                // its first letter.
                if (normalizedCode.length < 2) {
                    normalizedCode = resolveFallbackCode(singleCharCodeLookup, codePoints[0])
                        ?: normalizedCode
                }
                listOf(CharSlot(codePoints[0], normalizedCode))
            }

            2 -> {
                // The first two letters go to the first character and the next two to the second;
                // anything past four is ignored, e.g. 'abcdx' gives 'ab' and 'cd'.
                if (normalizedCode.length >= 4) {
                    listOf(
                        CharSlot(codePoints[0], normalizedCode.substring(0, 2)),
                        CharSlot(codePoints[1], normalizedCode.substring(2, 4))
                    )
                } else {
                    val code1 = resolveFallbackCode(singleCharCodeLookup, codePoints[0])
                    val code2 = resolveFallbackCode(singleCharCodeLookup, codePoints[1])
                    // resolveFallbackCode returns only codes of at least two letters, so the
                    // substring calls below cannot fail.
                    if (code1 == null || code2 == null) {
                        window.clear()
                        return null
                    }
                    listOf(
                        CharSlot(codePoints[0], code1.substring(0, 2)),
                        CharSlot(codePoints[1], code2.substring(0, 2))
                    )
                }
            }

            else -> emptyList()
        }

        // Adding one slot at a time and dropping the oldest first keeps the window at no more than
        // four slots.
        for (slot in slots) {
            if (window.size >= 4) {
                window.removeAt(0)
            }
            window.add(slot)
        }

        if (window.size < 2) {
            return null
        }

        var selected: PhraseSuggestion? = null
        val maxSpan = minOf(4, window.size)
        // Longest span first: every qualifying span has its count raised, but only the first to
        // reach minRepeatCount is returned, so a 4-character phrase wins over the 2-character
        // phrase at its end.
        for (span in maxSpan downTo 2) {
            val slice = window.subList(window.size - span, window.size)
            val chars = slice.map { it.charText }
            if (isReduplicatedPhrase(chars)) {
                continue
            }

            val suggestedCode = encodeSlots(slice) ?: continue
            val word = chars.joinToString("")
            // Phrases already shown to the user, already known to the dictionary, or whose code
            // picks a unique single character are not counted.
            if (dismissedWords.containsKey(word) || existsInDict(word, suggestedCode) || isUniqueSingleCharCode(suggestedCode)) {
                continue
            }

            val count = (trackedCounts[word] ?: 0) + 1
            // When maxTrackedEntries is zero or below nothing is stored, so count is 1 on every
            // commit.
            if (maxTrackedEntries > 0) {
                trackedCounts[word] = count
            }
            if (count >= minRepeatCount && selected == null) {
                selected = PhraseSuggestion(word, suggestedCode)
            }
        }

        return selected
    }

    private fun resolveFallbackCode(
        singleCharCodeLookup: ((String) -> String?)?,
        character: String
    ): String? {
        val raw = singleCharCodeLookup?.invoke(character)?.trim()?.lowercase(Locale.ROOT)
        // Rejects a missing or one-letter result and any non-letter; longer codes pass through
        // whole, and callers keep only their first two letters.
        if (raw == null || raw.length < 2) return null
        if (raw.any { it !in 'a'..'z' }) return null
        return raw
    }

    @Synchronized
    fun markAccepted(word: String) {
        val key = word.trim()
        if (key.isEmpty()) return
        trackedCounts.remove(key)
        // Accepted words are handled the same as dismissed ones: counting stops and the word is
        // excluded from later suggestions until it is evicted from dismissedWords.
        if (maxDismissedEntries > 0) {
            dismissedWords[key] = true
        }
    }

    @Synchronized
    fun markDismissed(word: String) {
        val key = word.trim()
        if (key.isEmpty()) return
        trackedCounts.remove(key)
        if (maxDismissedEntries > 0) {
            dismissedWords[key] = true
        }
    }

    @Synchronized
    fun resetWindow() {
        window.clear()
    }

    @Synchronized
    fun trackedCount(): Int = trackedCounts.size

    private fun isReduplicatedPhrase(chars: List<String>): Boolean {
        if (chars.size < 2) {
            return false
        }

        // 重复词过滤策略：
        // 1) 全部相同（如 "哈哈哈哈"）：重复词，拦截
        // 2) 偶数长度且前半==后半（如 ABAB）：字面重复，拦截
        // 3) 其他组合（如 AABC）：非字面重复，放行
        val allSame = chars.all { it == chars[0] }
        if (allSame) {
            return true
        }

        // An odd length that is not all one character, such as ABA, returns false; for ABAB, half
        // is 2 and positions 0/2 and 1/3 are compared.
        if (chars.size % 2 == 0) {
            val half = chars.size / 2
            for (i in 0 until half) {
                if (chars[i] != chars[i + half]) {
                    return false
                }
            }
            return true
        }

        return false
    }

    /**
     * Two characters take two letters each ('ab','cd' gives 'abcd'). Three take the first letter
     * of the first two plus two letters of the last ('ab','cd','ef' gives 'acef'). Four take each
     * first letter ('aceg'). Null when a slot is too short.
     */
    private fun encodeSlots(slots: List<CharSlot>): String? {
        return when (slots.size) {
            2 -> {
                val first = slots[0].codePart
                val second = slots[1].codePart
                if (first.length < 2 || second.length < 2) {
                    null
                } else {
                    first.substring(0, 2) + second.substring(0, 2)
                }
            }

            3 -> {
                val first = slots[0].codePart
                val second = slots[1].codePart
                val third = slots[2].codePart
                if (first.isEmpty() || second.isEmpty() || third.length < 2) {
                    null
                } else {
                    "${first[0]}${second[0]}${third.substring(0, 2)}"
                }
            }

            4 -> {
                val first = slots[0].codePart
                val second = slots[1].codePart
                val third = slots[2].codePart
                val fourth = slots[3].codePart
                if (first.isEmpty() || second.isEmpty() || third.isEmpty() || fourth.isEmpty()) {
                    null
                } else {
                    "${first[0]}${second[0]}${third[0]}${fourth[0]}"
                }
            }

            else -> null
        }
    }
}
