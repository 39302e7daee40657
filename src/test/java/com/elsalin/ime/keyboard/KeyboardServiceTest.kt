package com.elsalin.ime.keyboard

import android.view.inputmethod.EditorInfo
import androidx.compose.ui.platform.ComposeView
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.ExpressionTab
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.KeyboardTabMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The keyboard service bound to an EditText through [KeyboardHarness]. */
@RunWith(RobolectricTestRunner::class)
class KeyboardServiceTest {
    private fun english() = KeyboardHarness().start()
        .settings { it.copy(flypyEnabled = false) }
        .act(ImeUiAction.SelectTab(KeyboardTabMode.QWERTY))

    @Test
    fun inputViewIsTheComposeKeyboard() {
        val kb = KeyboardHarness().start()
        assertTrue(kb.service.onCreateInputView() is ComposeView)
    }

    @Test
    fun editingKeysTypeDeleteAndUndo() {
        val kb = english().type("ab")
        kb.act(ImeUiAction.InsertSpace).type("c")
        assertEquals("ab c", kb.text)
        kb.act(ImeUiAction.Backspace)
        assertEquals("ab ", kb.text)
        kb.act(ImeUiAction.MoveCursorByChars(-1))
        assertEquals(2, kb.editText.selectionStart)
        kb.act(ImeUiAction.PasteClipboardText("XY"))
        assertEquals("abXY ", kb.text)
        kb.act(ImeUiAction.TriggerUndo)
        assertEquals("ab ", kb.text)
    }

    @Test
    fun pinyinThroughRimeCommitsPickedCandidate() {
        val kb = KeyboardHarness().start()
        assertTrue(kb.waitForRime())
        kb.settings { it.copy(flypyEnabled = true, inputScheme = InputScheme.RIME_PINYIN) }
            .act(ImeUiAction.SelectTab(KeyboardTabMode.QWERTY))
        var words = emptyList<String>()
        assertTrue(kb.waitUntil(60_000) {
            kb.act(ImeUiAction.ClearFlypyComposing).type("nihao")
            words = kb.state.flypyCandidates.map { it.text }
            "你好" in words
        })
        kb.act(ImeUiAction.SelectFlypyCandidate(words.indexOf("你好")))
        assertEquals("你好", kb.text)
        // Next-word prediction from the bundled bigrams follows the commit.
        assertTrue(kb.waitUntil { kb.state.predictionCandidates.any { it.text == "世界" } })
        kb.act(ImeUiAction.SelectPredictionCandidate(kb.state.predictionCandidates.indexOfFirst { it.text == "世界" }))
        assertEquals("你好世界", kb.text)
    }

    @Test
    fun flypyTableFourCodeCommitsItsWord() {
        val kb = KeyboardHarness().start()
        assertTrue(kb.waitForRime())
        kb.settings { it.copy(flypyEnabled = true, inputScheme = InputScheme.FLYPY_TABLE) }
            .act(ImeUiAction.SelectTab(KeyboardTabMode.QWERTY))
        assertTrue(kb.waitUntil(60_000) {
            kb.act(ImeUiAction.ClearFlypyComposing).type("nihc")
            kb.text == "你好"
        })
    }

    @Test
    fun englishSuggestionReplacesTheTypedWord() {
        val kb = english().type("hel")
        val words = kb.state.englishSuggestions
        assertTrue(words.toString(), words.isNotEmpty())
        kb.act(ImeUiAction.SelectEnglishSuggestion(words.first()))
        assertEquals(words.first() + " ", kb.text)
    }

    @Test
    fun toolPanelSettingsAreSavedAndOpenAppStartsMainActivity() {
        val kb = english().act(ImeUiAction.SelectKeyboardHeightLevel(3))
        assertEquals(3, kb.app.repository.settings.value.keyboardHeightLevel)
        assertTrue(kb.waitUntil { kb.state.activeHeightLevel == 3 })
        kb.act(ImeUiAction.OpenHostApp(2, null))
        val intent = org.robolectric.Shadows.shadowOf(kb.app).nextStartedActivity
        assertEquals(com.elsalin.ime.MainActivity::class.java.name, intent.component?.className)
        assertEquals(2, intent.getIntExtra("extra_open_tab", -1))
    }

    @Test
    fun calculatorOffersResultAfterEquals() {
        val kb = english().type("12*3=")
        assertEquals("36", kb.state.passiveMathResult?.removePrefix("=")?.trim())
        kb.act(ImeUiAction.SelectPassiveMath(kb.state.passiveMathResult!!))
        assertEquals("12*3=36", kb.text)
    }

    @Test
    fun emojiPanelCommitIsRememberedUnlessIncognito() {
        val kb = english().act(ImeUiAction.OpenExpressionPanel(ExpressionTab.EMOJI))
        kb.act(ImeUiAction.CommitExpressionEmoji("😀", null))
        assertEquals("😀", kb.text)
        assertEquals("😀", kb.app.repository.settings.value.recentEmojis.first())

        val secret = KeyboardHarness().start(imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING)
        assertTrue(secret.state.isIncognitoMode)
        secret.act(ImeUiAction.CommitExpressionEmoji("🐱", null))
        assertEquals("🐱", secret.text)
        assertFalse("🐱" in secret.app.repository.settings.value.recentEmojis)
    }
}
