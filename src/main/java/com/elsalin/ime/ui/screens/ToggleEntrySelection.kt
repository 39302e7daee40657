/*
 * Flips one entry's membership in the selection set when invoked.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState

import com.elsalin.ime.data.DictionaryEntry

internal class ToggleEntrySelection(private val isSelected: Boolean, private val validSelectedIds: Set<String>, private val entry: DictionaryEntry, private val selectedIds: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        // The result is built from validSelectedIds rather than the current value, so stale ids
        // drop out. For example, with valid {a,b} and current {a,b,z}, selecting c gives {a,b,c}.
        selectedIds.value = if (isSelected) validSelectedIds - entry.id else validSelectedIds + entry.id
    }
}
