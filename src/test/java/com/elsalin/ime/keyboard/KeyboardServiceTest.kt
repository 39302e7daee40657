/*
 * Exercises the input method service under Robolectric, mostly through KeyboardHarness. start
 * binds the service to an EditText, settings and act feed in settings changes and ImeUiActions,
 * and text, state and waitUntil read the results back. english and chinese build the usual
 * starting points, pick retypes a code until the wanted candidate shows, and wubi installs a
 * preset schema before switching. Rime-backed tests wait for the deploy and then poll candidates
 * for up to 60 seconds. The T9 tests host the pad composable in a plain activity and replay the
 * actions it logs into a harness.
 */
package com.elsalin.ime.keyboard

import com.elsalin.ime.testing.ComposeTree
import com.elsalin.ime.testing.KeyboardHarness
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.platform.ComposeView
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import com.elsalin.ime.ime.BuiltInT9KeyboardHost
import com.elsalin.ime.ime.ImeUiState
import org.robolectric.Robolectric
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.ExpressionTab
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.KeyboardTabMode
import android.os.Bundle
import android.text.InputType
import android.media.SoundPool
import android.view.inputmethod.InlineSuggestion
import android.view.inputmethod.InlineSuggestionInfo
import android.view.inputmethod.InlineSuggestionsResponse
import com.elsalin.core.theme.BuiltinThemeCatalog
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.ime.KeyGestureActionType
import com.elsalin.ime.ime.KeyGestureBinding
import com.elsalin.ime.ime.KeyGestureConfig
import com.elsalin.ime.ime.KeyGestureProfile
import com.elsalin.ime.ime.engine.PresetSchemaCatalog
import com.elsalin.ime.theme.ThemeJsonCodec
import com.elsalin.ime.theme.ThemeRuntimeResolver
import com.elsalin.ime.pro.ProEntitlementManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The keyboard service bound to an EditText through [KeyboardHarness]. */
@RunWith(RobolectricTestRunner::class)
class KeyboardServiceTest {
    /**
     * Flypy is turned off before the QWERTY tab is selected, so typed letters go straight into the
     * field, as editingKeysTypeDeleteAndUndo shows.
     */
    private fun english() = KeyboardHarness().start()
        .settings { it.copy(flypyEnabled = false) }
        .act(ImeUiAction.SelectTab(KeyboardTabMode.QWERTY))

    /** The keyboard after the app's Rime deploy, typing in [scheme]; [prepare] runs before the switch. */
    private fun chinese(scheme: InputScheme, prepare: (KeyboardHarness) -> Unit = {}): KeyboardHarness {
        // waitForRime must report true before prepare runs, so prepare works against a deployed
        // engine.
        val kb = KeyboardHarness().start()
        assertTrue(kb.waitForRime())
        prepare(kb)
        return kb.settings { it.copy(flypyEnabled = true, inputScheme = scheme) }.act(ImeUiAction.SelectTab(KeyboardTabMode.QWERTY))
    }

    /** Types [code] again until [word] is a candidate (the engine may still be loading), then picks it. */
    private fun KeyboardHarness.pick(code: String, word: String) {
        // Each try clears the composition before retyping, so codes never pile up; if 60 seconds
        // pass, the state string becomes the failure message.
        assertTrue(state.toString(), waitUntil(60_000) { word in act(ImeUiAction.ClearFlypyComposing).type(code).state.flypyCandidates.map { it.text } })
        // The candidate is picked by its index in the current flypyCandidates list.
        act(ImeUiAction.SelectFlypyCandidate(state.flypyCandidates.indexOfFirst { it.text == word }))
    }

    /** The codetable engine on librime's wubi86 table, installed from the built-in presets. */
    private fun wubi(): KeyboardHarness {
        // The preset is installed in prepare, before the switch to RIME_CUSTOM.
        val kb = chinese(InputScheme.RIME_CUSTOM) {
            val wubi = PresetSchemaCatalog.BUILT_IN_PRESETS.first { it.id == "wubi86" }
            runBlocking { it.app.rimeDataManager.installPresetSchema(it.app, wubi.assetPath) }
        }
        // Returns only once codetableEnhancerActive is true, so callers type through the codetable
        // engine.
        assertTrue(kb.state.toString(), kb.waitUntil(60_000) { kb.state.codetableEnhancerActive })
        return kb
    }

    /** The T9 pad as KeyboardScreen hosts it, shown in an activity; [log] gets the actions it hands on. */
    private fun t9(log: MutableList<ImeUiAction>, numberPad: Boolean = false): View {
        // A bare ComponentActivity hosts the pad with a default ImeUiState; actions go only to
        // log, with no service involved.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { BuiltInT9KeyboardHost(ImeUiState(), true, { log += it }, autoPopNineGridNumberPad = numberPad) }
        return activity.window.decorView
    }

    @Test
    fun inputViewIsTheComposeKeyboard() {
        val kb = KeyboardHarness().start()
        assertTrue(kb.service.onCreateInputView() is ComposeView)
    }

    @Test
    fun editingKeysTypeDeleteAndUndo() {
        // Trace: ab, space and c give "ab c"; Backspace drops c; moving back one char puts the
        // cursor at 2, before the space, so the paste gives "abXY " and undo removes it.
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
        val kb = chinese(InputScheme.RIME_PINYIN)
        kb.pick("nihao", "你好")
        assertEquals("你好", kb.text)
        // Next-word prediction from the bundled bigrams follows the commit.
        assertTrue(kb.waitUntil { kb.state.predictionCandidates.any { it.text == "世界" } })
        kb.act(ImeUiAction.SelectPredictionCandidate(kb.state.predictionCandidates.indexOfFirst { it.text == "世界" }))
        assertEquals("你好世界", kb.text)
    }

    @Test
    fun spaceCommitsTheFirstRimeCandidate() {
        val kb = chinese(InputScheme.RIME_PINYIN)
        // Retries until henhao yields any candidate; the first one is read before space so the
        // commit can be compared.
        assertTrue(kb.waitUntil(60_000) { kb.act(ImeUiAction.ClearFlypyComposing).type("henhao").state.flypyCandidates.isNotEmpty() })
        val first = kb.state.flypyCandidates.first().text
        kb.act(ImeUiAction.InsertSpace)
        // Space must commit that candidate and leave the composing code empty.
        assertEquals(first to "", kb.text to kb.state.flypyComposingCode)
    }

    @Test
    fun recordedPhraseIsSavedAndOfferedForItsCode() {
        // Recording is on before typing, so the picked 好 and the 你 that wqiy commits are buffered
        // together.
        val kb = wubi().act(ImeUiAction.TogglePhraseRecording)
        kb.pick("vbg", "好")
        kb.type("wqiy")
        // The Xiaohe code derived from the flypy reverse lookup: hc + ni.
        assertEquals("好你" to "hcni", kb.state.recordedPhraseBuffer to kb.state.recordedPhraseCode)
        // Accepting writes to the wubi86 user phrase editor in the background, hence the poll.
        kb.act(ImeUiAction.AcceptPhraseSuggestion)
        val phrases = kb.app.rimeDataManager.getUserPhraseEditor("wubi86")
        assertTrue(kb.waitUntil { phrases.listPhrases(false).any { it.word == "好你" && it.code == "hcni" } })
        // Its code now types it (the only word there, so it goes in at the fourth key).
        assertEquals("好你好你", kb.type("hcni").text)
    }

    @Test
    fun firstKeyAfterSwitchingToChineseStartsAComposition() {
        val kb = english()
        kb.service.showWindow(true)
        kb.idle() // at the start of the field English auto-capitalisation arms the shown keyboard's one-shot shift
        // The switch to Chinese comes after the shift is armed: the key reads H, yet the
        // composition must start with lowercase h and commit nothing.
        kb.act(ImeUiAction.ToggleFlypyLanguageMode)
        val root = kb.service.window.window!!.decorView
        // The key is found by its H label and pressed with real down and up events at its centre,
        // idling after each.
        val h = ComposeTree.nodes(root).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "H" } }.boundsInWindow.center
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) { root.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, h.x, h.y, 0)); kb.idle() }
        assertEquals("" to "h", kb.text to kb.state.flypyComposingCode)
    }

    @Test
    fun flypyTableFourCodeCommitsItsWord() {
        val kb = chinese(InputScheme.FLYPY_TABLE)
        // nihc is a full four-key code, so the table must commit 你好 without a pick; the loop
        // retries until it does.
        assertTrue(kb.waitUntil(60_000) {
            kb.act(ImeUiAction.ClearFlypyComposing).type("nihc")
            kb.text == "你好"
        })
    }

    @Test
    fun englishSuggestionReplacesTheTypedWord() {
        // Trace: hel is in the field; picking the first suggestion replaces it and adds a space.
        val kb = english().type("hel")
        val words = kb.state.englishSuggestions
        assertTrue(words.toString(), words.isNotEmpty())
        kb.act(ImeUiAction.SelectEnglishSuggestion(words.first()))
        assertEquals(words.first() + " ", kb.text)
    }

    @Test
    fun toolPanelSettingsAreSavedAndOpenAppStartsMainActivity() {
        // The level reaches settings at once, while activeHeightLevel follows later, hence the
        // wait.
        val kb = english().act(ImeUiAction.SelectKeyboardHeightLevel(3))
        assertEquals(3, kb.app.repository.settings.value.keyboardHeightLevel)
        assertTrue(kb.waitUntil { kb.state.activeHeightLevel == 3 })
        // MainActivity must start with extra_open_tab 2; the -1 default marks a missing extra.
        kb.act(ImeUiAction.OpenHostApp(2, null))
        val intent = org.robolectric.Shadows.shadowOf(kb.app).nextStartedActivity
        assertEquals(com.elsalin.ime.MainActivity::class.java.name, intent.component?.className)
        assertEquals(2, intent.getIntExtra("extra_open_tab", -1))
    }

    @Test
    fun calculatorOffersResultAfterEquals() {
        // The offered result may carry a leading = and spaces, which are stripped before comparing
        // with 36; selecting it appends 36 after the =.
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

        // IME_FLAG_NO_PERSONALIZED_LEARNING must turn on incognito mode: the emoji is still
        // committed but not added to recentEmojis.
        val secret = KeyboardHarness().start(imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING)
        assertTrue(secret.state.isIncognitoMode)
        secret.act(ImeUiAction.CommitExpressionEmoji("🐱", null))
        assertEquals("🐱", secret.text)
        assertFalse("🐱" in secret.app.repository.settings.value.recentEmojis)
    }
    @Test
    fun codetableWubiCommitsAndPinAndBlockReachTheSchemaRules() {
        val kb = wubi()
        // Typed through the codetable engine into librime's wubi86 table (also after the user-data sync).
        assertTrue(kb.state.toString(), kb.waitUntil(60_000) {
            "好" in kb.act(ImeUiAction.ClearFlypyComposing).type("vbg").state.flypyCandidates.map { it.text }
        })
        // Pin and block both land in the active schema's shadow rules, with the pin keyed by the
        // current code vbg.
        kb.act(ImeUiAction.PinCandidate("好"))
        assertEquals(setOf("好"), kb.state.pinnedWordsForCurrentCode)
        kb.act(ImeUiAction.BlockCandidate("人"))
        // The rules the dictionary settings edit for this schema are the ones the keyboard wrote.
        val rules = kb.app.rimeDataManager.getShadowDictManager("wubi86").loadRules()
        assertEquals(listOf("好"), rules.pinnedByCode["vbg"])
        assertEquals(setOf("人"), rules.blockedWords)
        kb.act(ImeUiAction.SelectFlypyCandidate(kb.state.flypyCandidates.indexOfFirst { it.text == "好" }))
        assertEquals("好", kb.text)
    }

    @Test
    fun codetableReverseSplitJoinsTwoBriefCodes() {
        // A package whose typefree.toml turns reverse split on: "wqa" has no entry, so 你 (wq) + 工 (a).
        val files = mapOf(
            "rs.schema.yaml" to "schema:\n  schema_id: rs\n  name: RS\nengine:\n  processors:\n    - speller\n    - selector\n" +
                "    - express_editor\n  segmentors:\n    - abc_segmentor\n  translators:\n    - table_translator\n" +
                "speller:\n  alphabet: abcdefghijklmnopqrstuvwxyz\ntranslator:\n  dictionary: rs\n  enable_sentence: false\n  enable_completion: false\n",
            "rs.dict.yaml" to "---\nname: rs\nversion: \"1\"\n...\n工\ta\n你\twq\n",
            "typefree.toml" to "reverse_split_enabled = true\n",
        )
        // The archive is built in memory, one zip entry per map entry holding its text.
        val zip = java.io.ByteArrayOutputStream().also { out ->
            java.util.zip.ZipOutputStream(out).use { z -> files.forEach { (n, t) -> z.putNextEntry(java.util.zip.ZipEntry(n)); z.write(t.toByteArray()) } }
        }
        // The package is imported in prepare, before RIME_CUSTOM is selected.
        val kb = chinese(InputScheme.RIME_CUSTOM) {
            runBlocking { it.app.rimeDataManager.importEnhancedSchemaPackage(zip.toByteArray().inputStream()) }
        }
        // The joined 你工 must appear as a single candidate and commit both characters at once.
        kb.pick("wqa", "你工")
        assertEquals("你工", kb.text)
    }

    @Test
    fun flypyDirectCommandOffersTodaysDate() {
        val kb = KeyboardHarness().start()
        // Unlike chinese, this skips waitForRime and sets the scheme after start.
        kb.settings { it.copy(flypyEnabled = true, inputScheme = InputScheme.FLYPY_TABLE) }
            .act(ImeUiAction.SelectTab(KeyboardTabMode.QWERTY)).type("orq")
        // LocalDate.toString gives the ISO yyyy-MM-dd form that the candidate must match.
        val today = java.time.LocalDate.now().toString()
        val i = kb.state.flypyCandidates.indexOfFirst { it.text == today }
        assertTrue(kb.state.flypyCandidates.toString(), i >= 0)
        kb.act(ImeUiAction.SelectFlypyCandidate(i))
        assertEquals(today, kb.text)
    }

    @Test
    fun emojiSuggestedAfterCommittedWord() {
        val kb = chinese(InputScheme.RIME_PINYIN)
        // Suggestions are checked only after the emoji keyword table holds keywords.
        assertTrue(kb.waitUntil { kb.service.typingController.emojiSuggestionEngine.loadedKeywordCount > 0 })
        kb.pick("kaixin", "开心")
        assertTrue(kb.state.postCommitEmojiSuggestions.toString(), "😊" in kb.state.postCommitEmojiSuggestions)
        // Selecting the post-commit emoji must append it and put it first in recentEmojis.
        kb.act(ImeUiAction.SelectPostCommitEmoji("😊"))
        assertEquals("开心😊", kb.text)
        assertEquals("😊", kb.app.repository.settings.value.recentEmojis.first())
    }

    @Test
    fun keyGestureBoundInSettingsRunsItsAction() {
        val kb = english()
        // The profile keeps the default long-press map and adds a swipe-up on q that commits the
        // pair < and >.
        val base = KeyGestureConfig.defaultProfile(true)
        val custom = KeyGestureProfile(
            base.swipeUpMap + ('q' to KeyGestureBinding(KeyGestureActionType.COMMIT_PAIRED, "<", ">")),
            base.longPressMap,
        )
        // The profile is stored through toDeltaJson; fromJson below rebuilds the full profile on
        // the defaults.
        kb.settings { it.copy(customKeyGesturesJson = KeyGestureConfig.toDeltaJson(custom)) }
        // What KeyboardScreen builds from the settings and hands to the keys.
        val s = kb.app.repository.settings.value
        val profile = KeyGestureConfig.fromJson(
            s.customKeyGesturesJson,
            KeyGestureConfig.defaultProfile(kb.state.isFlypyChineseMode, s.qwertyShowNumberRow),
        )
        // Trace: hi, then the q swipe commits <> with the cursor between the halves, then b gives
        // hi<b>.
        kb.type("hi").act(ImeUiAction.TriggerKeyGesture(profile.resolveSwipeUp('q')!!)).type("b")
        assertEquals("hi<b>", kb.text)
        // The default long-press bindings of a and then x must together empty the field and leave
        // its former text on the system clipboard.
        kb.act(ImeUiAction.TriggerKeyGesture(profile.resolveLongPress('a')!!))
            .act(ImeUiAction.TriggerKeyGesture(profile.resolveLongPress('x')!!))
        assertEquals("", kb.text)
        assertEquals("hi<b>", kb.service.readSystemClipboardText())
    }

    @Test
    fun stylePickerSavesManualStyleAndAutoFollowsEditor() {
        // ToggleStylePicker expands the picker; choosing a manual style must collapse it again.
        val kb = KeyboardHarness().start().act(ImeUiAction.ToggleStylePicker)
        assertTrue(kb.state.isStylePickerExpanded)
        val formal = DefaultPresets.defaultStyles().first { it.id == "formal_doc" }
        kb.act(ImeUiAction.SelectManualStyle(formal))
        assertFalse(kb.state.isStylePickerExpanded)
        // resolveActiveStyle returns the style with a flag, false for this manual choice and true
        // once auto style is selected.
        assertEquals(formal.id to false, kb.app.repository.resolveActiveStyle(kb.state.targetPackage).let { it.first.id to it.second })
        kb.act(ImeUiAction.SelectAutoStyle)
        // Under auto style, restarting with an email-subject input type must resolve to
        // formal_doc, and a plain start to smart_default.
        kb.start(inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT)
        assertEquals("formal_doc" to true, kb.app.repository.resolveActiveStyle(kb.state.targetPackage, kb.state.currentInputType).let { it.first.id to it.second })
        kb.start()
        assertEquals("smart_default" to true, kb.app.repository.resolveActiveStyle(kb.state.targetPackage, kb.state.currentInputType).let { it.first.id to it.second })
    }

    @Test
    fun inlineAutofillRequestAndResponseReachTheState() {
        val kb = KeyboardHarness().start()
        // The request must allow 6 suggestions; its first presentation spec is reused for an
        // autofill suggestion of TYPE_SUGGESTION.
        val request = kb.service.onCreateInlineSuggestionsRequest(Bundle())!!
        assertEquals(6, request.maxSuggestionCount)
        val info = InlineSuggestionInfo.newInlineSuggestionInfo(
            request.inlinePresentationSpecs[0], InlineSuggestionInfo.SOURCE_AUTOFILL,
            arrayOf("username"), InlineSuggestionInfo.TYPE_SUGGESTION, false,
        )
        // The session id is read before the response so the check can see it rise; after idle, no
        // inflation may be pending.
        val before = kb.state.inlineAutofillState.sessionId
        assertTrue(kb.service.onInlineSuggestionsResponse(
            InlineSuggestionsResponse.newInlineSuggestionsResponse(listOf(InlineSuggestion.newInlineSuggestion(info))),
        ))
        kb.idle()
        val st = kb.state.inlineAutofillState
        assertTrue(st.sessionId > before)
        assertFalse(st.hasPendingInflation)
    }

    @Test
    fun keyFeedbackPlaysTheThemeSoundPack() {
        // The quick theme's synthesized sound pack plays for a key's programmatic feedback.
        val kb = english().act(ImeUiAction.SelectQuickKeyboardTheme(BuiltinThemeCatalog.MECHA_CYBER_NEON.id))
        // The pack is synthesized into the cache directory in the background; the test waits for
        // return.wav to exist and then pauses 300 ms.
        val pack = File(kb.app.cacheDir, "tf_synth_packs_v1/${BuiltinThemeCatalog.MECHA_CYBER_NEON.soundPackId.wireCode}")
        assertTrue(kb.waitUntil { File(pack, "return.wav").isFile })
        Thread.sleep(300)
        // The SoundPool is reached by reflection through the lazy keyFeedbackController delegate
        // and its synthSoundPool and soundPool fields, so renaming any of them breaks this test.
        val pool = kb.service.javaClass.getDeclaredField("keyFeedbackController\$delegate")
            .apply { isAccessible = true }.get(kb.service).let { (it as Lazy<*>).value!! }
            .let { c -> c.javaClass.getDeclaredField("synthSoundPool").apply { isAccessible = true }.get(c) }
            .let { p -> p.javaClass.getDeclaredField("soundPool").apply { isAccessible = true }.get(p) as SoundPool }
        kb.type("hel")
        // Playbacks from typing hel are cleared, so only the suggestion pick counts; any of
        // alpha_0 to alpha_3 is accepted.
        shadowOf(pool).clearPlayed()
        kb.act(ImeUiAction.SelectEnglishSuggestion(kb.state.englishSuggestions.first()))
        assertTrue((0..3).any { shadowOf(pool).getPathPlaybacks(File(pack, "alpha_$it.wav").path).isNotEmpty() })
    }

    @Test
    fun themeLinkOnClipboardImportsAndQuickThemeSwitches() {
        val theme = BuiltinThemeCatalog.MECHA_CYBER_NEON.copy(id = "shared-neon", name = "Shared neon")
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        app.getSystemService(android.content.ClipboardManager::class.java)!!
            .setPrimaryClip(android.content.ClipData.newPlainText("t", ThemeJsonCodec.encodeThemeShareUri(theme)))
        val kb = KeyboardHarness().start()
        val banner = kb.state.freshClipboardBannerItem
        assertTrue(kb.state.toString(), ThemeJsonCodec.decodeAnyFromClipboardOrScan(banner?.text) is ThemeJsonCodec.DecodedThemeOrLayout.DecodedTheme)
        kb.act(ImeUiAction.ImportThemeOrLayoutFromClipboard(banner!!.text))
        val s = kb.app.repository.settings.value
        // The imported theme must become the effective theme resolved from settings and the Pro
        // snapshot; the quick switch then sets activeKeyboardThemeId directly.
        assertEquals("shared-neon", ThemeRuntimeResolver.resolveRuntimeState(s, ProEntitlementManager.resolveSnapshot(s)).effectiveTheme?.id)
        kb.act(ImeUiAction.SelectQuickKeyboardTheme("obsidian_dark"))
        assertEquals("obsidian_dark", kb.app.repository.settings.value.activeKeyboardThemeId)
    }

    @Test
    fun ziranmaDoublePinyinTypesNihao() {
        // The NATURAL layout is set in prepare, before the scheme switch, and in it nihk must give
        // 你好.
        val kb = chinese(InputScheme.RIME_DOUBLE_PINYIN_FLYPY) { it.settings { s -> s.copy(doublePinyinLayout = com.elsalin.ime.data.DoublePinyinLayout.NATURAL) } }
        kb.pick("nihk", "你好")
        assertEquals("你好", kb.text)
    }

    @Test
    fun englishQwertyTypesWithoutChineseCandidates() {
        // What the Keyboard tab's "English QWERTY" saves, before the keyboard opens.
        val kb = KeyboardHarness().settings { it.copy(flypyEnabled = true, englishOnlyInput = true) }.start()
        assertTrue(kb.waitForRime())
        kb.act(ImeUiAction.SelectTab(KeyboardTabMode.QWERTY)).type("hello")
        assertFalse(kb.state.isFlypyChineseMode)
        assertEquals("hello", kb.text)
        assertTrue(kb.state.flypyCandidates.toString(), kb.state.flypyCandidates.isEmpty())
    }

    @Test
    fun t9PairedMarkPutsTheCursorBetweenItsHalves() {
        val log = mutableListOf<ImeUiAction>()
        // Clicking “” only logs actions; replayed into a fresh harness, they must put both marks
        // in the field with the cursor at 1, between them.
        ComposeTree.click(t9(log), "“”")
        val kb = KeyboardHarness().start()
        log.forEach { kb.act(it) }
        assertEquals("“”" to 1, kb.text to kb.editText.selectionStart)
    }

    @Test
    fun t9SymbolLayerBackKeyReturnsToTheMainPad() {
        val root = t9(mutableListOf(), numberPad = true)
        // The number pad opens automatically here; 123# enters the symbol layer, and 返回 must bring
        // back the pad that shows 九键.
        ComposeTree.click(root, "123#")
        ComposeTree.click(root, "返回")
        assertTrue(ComposeTree.texts(root).toString(), "九键" in ComposeTree.texts(root))
    }

    @Test
    fun t9EnterLongPressSwitchesToVoice() {
        val log = mutableListOf<ImeUiAction>()
        val root = t9(log)
        // The node with the 換行 label may not carry the long-click action itself, so its ancestors
        // are walked up to the first node that does.
        ComposeTree.nodes(root).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "换行" } }
            .let { n -> generateSequence(n) { it.parent }.first { SemanticsActions.OnLongClick in it.config } }
            .config[SemanticsActions.OnLongClick].action?.invoke()
        // The long press must log exactly one action, the switch to the VOICE tab.
        assertEquals(listOf<ImeUiAction>(ImeUiAction.SelectTab(KeyboardTabMode.VOICE)), log)
    }
}
