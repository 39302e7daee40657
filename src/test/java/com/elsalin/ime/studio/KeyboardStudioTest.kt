/*
 * Drives the Keyboard tab of MainActivity under Robolectric through StudioUi and ComposeTree. Each
 * test opens a sub-tab with settings seeded by a copy transform, clicks and types by visible text,
 * then checks AppSettings read back from the repository, the Rime bridge or the engine. Steps that
 * wait on Rime deployment, schema switching, imports or toasts poll with StudioUi.waitFor instead
 * of asserting at once. The 4000dp-tall window qualifier lets lazy lists compose rows far down the
 * page, and the text lookups depend on that.
 */
package com.elsalin.ime.studio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.collectAsState
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.ui.screens.DictionaryCardItem
import org.robolectric.Robolectric
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.ime.flypy.FlypyDictionary
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.ime.engine.RimeDeploymentState
import com.elsalin.ime.testing.ComposeTree
import com.elsalin.ime.ui.screens.KeyGestureConfigCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class KeyboardStudioTest {
    /**
     * A getter, so each access reads whatever TypeFreeApp.instance holds at that moment instead of
     * a value captured when the test object was built.
     */
    private val app get() = TypeFreeApp.instance

    /** A11: picking a scheme saves it and deploys its Rime schema; a key-height chip saves the size. */
    @Test
    fun schemeChipSavesAndDeploys() {
        // Seeding RIME_PINYIN makes the later Flypy pick a real change of scheme that has to be
        // saved and redeployed.
        val root = StudioUi.open("Scheme") { it.copy(inputScheme = InputScheme.RIME_PINYIN) }
        // The chip is clicked only after deployment reports Ready.
        StudioUi.waitFor(what = "Rime ready") { app.rimeDataManager.deploymentState.value is RimeDeploymentState.Ready }
        ComposeTree.click(root, "Flypy double")
        assertEquals(InputScheme.RIME_DOUBLE_PINYIN_FLYPY, StudioUi.settings.inputScheme)
        // The bridge switches schema asynchronously, so its active id is polled rather than read
        // once; the engine's scheme is checked only after that.
        StudioUi.waitFor(what = "schema selected") { app.rimeDataManager.rimeBridge.activeSchemaId == "double_pinyin_flypy" }
        assertEquals(InputScheme.RIME_DOUBLE_PINYIN_FLYPY, app.rimeInputEngine.inputScheme)
        // Per the assertion below, this chip stores keyboardHeightLevel 1.
        ComposeTree.click(root, "Tall 107%")
        assertEquals(1, StudioUi.settings.keyboardHeightLevel)
    }

    /** A12: a key's swipe-up bound in the editor is stored as a delta; Reset clears it. */
    @Test
    fun gestureBindAndReset() {
        // Binds Q's swipe-up through the Symbol / Text form with "→" as the text to commit; the
        // saved JSON must decode back to that text.
        val root = saveSwipeUpOnQ("Symbol / Text", "Text to Commit", "→")
        assertEquals("→", swipeUpOnQ()?.text)
        // The enabled note is expected once any custom gesture is stored.
        assertTrue("Custom gestures enabled" in ComposeTree.texts(root))
        // Reset stores an empty string, not a serialized default profile.
        ComposeTree.click(root, "Reset")
        assertEquals("", StudioUi.settings.customKeyGesturesJson)
    }

    /** The Undo form has a label field, so a label left from the text binding can be cleared. */
    @Test
    fun undoGestureLabelCanBeCleared() {
        // An empty string typed into the label field must leave the label asserted below, not a
        // blank one.
        saveSwipeUpOnQ("Undo Commit", "Keycap Label", "")
        assertEquals("撤回", swipeUpOnQ()?.label)
    }

    /** Opens Q's swipe-up editor on an empty gesture profile, picks [form], fills [field] and saves; returns the studio root. */
    private fun saveSwipeUpOnQ(form: String, field: String, value: String): View {
        // An empty gesture JSON starts from no stored bindings, so only the binding made here can
        // be found.
        val root = StudioUi.open("Gestures") { it.copy(customKeyGesturesJson = "") }
        ComposeTree.click(root, "Q")
        val dialog = StudioUi.dialog()
        ComposeTree.click(dialog, form)
        StudioUi.type(dialog, field, value)
        ComposeTree.click(dialog, "Save")
        return root
    }

    /**
     * Tries 'q' before 'Q', so the check holds whichever case the editor stores the key under;
     * returns null when neither is present, which fails the callers' assertions.
     */
    private fun swipeUpOnQ() = KeyGestureConfigCodec.fromJsonOrDefault(StudioUi.settings.customKeyGesturesJson).let { it.swipeUp['q'] ?: it.swipeUp['Q'] }

    /** A13 + A15: the dictionary tab shows Rime's deploy status; a hotword is added and edited there, then deleted. */
    @Test
    fun hotwordAddEditDelete() {
        val root = StudioUi.open("Dictionary") { it.copy(dictionary = emptyList()) }
        // Frames run inside the poll so the lazy list recomposes and the status row, whose text
        // starts with "Rime Ready", appears once deployment finishes.
        StudioUi.waitFor(what = "deploy status") { StudioUi.frames(root); ComposeTree.texts(root).any { it.startsWith("Rime Ready") } }
        ComposeTree.click(root, "Add hotword")
        // An empty label matches the first text field in the dialog, because every string contains
        // "".
        StudioUi.type(StudioUi.dialog(), "", "Kotlin")
        ComposeTree.click(StudioUi.dialog(), "Save")
        // single() fails on zero or several entries; the dictionary was seeded empty, so exactly
        // one new entry is expected.
        val entry = StudioUi.settings.dictionary.single()
        assertEquals("Kotlin", entry.term)
        // Extra frames let the list compose the new "Kotlin" row before it is clicked.
        StudioUi.frames(root)
        ComposeTree.click(root, "Kotlin")
        StudioUi.type(StudioUi.dialog(), "", "KotlinConf")
        ComposeTree.click(StudioUi.dialog(), "Save")
        // Editing must keep the entry's id and change only its term, leaving one id–term pair.
        assertEquals(listOf(entry.id to "KotlinConf"), StudioUi.settings.dictionary.map { it.id to it.term })
        // Deletion goes through the repository directly, not through the tab.
        app.repository.removeDictionaryEntry(entry.id)
        assertTrue(StudioUi.settings.dictionary.isEmpty())
    }

    /** A16: a new slash snippet is saved from the editor and edited from its tile. */
    @Test
    fun snippetAddAndEdit() {
        // Snippets are seeded empty so single() below finds only the new one.
        val root = StudioUi.open("Dictionary") { it.copy(snippets = emptyList()) }
        ComposeTree.click(root, "+ New Snippet")
        val dialog = StudioUi.dialog()
        StudioUi.type(dialog, "Title", "Sign")
        StudioUi.type(dialog, "Code", "/sg")
        StudioUi.type(dialog, "Text", "Best regards")
        ComposeTree.click(dialog, "Save")
        val saved = StudioUi.settings.snippets.single()
        // The value typed into the "Code" field is stored as flypyCode.
        assertEquals("/sg", saved.flypyCode)
        assertEquals("Best regards", saved.content)
        StudioUi.frames(root)
        ComposeTree.click(root, "Sign")
        StudioUi.type(StudioUi.dialog(), "Text", "Kind regards")
        ComposeTree.click(StudioUi.dialog(), "Save")
        // The tile edit keeps the snippet's id and replaces only its content.
        assertEquals(listOf(saved.id to "Kind regards"), StudioUi.settings.snippets.map { it.id to it.content })
    }

    /** The dictionary card's "Restore built-in dictionary" drops an imported codetable. */
    @Test
    fun dictionaryCardRestoresBuiltInDictionary() {
        // Writing a one-line codetable makes the custom dictionary active before the tab opens, so
        // Restore has something to remove.
        FlypyDictionary.getCustomDictFile(app).writeText("abcd\t测试\n")
        val root = StudioUi.open("Dictionary")
        ComposeTree.click(root, "Restore built-in dictionary")
        ComposeTree.click(StudioUi.dialog(), "Restore")
        // Restore reports through a toast, so the test polls the latest toast text before checking
        // the file state.
        StudioUi.waitFor(what = "restore toast") { ShadowToast.getTextOfLatestToast() == "Restored default built-in dictionary" }
        assertFalse(FlypyDictionary.isCustomDictionaryActive(app))
    }

    /** The dictionary card item's table import and restore buttons open their dialogs. */
    @Test
    fun dictionaryCardItemToolsOpenDialogs() {
        // The card is hosted alone in a bare ComponentActivity, so any dialog seen below comes
        // from the card itself.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {}
            // DictionaryCardItem returns a function that takes the LazyItemScope, so it is invoked
            // inside a LazyColumn item.
            val card = DictionaryCardItem(app.rimeDataManager.activeSchemaProfile, AppLang.EN, app.rimeDataManager.deploymentState.collectAsState(),
                app.repository.settings.collectAsState(), false, false, true, launcher, app.flypyDictionary.collectAsState(), app.repository)
            LazyColumn { item { card(this) } }
        }
        val root = activity.window.decorView
        ComposeTree.click(root, "Import Rime (.zip)")
        assertTrue("Import custom codetable" in ComposeTree.texts(StudioUi.dialog()))
        // Cancel closes the import dialog, so the next latest dialog is the restore confirmation.
        ComposeTree.click(StudioUi.dialog(), "Cancel")
        ComposeTree.click(root, "Restore built-in dictionary")
        assertTrue("Restore built-in dictionary?" in ComposeTree.texts(StudioUi.dialog()))
    }

    /** A file that is not a Rime dictionary, picked as pinyin user dictionary, ends in a failure toast; the tab goes on. */
    @Test
    fun badPinyinUserDictShowsFailure() {
        val root = StudioUi.open("Dictionary")
        // The content view's first child carries the MainActivity as its context; shadowOf needs
        // that Activity to answer the picker it started.
        val activity = root.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).context as Activity
        val uri = Uri.parse("content://test.docs/words.txt")
        // Registers plain text for the URI, so the import reads a file that is not a Rime
        // dictionary.
        shadowOf(app.contentResolver).registerInputStream(uri, "just words\n".byteInputStream())
        ComposeTree.click(root, "Sync & Custom Pinyin Lexicon")
        // The picker started by the click is answered with RESULT_OK and the URI, which hands the
        // file to the app's result callback.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        StudioUi.waitFor(what = "failure toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Failed to import Pinyin dict") == true }
        // Switching to Scheme and finding its section title shows the studio keeps working after
        // the failed import.
        ComposeTree.click(root, "Scheme")
        assertTrue("Keyboard size & feel" in ComposeTree.texts(root))
    }
}
