/*
 * Turns raw hotword phrases into the space-separated token lines of a sherpa hotwords file.
 * formatHotwordLine walks the trimmed text one code point at a time, emitting each CJK ideograph
 * as its own token and gathering runs of letters, digits and apostrophes into one upper-cased
 * token. formatHotwordsFileContent runs every phrase through it, then drops empty and duplicate
 * lines.
 */
package com.elsalin.ime.localai

import java.util.Locale

object SherpaOnnxHotwordsFormatter {

    /**
     * 转为空格分隔的单行热词：CJK 字符逐字拆分，其余连续字母数字合并为大写 token。
     */
    fun formatHotwordLine(raw: String): String {
        val s = raw.trim()
        if (s.isEmpty()) return ""
        val tokens = mutableListOf<String>()
        val asciiBuffer = StringBuilder()

        // Ends the current run; called before each CJK token, on separators and once after the
        // loop so the last run is kept. Locale.US keeps upper-casing independent of the device
        // locale, e.g. the Turkish dotted i.
        fun flushAscii() {
            if (asciiBuffer.isEmpty()) return
            tokens.add(asciiBuffer.toString().uppercase(Locale.US))
            asciiBuffer.setLength(0)
        }

        var index = 0
        while (index < s.length) {
            // Stepping by code point rather than char keeps surrogate pairs whole, so ideographs
            // above 0xFFFF are tested as one value.
            val codePoint = s.codePointAt(index)
            val charCount = Character.charCount(codePoint)
            when {
                isCjkIdeograph(codePoint) -> {
                    flushAscii()
                    tokens.add(String(Character.toChars(codePoint)))
                }
                isAsciiWordChar(codePoint) -> {
                    asciiBuffer.appendCodePoint(codePoint)
                }
                Character.isWhitespace(codePoint) -> {
                    flushAscii()
                }
                // Non-ASCII letters and digits join the same buffer as ASCII ones, so "café"
                // becomes the single token "CAFÉ".
                Character.isLetterOrDigit(codePoint) -> {
                    asciiBuffer.appendCodePoint(codePoint)
                }
                else -> {
                    flushAscii()
                }
            }
            index += charCount
        }
        flushAscii()
        // Trace of "Hi 你好ok!": H and i are buffered, the space flushes "HI", each ideograph is
        // added alone, o and k are buffered, and "!" flushes "OK", giving "HI 你 好 OK".
        return tokens.joinToString(" ")
    }

    /**
     * 将原始短语列表格式化为 sherpa hotwords_file 内容（每行一条）。
     */
    fun formatHotwordsFileContent(hotwords: List<String>): String {
        if (hotwords.isEmpty()) return ""
        // Duplicates are removed after formatting, so "ok" and "OK" give one line, and a phrase of
        // only punctuation such as "!!!" formats to empty and is dropped.
        return hotwords
            .map { formatHotwordLine(it) }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString("\n")
    }

    /** 仅保留 ASCII 字母、数字、撇号，连续字符合并为一个 token。 */
    private fun isAsciiWordChar(cp: Int): Boolean =
        (cp in 'a'.code..'z'.code) ||
            (cp in 'A'.code..'Z'.code) ||
            (cp in '0'.code..'9'.code) ||
            cp == '\''.code

    private fun isCjkIdeograph(cp: Int): Boolean =
        (cp in 0x4E00..0x9FFF) ||
            (cp in 0x3400..0x4DBF) ||
            (cp in 0xF900..0xFAFF) ||
            (cp in 0x20000..0x2A6DF) ||
            (cp in 0x2A700..0x2B73F) ||
            (cp in 0x2B740..0x2B81F)
}
