/*
 * Runs the Home history list against a local AI provider server started from
 * stubs/ai-provider/server.py, with speech and language settings pointed at it. History records
 * are seeded through the repository. The test then filters, searches, copies, repolishes, retries
 * from saved audio, deletes and clears all, checking the screen through ComposeTree and the
 * repository state. A second test checks the ready Home layout. The helpers find fields and
 * buttons by the text in their semantics subtree, and dialogTexts polls until a dialog with a
 * given title shows.
 */
package com.elsalin.ime.home

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.elsalin.ime.MainActivity
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.testing.AppHarness
import com.elsalin.ime.testing.ComposeTree
import com.elsalin.ime.testing.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** A7: the Home history list: filter, search, copy, repolish, retry from audio, delete, clear all. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h12000dp")
class HistoryTest {
    /**
     * The recording made for the retry-from-audio step is written here.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun historyActions() {
        val app = TypeFreeApp.instance
        val repo = app.repository
        // The path of this recording goes into the third record, the only one that can be retried
        // from audio.
        val wav = speechWav("hello world", tmp.root)
        // use closes the server when the block ends, even if an assertion fails.
        StandInServer("stubs/ai-provider/server.py").use { server ->
            repo.updateSettings {
                it.copy(
                    appLanguage = "en", privacyPolicyAccepted = true, onboardingCompleted = true,
                    sttConfig = SttConfig(presetId = "custom", baseUrl = "${server.baseUrl}/v1", model = "whisper-1"),
                    llmConfig = LlmConfig(presetId = "custom", baseUrl = "${server.baseUrl}/v1", model = "stand-in"),
                )
            }
            // The list shows the newest record first, so "Hello there." is the top card. Copy,
            // Repolish, Retry audio and Delete below all act on it.
            repo.addHistory(HistoryRecord(targetAppName = "Notes", rawTranscript = "alpha note", polishedText = "Alpha note."))
            repo.addHistory(HistoryRecord(intentMode = VoiceIntentMode.TRANSLATE, rawTranscript = "bonjour", polishedText = "Good morning."))
            repo.addHistory(HistoryRecord(rawTranscript = "hello there", polishedText = "Hello there.", audioFilePath = wav.path))
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val root = activity.window.decorView
            scrollHomeTo(root, 5)

            // The Translate filter counts and shows only the one TRANSLATE record.
            ComposeTree.click(root, "Translate (1)")
            assertEquals(listOf("Good morning."), shown(root))
            ComposeTree.click(root, "All (3)")
            setText(root, "Search history", "alpha")
            assertEquals(listOf("Alpha note."), shown(root))
            // The search field now shows "alpha", so it is found by that text and emptied.
            setText(root, "alpha", "")
            assertEquals(3, shown(root).size)

            // clickInner picks the first matching button in screen order, which belongs to the top
            // card.
            clickInner(root, "Copy")
            val clip = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals("Hello there.", clip.primaryClip!!.getItemAt(0).text.toString())

            clickInner(root, "Repolish")
            val repolished = dialogTexts("Repolish")
            // The repolished text from the server must equal "Hello there." exactly, case
            // included.
            assertTrue(repolished.toString(), repolished.any { it.equals("Hello there.", ignoreCase = false) })
            ComposeTree.click(ShadowDialog.getLatestDialog().window!!.decorView, "Close")

            clickInner(root, "Retry audio")
            val retried = dialogTexts("Retry from audio")
            // Before (the record) and after (the stand-in's transcript of the saved recording, polished).
            assertEquals("Hello there.", retried[1])
            // The retry result is the server's transcript of the recording after polishing: any
            // non-blank text that ends with a full stop.
            assertTrue(retried.toString(), retried[2].isNotBlank() && retried[2].endsWith("."))
            ComposeTree.click(ShadowDialog.getLatestDialog().window!!.decorView, "Copy result")

            // Deleting the top card leaves the other two, newest first.
            clickInner(root, "Delete")
            assertEquals(listOf("Good morning.", "Alpha note."), repo.history.value.map { it.polishedText })

            // There must be stats before the clear, so their removal below can be seen.
            assertTrue(repo.dailyStatsStore.listAllRecords().isNotEmpty())
            ComposeTree.click(root, "Clear all history")
            val dialog = ShadowDialog.getLatestDialog().window!!.decorView
            // Ticks the dialog's checkbox, the first toggleable node. With it ticked, clearing
            // also resets the stats, as checked below.
            ComposeTree.nodes(dialog).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
                .config[SemanticsActions.OnClick].action?.invoke()
            ComposeTree.click(dialog, "Clear all")
            assertTrue(repo.history.value.isEmpty())
            assertTrue(repo.dailyStatsStore.listAllRecords().isEmpty())
            assertFalse(ComposeTree.texts(root).contains("Alpha note."))
        }
    }

    /** Home once all is set up: the wizard folds to its ready bar, the poster draws only the ticked modules, a search with no match offers Clear Filters. */
    @Test
    fun readyHomeFoldsTheWizardPostersTickedModulesAndClearsANoMatchSearch() {
        val repo = TypeFreeApp.instance.repository
        // With the keyboard enabled and selected and the microphone allowed, setup counts as
        // complete.
        AppHarness.enableAndSelectKeyboard()
        shadowOf(AppHarness.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // This URL only fills in the provider settings; no step in this test sends a request to
        // it.
        val local = "http://127.0.0.1:9/v1"
        repo.updateSettings {
            it.copy(
                appLanguage = "en", privacyPolicyAccepted = true, onboardingCompleted = true,
                sttConfig = SttConfig(presetId = "custom", baseUrl = local), llmConfig = LlmConfig(presetId = "custom", baseUrl = local),
            )
        }
        repo.addHistory(HistoryRecord(polishedText = "Alpha note."))
        val root = AppHarness.launch().window.decorView
        val wizard = "3-Step Keyboard Setup"
        assertFalse(wizard in ComposeTree.texts(root))
        // Tapping the ready bar opens the folded wizard again.
        ComposeTree.click(root, "Ready · ")
        assertTrue(wizard in ComposeTree.texts(root))

        ComposeTree.click(root, "Share poster")
        val studio = ShadowDialog.getLatestDialog().window!!.decorView
        // Turning the module off leaves its name only on its chip, so the text appears once.
        ComposeTree.click(studio, "Voice × Keys")
        // Left only on its chip, no longer a section of the poster.
        assertEquals(1, ComposeTree.texts(studio).count { it == "Voice × Keys" })
        ComposeTree.click(studio, "Close")

        // A scroll makes the list measure again (no frames are drawn here), which brings in new rows.
        setText(root, "Search history", "zzz")
        scrollHomeTo(root, 6)
        ComposeTree.click(root, "Clear Filters")
        scrollHomeTo(root, 6)
        assertEquals(listOf("Alpha note."), shown(root))
    }

    /**
     * shown keeps only these record texts, in their on-screen order, so other labels do not affect
     * the list checks.
     */
    private val polished = setOf("Alpha note.", "Good morning.", "Hello there.")

    private fun shown(root: View) = ComposeTree.texts(root).filter { it in polished }

    /**
     * Polls for up to 60 seconds, idling Compose on each round, until the latest showing dialog
     * contains the title. Then it returns all of that dialog's texts.
     */
    private fun dialogTexts(title: String): List<String> {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            ComposeTree.idle()
            val texts = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { ComposeTree.texts(it) }.orEmpty()
            if (texts.contains(title)) return texts
            check(System.currentTimeMillis() < end) { "no '$title' dialog" }
            // The short sleep lets background work, such as the request to the server, go on
            // between polls.
            Thread.sleep(50)
        }
    }

    /** Types into the field that shows [shows] (its placeholder or its current text). */
    private fun setText(root: View, shows: String, text: String) {
        // A field matches when it accepts SetText and shows the given text anywhere in its
        // subtree, whether as placeholder or as current value.
        val node = ComposeTree.nodes(root).first { it.config.getOrNull(SemanticsActions.SetText) != null && shows in subtree(it) }
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        ComposeTree.idle()
    }

    /** Clicks the innermost clickable holding [text] (the record cards are clickable themselves). */
    private fun clickInner(root: View, text: String) {
        val clickable = ComposeTree.nodes(root).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && subtree(it, true).any { t -> t.contains(text) } }
        // Keeps the clickable that no other matching clickable sits under. A candidate is dropped
        // when another candidate has it among its ancestors. For example, a card and its Copy
        // button both match "Copy", and since the card is an ancestor of the button, only the
        // button remains.
        val node = clickable.first { n -> clickable.none { it !== n && it.parent?.let { p -> generateSequence(p) { x -> x.parent }.any { a -> a.id == n.id } } == true } }
        node.config[SemanticsActions.OnClick].action?.invoke()
        ComposeTree.idle()
    }

    /**
     * Gathers a node's Text entries and EditableText, plus its content descriptions when asked,
     * and then does the same for every child.
     */
    private fun subtree(node: SemanticsNode, descriptions: Boolean = false): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            (if (descriptions) node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() else emptyList()) +
            node.children.flatMap { subtree(it, descriptions) }
}
