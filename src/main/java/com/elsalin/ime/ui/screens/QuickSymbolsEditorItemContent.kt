/*
 * Renders one quick-symbol row: a badge with the full trigger (the trie's guide key followed by
 * the entry key), a one-line preview, an optional label, and edit and remove buttons. Edit copies
 * the entry into the shared key and value input states so an editor elsewhere can change it.
 * Remove filters this entry's key out of the current trie's entries and passes the rest, along
 * with a localized message, to saveUpdatedEntries.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elsalin.core.ime.coordinator.CommitAction
import com.elsalin.core.ime.overlay.OverlaySymbolEntry
import com.elsalin.core.ime.overlay.SymbolTrie
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun QuickSymbolsEditorItemContent(
    item: OverlaySymbolEntry,
    preview: String,
    localizedItemLabel: String,
    currentTrie: MutableState<SymbolTrie>,
    keyInput: MutableState<String>,
    valueInput: MutableState<String>,
    scope: CoroutineScope,
    rimeDataManager: RimeDataManager,
    schemaId: String,
    onFeedback: (Boolean, String) -> Unit,
    appLang: AppLang,
) {
    // SpaceBetween pushes the info group to the start and the buttons to the end of the full-width
    // row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives this group all the width the button row leaves, so a long preview is
        // cut with an ellipsis instead of squeezing the buttons.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The badge shows the typed sequence: for example, a guide key of ";" and an entry key
            // of "a" show ";a".
            CodetableBadgePill(
                text = currentTrie.value.guideKey + item.key,
                compact = true,
                tone = true,
            )
            // A single ellipsized line keeps every row the same height whatever the preview
            // length.
            Text(
                text = preview,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // An empty label adds no child, so spacedBy inserts no trailing 8.dp gap after the
            // preview.
            if (localizedItemLabel.length > 0) {
                Text(
                    text = localizedItemLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Loads the entry into the key and value inputs for editing
            val onEdit = remember(keyInput, item, valueInput) {
                {
                    // Only the entry key is written, without the guide key prefix shown in the
                    // badge, matching how keys are stored in the trie.
                    keyInput.value = item.key
                    // Paired actions are edited as their left and right text joined together
                    valueInput.value = when (val action = item.action) {
                        is CommitAction.PlainText -> action.text
                        is CommitAction.PairedText -> action.left + action.right
                        else -> item.displayText
                    }
                }
            }
            IconButton(
                onClick = onEdit,
                modifier = Modifier.size(28.dp),
            ) {
                Icon(Icons.Filled.Edit, contentDescription = null)
            }
            // Saves the trie's entries without this item
            val onRemove = remember(currentTrie, item, scope, rimeDataManager, schemaId, onFeedback, appLang) {
                {
                    // The trie is read when the button is clicked, so it reflects any saves made
                    // since composition; every entry with a matching key is dropped, and if none
                    // match, the unchanged list is still saved.
                    val updatedEntries = currentTrie.value.entriesList().filter { it.key != item.key }
                    // The message is picked by appLang from three variants, and each one names the
                    // removed trigger as guide key plus entry key.
                    saveUpdatedEntries(
                        scope,
                        currentTrie,
                        onFeedback,
                        rimeDataManager,
                        schemaId,
                        updatedEntries,
                        AppStrings.pick(
                            appLang,
                            "\u5df2\u79fb\u9664\u5feb\u7b26 " + currentTrie.value.guideKey + item.key,
                            "Removed quick symbol " + currentTrie.value.guideKey + item.key,
                            "\u5df2\u79fb\u9664\u5feb\u7b26 " + currentTrie.value.guideKey + item.key,
                        ),
                    )
                }
            }
            IconButton(
                onClick = onRemove,
                modifier = Modifier.size(28.dp),
            ) {
                Icon(Icons.Filled.Delete, contentDescription = null)
            }
        }
    }
}
