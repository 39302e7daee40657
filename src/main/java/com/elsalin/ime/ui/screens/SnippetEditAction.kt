/*
 * Opens the snippet dialog for editing: it stores the bound snippet in the shared editing state,
 * then raises the dialog flag.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import com.elsalin.ime.data.SnippetEntry

internal class SnippetEditAction(
    private val snip: SnippetEntry,
    private val editingSnippet: MutableState<SnippetEntry?>,
    private val showSnippetDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingSnippet.value = snip
        showSnippetDialog.value = true
    }
}
