/*
 * Renders one dictionary row: the item function reads the entry at the given index and builds its
 * selection, enable, edit and delete callbacks from caller-owned states and the repository, then
 * passes them to the card, which only draws and calls back. Selection lives in a set of entry ids
 * that the caller holds. Batch mode decides both what a tap on the card does and which controls
 * the row shows.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.filled.Delete
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

// Row content of the dictionary list: one card per entry, with its selection, toggle, edit and delete actions.
@Composable
internal fun LazyItemScope.DictionaryEntryItem(
    items: List<DictionaryEntry>,
    index: Int,
    validSelectedIds: Set<String>,
    repository: AppRepository,
    context: Context,
    appLang: AppLang,
    isBatchModeState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<String>>,
    editingEntryState: MutableState<DictionaryEntry?>,
    showEditorDialogState: MutableState<Boolean>
) {
    val entry = items[index]
    // Membership is checked against validSelectedIds, not selectedIdsState's current value.
    val selected = entry.id in validSelectedIds
    val isBatchMode = isBatchModeState.value
    // The new set is built from validSelectedIds, so the first toggle drops any ids outside it
    // that selectedIdsState still holds; e.g. valid {a, b} and this entry is b, so the result is
    // {a}.
    val onToggle = {
        selectedIdsState.value = if (selected) validSelectedIds - entry.id else validSelectedIds + entry.id
    }
    // The switch value passes straight to the repository; the card shows entry.enabled, so the
    // switch only moves once the list is given the changed entry.
    val onEnable: (Boolean) -> Unit = { enabled ->
        repository.setDictionaryEntryEnabled(entry.id, enabled)
    }
    // Stores the entry to edit in editingEntryState, then raises showEditorDialogState; both
    // states belong to the caller.
    val onEdit = {
        editingEntryState.value = entry
        showEditorDialogState.value = true
    }
    // The toast uses the term captured in this closure, so the name can still be shown after the
    // entry is removed.
    val onDelete = {
        repository.removeDictionaryEntry(entry.id)
        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "已删除“${entry.term}”",
                "Deleted \"${entry.term}\"",
                "已刪除“${entry.term}”"
            ),
            Toast.LENGTH_SHORT
        ).show()
    }
    DictionaryEntryCard(
        entry = entry,
        isBatchMode = isBatchMode,
        isSelected = selected,
        onToggleSelection = onToggle,
        onToggleEnabled = onEnable,
        onEdit = onEdit,
        onDelete = onDelete
    )
}

/** One hotword: the term and its variants, with selection in batch mode, on/off, edit and delete. */
@Composable
internal fun DictionaryEntryCard(
    entry: DictionaryEntry,
    isBatchMode: Boolean,
    isSelected: Boolean,
    onToggleSelection: () -> Unit,
    onToggleEnabled: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // In batch mode a tap anywhere on the card toggles selection, as the checkbox does; otherwise
    // it opens the editor.
    androidx.compose.material3.Card(
        onClick = if (isBatchMode) onToggleSelection else onEdit,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            if (isBatchMode) {
                androidx.compose.material3.Checkbox(checked = isSelected, onCheckedChange = { onToggleSelection() })
            }
            androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                androidx.compose.material3.Text(entry.term, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                // A blank variants string leaves only the term line; longer variants are cut to
                // one line.
                if (entry.wrongVariants.isNotBlank()) {
                    androidx.compose.material3.Text(
                        entry.wrongVariants,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
            // In batch mode the switch and delete button are hidden, so a row can only be
            // selected.
            if (!isBatchMode) {
                androidx.compose.material3.Switch(checked = entry.enabled, onCheckedChange = onToggleEnabled)
                androidx.compose.material3.IconButton(onClick = onDelete) {
                    androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Delete, contentDescription = null)
                }
            }
        }
    }
}
