/*
 * Draws one row for a user phrase, with a badge showing the entry's code and the phrase text on
 * the left and a small icon button on the right. Pressing the button starts a coroutine in the
 * caller's scope. That coroutine hands the entry, schema id, pin flag, manager, feedback callback
 * and shared entries state to userPhraseEntryAction. The composable holds no state of its own. The
 * entries MutableState belongs to the caller and is passed through unchanged, so anything the
 * action writes to it is seen by the screen that owns it.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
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
 * 用户词条单项行：左侧为编码徽标与词条文字，右侧为操作按钮，
 * 点击后在 [scope] 中启动该词条的后台操作。
 */
@Composable
internal fun UserPhraseEntryRow(
    scope: CoroutineScope,
    manager: RimeDataManager,
    schemaId: String,
    entry: CustomUserPhraseFileEditor.UserPhraseEntry,
    isTopPinned: Boolean,
    onFeedback: (Boolean, String) -> Unit,
    lang: AppLang,
    entries: MutableState<
        List<CustomUserPhraseFileEditor.UserPhraseEntry>,
    >,
) {
    // The outer row spans the full width and uses SpaceBetween, so the badge and text sit at the
    // start and the button is pushed to the end edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this group only the width left after the button is measured, so a long
        // word is cut off instead of pushing the button out of the row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CodetableBadgePill(entry.code, true, true)
            // One line with an ellipsis keeps every row the same height, however long the phrase
            // is.
            Text(
                text = entry.word,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // onClick only launches and returns at once; the action runs in scope, so it continues
        // past recomposition but stops if scope is cancelled.
        IconButton(
            modifier = Modifier.size(28.dp),
            onClick = {
                scope.launch {
                    // The same scope is passed on, so the action can start further work that
                    // shares the caller's lifetime.
                    userPhraseEntryAction(
                        onFeedback = onFeedback,
                        lang = lang,
                        entry = entry,
                        manager = manager,
                        schemaId = schemaId,
                        scope = scope,
                        isTopPinned = isTopPinned,
                        entries = entries,
                    )
                }
            },
        ) {
            Icon(
                Icons.Filled.MoreVert,
                contentDescription = null,
            )
        }
    }
}
