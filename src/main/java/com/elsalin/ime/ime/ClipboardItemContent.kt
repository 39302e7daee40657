/*
 * Renders the clipboard entry at a grid index as a ClipboardItemCard, routing taps, pinning and
 * deletion to callbacks that receive that entry's text or id.
 */
package com.elsalin.ime.ime

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elsalin.ime.data.ClipboardEntry

private class ClipboardItemContent(
    private val items: List<ClipboardEntry>,
    private val nowMs: Long,
    private val onPasteText: (String) -> Unit,
    private val onTogglePin: (String) -> Unit,
    private val onDeleteItem: (String) -> Unit,
    private val bigBangEntry: MutableState<ClipboardEntry?>,
) {
  @Composable
  fun invoke(scope: LazyGridItemScope, index: Int) {
    val entry = items[index]
    // A chip click forwards whatever string the card supplies, while a card click pastes the whole
    // entry text; split-word only stores the entry in bigBangEntry.
    ClipboardItemCard(
        entry = entry,
        now = nowMs,
        onClick = { onPasteText(entry.text) },
        onChipClick = onPasteText,
        onSplitWord = { bigBangEntry.value = entry },
        onTogglePin = { onTogglePin(entry.id) },
        onDelete = { onDeleteItem(entry.id) },
    )
  }
}
