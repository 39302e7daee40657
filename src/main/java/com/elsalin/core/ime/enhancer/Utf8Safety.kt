/*
 * Unicode text helpers for UTF-8 byte conversion, counting user-visible characters and picking out
 * CJK ideographs. countVisibleCharacters counts code points and switches to grapheme segmentation
 * only when it sees a joiner, a variation selector or a skin-tone modifier, and isSingleCharacter
 * builds on that count.
 */
package com.elsalin.core.ime.enhancer

import java.nio.charset.StandardCharsets
import java.text.BreakIterator
import java.util.Locale

object Utf8Safety {

    fun toStandardUtf8Bytes(text: String): ByteArray {
        return text.toByteArray(StandardCharsets.UTF_8)
    }

    fun fromStandardUtf8Bytes(bytes: ByteArray): String {
        return String(bytes, StandardCharsets.UTF_8)
    }

    fun countVisibleCharacters(text: String): Int {
        if (text.isEmpty()) {
            return 0
        }

        // ZWJ, emoji variation selector or skin-tone modifiers need grapheme segmentation
        val hasComplexGrapheme = text.codePoints().anyMatch { codePoint ->
            codePoint == 0x200D || codePoint == 0xFE0F || codePoint in 0x1F3FB..0x1F3FF
        }
        // Without those marks each code point counts once, so a surrogate-pair ideograph counts 1
        // where String.length gives 2.
        if (!hasComplexGrapheme) {
            return text.codePointCount(0, text.length)
        }

        // Counts the gaps between consecutive boundaries: text split into n clusters yields n+1
        // boundaries, so the loop counts n.
        val iterator = BreakIterator.getCharacterInstance(Locale.CHINA)
        iterator.setText(text)

        var count = 0
        var start = iterator.first()
        while (start != BreakIterator.DONE) {
            val end = iterator.next()
            if (end == BreakIterator.DONE) {
                break
            }
            count += 1
            start = end
        }
        return count
    }

    fun isSingleCharacter(text: String): Boolean {
        return countVisibleCharacters(text) == 1
    }

    /**
     * Scans by code point, so supplementary ideographs come back whole as two-char strings.
     * Non-CJK code points are skipped and do not count toward the limit.
     */
    fun extractHanziCodePoints(text: String, limit: Int = 12): List<String> {
        if (text.isEmpty() || limit <= 0) {
            return emptyList()
        }

        val result = ArrayList<String>(limit)
        var index = 0
        while (index < text.length && result.size < limit) {
            val codePoint = text.codePointAt(index)
            val charSize = Character.charCount(codePoint)

            if (isCjkCodePoint(codePoint)) {
                result.add(text.substring(index, index + charSize))
            }
            index += charSize
        }
        return result
    }

    /**
     * Compatibility ideographs and CJK punctuation fall outside every listed range, so they return
     * false.
     */
    fun isCjkCodePoint(cp: Int): Boolean {
        return cp in 0x4E00..0x9FFF ||
            cp in 0x3400..0x4DBF ||
            cp in 0x20000..0x2A6DF ||
            cp in 0x2A700..0x2B73F ||
            cp in 0x2B740..0x2B81F ||
            cp in 0x2B820..0x2CEAF ||
            cp in 0x2CEB0..0x2EBEF ||
            cp in 0x30000..0x3134F ||
            cp in 0x31350..0x323AF ||
            cp in 0x2EBF0..0x2EE5F
    }
}
