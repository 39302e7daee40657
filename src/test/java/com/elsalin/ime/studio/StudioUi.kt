/*
 * Opens MainActivity with seeded settings on a chosen tab and sub-tab, then works it through the
 * Compose semantics tree. open is the entry point; frames composes items of lazy lists, dialog
 * returns the newest dialog's root, type sets a text field found by label, and waitFor polls
 * background work. settings always reads the repository's current value, so writes made by clicks
 * are visible once the looper has idled.
 */
package com.elsalin.ime.studio

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.elsalin.ime.MainActivity
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.testing.ComposeTree
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** Opens a tab of MainActivity (the Keyboard tab unless told) on a sub-tab and works its dialogs (test helper). */
object StudioUi {
    val repository get() = TypeFreeApp.instance.repository
    val settings: AppSettings get() = repository.settings.value

    fun open(subTab: String, tab: String = "Keyboard", setup: (AppSettings) -> AppSettings = { it }): View {
        // English, consent and finished onboarding are applied before setup, so the activity skips
        // first-run screens and labels match the English strings; setup can still override them.
        repository.updateSettings { setup(it.copy(appLanguage = "en", privacyPolicyAccepted = true, onboardingCompleted = true)) }
        // Built only after settings are written, so the activity starts from them.
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        ComposeTree.click(root, tab)
        ComposeTree.click(root, subTab)
        frames(root)
        return root
    }

    /** Lets a few frames run, so lazy lists measure and compose their items. */
    fun frames(root: View) = repeat(5) {
        composeRoots(root).forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Uses the most recently created dialog; the !! fails when no dialog exists.
     */
    fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun subtree(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap { subtree(it) }

    /** Types [text] into the first text field whose label contains [label]. */
    fun type(root: View, label: String, text: String) {
        // The label is searched in the field node and all its descendants, where the label text
        // sits; an empty label matches the first field.
        val node = ComposeTree.nodes(root).first { it.config.getOrNull(SemanticsActions.SetText) != null && subtree(it).any { t -> t.contains(label) } }
        // Sets the text through the SetText action rather than key events, then idles so state
        // changes are applied.
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        ComposeTree.idle()
    }

    fun waitFor(timeoutMs: Long = 15_000, what: String, cond: () -> Boolean) {
        // Wall-clock deadline; the condition is checked before the first sleep, and after 15
        // seconds by default the wait fails with an error naming what.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) error("timed out waiting for $what")
            Thread.sleep(50)
            ComposeTree.idle()
        }
    }
}
