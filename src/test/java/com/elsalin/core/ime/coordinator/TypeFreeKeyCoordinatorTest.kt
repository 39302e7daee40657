/*
 * Unit tests for TypeFreeKeyCoordinator, run against an in-memory RIME session, checking which
 * keys the coordinator answers itself and which reach the engine. Every key is sent with the same
 * fixed instant, so date candidates do not depend on the clock. The tests cover the direct-command
 * date list and its offset limit, a profile in which the same code goes to the engine, a command
 * that turns on single-character mode, and how engine picks, auto-commits, punctuation and Enter
 * come out as CommitAction values.
 */
package com.elsalin.core.ime.coordinator

import com.elsalin.core.ime.profile.SchemaProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TypeFreeKeyCoordinatorTest {

    /** In-memory RIME session: candidates per exact code, optional auto-commit per code. */
    private class FakeRime(
        private val dict: Map<String, List<String>> = emptyMap(),
        private val autoCommit: Map<String, String> = emptyMap(),
    ) : RimeCoreSessionPort {
        /**
         * Public so the tests can assert what reached the engine.
         */
        var buf = ""
        private val options = HashMap<String, Boolean>()

        /**
         * Candidates come from an exact match on the whole buffer, each with an empty comment. An
         * unknown code gives an empty list.
         */
        private fun frame() = RimeDecodeFrame(buf, buf, dict[buf].orEmpty().map { it to "" })

        override fun sendChar(ch: Char): RimeDecodeFrame {
            buf += ch
            // The auto-commit table is checked after appending. A hit empties the buffer and
            // returns a frame carrying only the committed text.
            autoCommit[buf]?.let { buf = ""; return RimeDecodeFrame(autoCommittedText = it) }
            return frame()
        }
        override fun sendBackspace(): RimeDecodeFrame { buf = buf.dropLast(1); return frame() }
        /**
         * The buffer is cleared even when the index is out of range, in which case the returned
         * text is null.
         */
        override fun selectCandidate(index: Int): Pair<String?, RimeDecodeFrame> {
            val text = dict[buf]?.getOrNull(index)
            buf = ""
            return text to frame()
        }
        override fun clearComposition() { buf = "" }
        /**
         * An empty buffer gives null, and the buffer is cleared either way.
         */
        override fun commitCurrentComposition(): String? = buf.ifEmpty { null }.also { buf = "" }
        /**
         * Options never set read as false.
         */
        override fun getOption(option: String): Boolean = options[option] ?: false
        override fun setOption(option: String, value: Boolean) { options[option] = value }
        override fun currentFrame(maxCandidates: Int): RimeDecodeFrame = frame()
    }

    // 2024-02-10 12:00 in Asia/Shanghai (Chinese New Year's day).
    private val now = 1707537600000L

    /**
     * Every character is sent with the same instant, and only the last outcome is returned. The
     * code must therefore be non-empty, or last() throws.
     */
    private fun TypeFreeKeyCoordinator.type(code: String): CoordinatorKeyOutcome =
        code.map { onCharKey(it, now) }.last()

    @Test
    fun orqIsAnsweredLocallyAndCommitsDateWithoutAutoLearn() {
        val rime = FakeRime()
        val c = TypeFreeKeyCoordinator(SchemaProfile.defaultXiaoheFlypy(), rime)
        val ui = (c.type("orq") as CoordinatorKeyOutcome.Consumed).ui
        assertEquals(CoordinatorModeBadge.DIRECT_COMMAND, ui.badge)
        assertTrue(ui.isOrqDateActive)
        // An empty engine buffer shows that none of the three letters reached the engine.
        assertEquals("", rime.buf)
        assertEquals(listOf("2024年02月10日", "2024-02-10", "星期六", "甲辰年正月初一"),
            ui.candidates.take(4).map { it.displayText })
        // Six candidates in all; only the first four are checked by text.
        assertEquals(6, ui.candidates.size)

        // Space commits the first candidate. The commit is kept out of auto-learn and ends
        // composition.
        val out = c.onSpace(now) as CoordinatorKeyOutcome.Commit
        assertEquals(CommitAction.PlainText("2024年02月10日"), out.action)
        assertEquals(false, out.feedToAutoLearn)
        assertEquals(false, c.isComposing())
    }

    @Test
    fun orqOffsetIsClampedAndDropsTomorrowYesterday() {
        val c = TypeFreeKeyCoordinator(SchemaProfile.defaultXiaoheFlypy(), FakeRime())
        c.type("orq")
        // An offset of 5000 days is clamped to 3650. The list is expected to shrink from six
        // candidates to four.
        val ui = c.adjustOrqDateOffset(5000, now)
        assertEquals(3650, ui.orqDateOffsetDays)
        assertEquals(4, ui.candidates.size)
        // The first candidate is the full-form date 3650 days after now.
        assertEquals("2034年02月07日", ui.candidates[0].displayText)
    }

    @Test
    fun directCommandsFollowTheProfileSwitch() {
        val rime = FakeRime()
        val c = TypeFreeKeyCoordinator(SchemaProfile.defaultSentencePinyin(), rime)
        val ui = (c.type("orq") as CoordinatorKeyOutcome.Consumed).ui
        assertEquals(CoordinatorModeBadge.NONE, ui.badge)
        // Under this profile the letters go straight into the engine buffer.
        assertEquals("orq", rime.buf)
    }

    @Test
    fun selectingSingleCharCommandTogglesModeAcrossReset() {
        val c = TypeFreeKeyCoordinator(SchemaProfile.defaultXiaoheFlypy(), FakeRime())
        c.type("odz")
        // Index 0 of "odz" yields a command action rather than text, and the mode flag is on
        // afterwards.
        val out = c.selectCandidate(0, now) as CoordinatorKeyOutcome.Commit
        assertEquals(CommitAction.Command(DirectCommandType.TOGGLE_SINGLE_CHAR_MODE), out.action)
        assertTrue(c.getSingleCharMode())
    }

    @Test
    fun rimeCommitsAreMarkedNativeAndFeedAutoLearn() {
        // "a" is in the auto-commit table, so typing it commits without any selection.
        val rime = FakeRime(dict = mapOf("ni" to listOf("你", "呢")), autoCommit = mapOf("a" to "啊"))
        val c = TypeFreeKeyCoordinator(SchemaProfile.defaultSentencePinyin(), rime)

        c.type("ni")
        // Index 1 picks the second candidate. Engine picks are flagged fromRimeNative and fed to
        // auto-learn.
        val picked = c.selectCandidate(1, now) as CoordinatorKeyOutcome.Commit
        assertEquals(CommitAction.PlainText("呢", fromRimeNative = true), picked.action)
        assertTrue(picked.feedToAutoLearn)

        val auto = c.onCharKey('a', now) as CoordinatorKeyOutcome.Commit
        assertEquals(CommitAction.PlainText("啊", fromRimeNative = true), auto.action)
    }

    @Test
    fun punctuationCommitsTopCandidateThenSymbolAndEnterCommitsRawCode() {
        val rime = FakeRime(dict = mapOf("ni" to listOf("你", "呢")))
        val c = TypeFreeKeyCoordinator(SchemaProfile.defaultSentencePinyin(), rime)

        c.type("ni")
        // The comma first commits the top candidate, flagged native through the positional true,
        // and then the full-width comma, as a single Composite.
        val punct = c.onCharKey(',', now) as CoordinatorKeyOutcome.Commit
        assertEquals(
            CommitAction.Composite(listOf(CommitAction.PlainText("你", true), CommitAction.PlainText("，"))),
            punct.action,
        )

        c.type("ni")
        // Enter commits the raw letters without the native flag and keeps them out of auto-learn.
        val enter = c.onEnter(now) as CoordinatorKeyOutcome.Commit
        assertEquals(CommitAction.PlainText("ni"), enter.action)
        assertEquals(false, enter.feedToAutoLearn)
    }
}
