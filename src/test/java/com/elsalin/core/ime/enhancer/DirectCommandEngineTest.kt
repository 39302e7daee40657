/*
 * Tests DirectCommandEngine on its own: when it answers at all, what the time and date commands
 * produce for a given instant, and how a reverse-lookup table loaded from dictionary lines is
 * applied to clipboard text. Instants are passed as nowMillis, so results do not depend on the
 * machine clock.
 */
package com.elsalin.core.ime.enhancer

import com.elsalin.core.ime.coordinator.CommitAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectCommandEngineTest {

    @Test
    fun onlyFlypyWithSwitchOnAnswers() {
        // Another schema id gives no answer, and so does the enabled flag set to false. The
        // two-letter "or" gives none either, and the test expects it not to count as a prefix or
        // match.
        assertTrue(DirectCommandEngine(activeSchemaIdProvider = { "rime_ice" }).evaluate("orq").isEmpty())
        assertTrue(DirectCommandEngine().evaluate("orq", enabled = false).isEmpty())
        assertTrue(DirectCommandEngine().evaluate("or").isEmpty())
        assertEquals(false, DirectCommandEngine().isCommandPrefixOrMatch("or"))
    }

    @Test
    fun timeAndLunarDateFollowTheGivenInstantInShanghai() {
        val engine = DirectCommandEngine()
        // 2024-05-07 02:46:40.123 UTC = 10:46:40 in Shanghai.
        val time = engine.evaluate("ouj", nowMillis = 1715050000123L).map { it.commitText }
        // The third candidate is the instant in whole seconds: 1715050000123 divided by 1000 and
        // truncated.
        assertEquals(listOf("10:46", "10时46分40秒", "1715050000"), time)

        // 2023-03-22 12:00 Shanghai is the first day of that year's leap second month.
        val date = engine.evaluate("orq", nowMillis = 1679457600000L)
        // The fourth date candidate is the lunar date and the fifth is tomorrow's.
        assertEquals("癸卯年闰二月初一", date[3].displayText)
        assertEquals("明天（3月23日）", date[4].displayText)
    }

    @Test
    fun clipboardReverseLookupCopiesFirstCode() {
        val map = DirectCommandEngine.loadReverseLookupFromDictLines(
            sequenceOf("---", "name: t", "...", "好\thc", "好\thao", "好\thc", "好\tokx", "# c")
        )
        // The header block and the comment line are absent, and the duplicate "hc" is kept once.
        // Codes stay in the order first seen; "okx" does not appear in the result.
        assertEquals(mapOf("好" to listOf("hc", "hao")), map)
        // The clipboard text carries spaces and a trailing letter, yet the single candidate shows
        // only 好 and copies its first code, "hc".
        val engine = DirectCommandEngine(reverseLookupMap = map, clipboardReader = { " 好a " })
        val cand = engine.evaluate("ofi").single()
        assertEquals("[好: hc/hao]", cand.displayText)
        assertEquals(CommitAction.CopyToClipboard("hc", "✓ 已复制「好」编码: hc"), cand.action)
    }
}
