package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elsalin.core.ime.importer.CustomUserPhraseFileEditor
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.ime.engine.RimeDataManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows one user phrase as a code badge plus its word. The trailing button hands this entry and
 * its current isTopPinned value to toggleTopPinnedEntry.
 */
@Composable
internal fun UserPhraseEntryRow(
    scope: CoroutineScope,
    manager: RimeDataManager,
    schemaId: String,
    item: CustomUserPhraseFileEditor.UserPhraseEntry,
    isTopPinned: Boolean,
    onFeedback: (Boolean, String) -> Unit,
    appLang: AppLang,
    entries: MutableState<List<CustomUserPhraseFileEditor.UserPhraseEntry>>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives this inner row only the width left after the 28dp button. A long word is
        // then cut with an ellipsis instead of pushing the button off the row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LocalizedCodetableBadgePill(item.code, true, true)
            Text(
                text = item.word,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        IconButton(
            onClick = {
                scope.launch {
                    toggleTopPinnedEntry(
                        onFeedback = onFeedback,
                        appLang = appLang,
                        item = item,
                        manager = manager,
                        schemaId = schemaId,
                        scope = scope,
                        isTopPinned = isTopPinned,
                        entries = entries,
                    )
                }
            },
            modifier = Modifier.size(28.dp),
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
