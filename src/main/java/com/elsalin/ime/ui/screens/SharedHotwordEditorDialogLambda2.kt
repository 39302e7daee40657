/*
 * Renders one hotword entry as a card with its term, a source label, an enable switch, optional
 * variants and note lines, and Edit and Delete actions. The card holds no state of its own. The
 * switch shows entry.enabled and passes the new value to onToggle, so it only changes once the
 * caller recomposes with an updated entry. None of the callbacks receives the entry, so the caller
 * must bind them to this specific entry.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Suppress("FunctionName")
@Composable
internal fun SharedHotwordEntryCard(
    entry: DictionaryEntry,
    onToggle: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Only AUTO_LEARNED gets the emerald highlight. Every other source, MANUAL included, is
    // labelled as manual in the neutral variant color.
    val isAutoLearned = entry.source == com.elsalin.ime.data.DictionarySource.AUTO_LEARNED

    SettingsGroupCard {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives the term column all the width the switch does not use. The term
                // has no line limit, so a long term wraps, and the row's Top alignment keeps the
                // switch beside its first line.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = entry.term,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // 来源标签：自动学习用强调色显示
                    Text(
                        text = if (isAutoLearned) {
                            tr("✨ 自动学习", "✨ Auto-Learned", "✨ 自動學習")
                        } else {
                            tr("手动添加", "Manual", "手動新增")
                        },
                        modifier = Modifier
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isAutoLearned) TypeFreeEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // onToggle is passed straight through, so the switch position depends entirely on
                // the entry the caller supplies.
                Switch(
                    checked = entry.enabled,
                    onCheckedChange = onToggle,
                )
            }

            // isNotBlank hides the row both when the variants are empty and when they are only
            // whitespace. Entries saved through the editor dialog never keep blank items.
            if (entry.wrongVariants.isNotBlank()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = tr("错听:", "Wrong:", "錯聽:"),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The stored string is shown unchanged, for example "compose, compost, com
                    // pose". It is not split into separate chips.
                    Text(
                        text = entry.wrongVariants,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }

            // Like the variants, a blank note produces no text, so the card shrinks to the term,
            // label and actions.
            if (entry.note.isNotBlank()) {
                Text(
                    text = entry.note,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Arrangement.End pushes both action buttons to the right edge. The spacer then keeps
            // 12dp between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End,
            ) {
                TextButton(onClick = onEdit) {
                    Text(tr("编辑", "Edit", "編輯"))
                }
                Spacer(Modifier.width(12.dp))
                // Delete calls onDelete directly; this card asks for no confirmation.
                TextButton(onClick = onDelete) {
                    Text(tr("删除", "Delete", "刪除"))
                }
            }
        }
    }
}
