/*
 * Reads and drives Compose screens without ui-test: it finds every ViewRootForTest under a view,
 * walks each unmerged semantics tree, and acts through semantics actions. Every lookup idles the
 * main looper first, so pending recompositions land before nodes are read, and click idles again
 * after its action.
 */
package com.elsalin.ime.testing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf

/** Reads and clicks a Compose screen under Robolectric through its semantics tree (no ui-test). */
object ComposeTree {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Collects the unmerged tree depth-first, parents before children, so text inside a button is
     * its own node.
     */
    fun nodes(root: View): List<SemanticsNode> {
        idle()
        val out = ArrayList<SemanticsNode>()
        composeRoots(root).forEach { collect(it.semanticsOwner.unmergedRootSemanticsNode, out) }
        return out
    }

    /**
     * Takes only each node's own text and content description; since nodes lists every node, each
     * string appears once per node holding it.
     */
    fun texts(root: View): List<String> = nodes(root).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** Clicks the first clickable node whose own or descendants' text is [text], else contains it. */
    fun click(root: View, text: String) {
        // Only nodes with an OnClick action qualify; their whole subtree counts as their text.
        val clickable = nodes(root).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        // Exact match wins over substring, so "Save" finds a Save button before "Save & Apply"; in
        // parent-first order an outer clickable containing the text is chosen before an inner one.
        val node = clickable.firstOrNull { node -> subtreeTexts(node).any { it == text } }
            ?: clickable.firstOrNull { node -> subtreeTexts(node).any { it.contains(text) } }
            ?: error("No clickable node with text '$text' among ${texts(root)}")
        // A null action is skipped without error.
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    private fun subtreeTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap { subtreeTexts(it) }

    private fun collect(node: SemanticsNode, out: MutableList<SemanticsNode>) {
        out += node
        node.children.forEach { collect(it, out) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }
}
