/*
 * Pins T9PinyinHelper's string functions: splitting a Rime preedit into confirmed text and pending
 * digits, spelling digits with the pinyin from the candidate comment, and ordering leading
 * syllables for a key sequence.
 */
package com.elsalin.rime

import com.elsalin.ime.ime.engine.T9PinyinHelper
import org.junit.Assert.assertEquals
import org.junit.Test

class T9PinyinHelperTest {
    @Test
    fun preeditSplitsAtTheFirstUnconfirmedKey() {
        assertEquals("你" to "426", T9PinyinHelper.splitRimePreedit("你426"))
        // A preedit that starts with digits has no confirmed text, so all of it stays in the
        // pending part.
        assertEquals("" to "64 426", T9PinyinHelper.splitRimePreedit("64 426"))
        assertEquals("你好" to "", T9PinyinHelper.splitRimePreedit("你好"))
    }

    @Test
    fun digitsAreSpelledFromTheCommentWhereTheyMatch() {
        assertEquals("ni'hao", T9PinyinHelper.formatT9Preedit("64 426", "ni hao", ""))
        // An abbreviated key shows the leading letters of its syllable.
        assertEquals("ni'h", T9PinyinHelper.formatT9Preedit("64 4", "ni hao", ""))
        // Keys the comment does not explain stay digits; confirmed text leads.
        assertEquals("我你426", T9PinyinHelper.formatT9Preedit("你426", "ma", "我"))
    }

    @Test
    fun leadingSyllablesPutTheCanonicalOneFirst() {
        val syllables = T9PinyinHelper.matchLeadingSyllables("64426", "ni hao")
        assertEquals(listOf("ni", "mi"), syllables.take(2))
        // Single letters follow the syllables: m, n and o are the letters on the first key, 6.
        assertEquals(listOf("m", "n", "o"), syllables.takeLast(3))
        assertEquals(listOf("mi", "ni", "m", "n", "o"), T9PinyinHelper.matchLeadingSyllables("64426", null))
    }
}
