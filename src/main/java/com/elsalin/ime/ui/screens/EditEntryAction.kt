/*
 * Opens the editor for one entry by storing it as the entry being edited and raising the dialog
 * flag.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState

import com.elsalin.ime.data.DictionaryEntry

internal class EditEntryAction(private val entry: DictionaryEntry, private val editingEntry: MutableState<DictionaryEntry?>, private val showEditorDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        editingEntry.value = entry
        showEditorDialog.value = true
    }
}
