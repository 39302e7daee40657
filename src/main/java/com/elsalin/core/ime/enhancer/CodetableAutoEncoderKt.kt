/*
 * Top-level helpers that split text into one string per code point, and test whether a string is a
 * single code point that Utf8Safety.isCjkCodePoint accepts.
 */
@file:JvmName("CodetableAutoEncoderKt")

package com.elsalin.core.ime.enhancer

/**
 * 按**码点**拆分为可见字符序列。
 */
internal fun extractVisibleCodePoints(text: String): List<String> {
    if (text.isEmpty()) return emptyList()
    val out = ArrayList<String>(text.length)
    var i = 0
    while (i < text.length) {
        val cp = text.codePointAt(i)
        val len = Character.charCount(cp)
        // A supplementary-plane character stays a single two-unit string here.
        out.add(text.substring(i, i + len))
        i += len
    }
    return out
}

internal fun isPureCjkHanziUnit(singleChar: String): Boolean {
    if (singleChar.isEmpty()) return false
    val cp = singleChar.codePointAt(0)
    return Character.charCount(cp) == singleChar.length && Utf8Safety.isCjkCodePoint(cp)
}
