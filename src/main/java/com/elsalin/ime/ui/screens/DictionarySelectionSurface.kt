/*
 * Draws a rounded bar with a select-all toggle for the currently filtered dictionary entries and a
 * batch-delete button. The bar holds no state of its own: it writes new selections into the
 * caller's selectedIds and sets showBatchDeleteConfirm to true to ask for a delete confirmation.
 * Every new selection is computed from validSelectedIds. The toggle direction comes from
 * allFilteredSelected, so the caller must keep that flag consistent with filteredEntries and
 * validSelectedIds.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.tr

/**
 * The AnimatedVisibilityScope receiver is not used in this body; the caller passes in both the
 * read-only inputs and the two MutableState holders that this bar writes.
 */
@Composable
internal fun AnimatedVisibilityScope.DictionarySelectionSurface(
    filteredEntries: List<DictionaryEntry>,
    allFilteredSelected: Boolean,
    validSelectedIds: Set<String>,
    selectedIds: MutableState<Set<String>>,
    showBatchDeleteConfirm: MutableState<Boolean>,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // 全选
            Row(
                modifier = Modifier.clickable(enabled = filteredEntries.isNotEmpty()) {
                    // Clicking the row flips the current state. If all filtered entries are
                    // selected, their ids are removed; otherwise they are added. Selections
                    // outside the filter are kept in both cases.
                    val ids = filteredEntries.map { it.id }
                    selectedIds.value = if (allFilteredSelected) {
                        // Example: with validSelectedIds {a,b,x} and filtered ids [a,b], the
                        // result is {x}.
                        validSelectedIds - ids.toSet()
                    } else {
                        // Example: with validSelectedIds {a,x} and filtered ids [a,b], the result
                        // is {a,x,b}. Because the result is a set, the id a is not duplicated.
                        validSelectedIds + ids
                    }
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox applies the same change as a row click, but it takes the direction
                // from the new checked value it receives instead of from allFilteredSelected.
                Checkbox(
                    checked = allFilteredSelected,
                    onCheckedChange = { checked ->
                        val ids = filteredEntries.map { it.id }
                        selectedIds.value = if (checked) {
                            validSelectedIds + ids
                        } else {
                            validSelectedIds - ids.toSet()
                        }
                    },
                )
                Text(
                    text = if (allFilteredSelected) {
                        // The label names the action a tap will perform next. The select-all text
                        // includes the number of filtered entries.
                        tr("取消全选", "Deselect All", "取消全選")
                    } else {
                        tr(
                            "全选 (${filteredEntries.size})",
                            "Select All (${filteredEntries.size})",
                            "全選 (${filteredEntries.size})",
                        )
                    },
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }

            // 删除选中
            Button(
                onClick = { showBatchDeleteConfirm.value = true },
                enabled = validSelectedIds.isNotEmpty(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = Color.White,
                ),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            ) {
                // The count is shown only when something is selected. Otherwise the label stays
                // bare, matching the disabled button.
                Text(
                    if (validSelectedIds.isEmpty()) {
                        tr("删除选中", "Delete Selected", "刪除選中")
                    } else {
                        tr(
                            "删除选中 (${validSelectedIds.size})",
                            "Delete Selected (${validSelectedIds.size})",
                            "刪除選中 (${validSelectedIds.size})",
                        )
                    },
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
