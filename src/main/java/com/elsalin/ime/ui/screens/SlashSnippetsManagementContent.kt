/*
 * Draws the slash-snippet section of a settings screen as a Compose column: a title with enabled
 * and total counts, an add button, a usage hint, an optional search field, and then a sample
 * loader, a no-match message or a two-column grid of snippet tiles. The caller owns all UI state
 * and passes it in as MutableState values plus ready-made lists; this code only reads those lists
 * and writes the states. Every change to stored snippets goes through repository.updateSettings
 * with a transform of the current settings, so toggles and deletes match entries by id in the
 * current list rather than in the list captured here. Toasts confirm loading samples and deleting
 * a snippet.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr

/**
 * The three lists serve different jobs: snippets drives the counts, the search-field threshold and
 * the empty case; visibleSnippets is what the grid draws and what the no-match case tests;
 * filteredSnippets only decides whether the More/Less button appears.
 */
internal class SlashSnippetsManagementContent(
    private val snippets: List<SnippetEntry>,
    private val searchQuery: MutableState<String>,
    private val visibleSnippets: List<SnippetEntry>,
    private val editingSnippet: MutableState<SnippetEntry?>,
    private val showSnippetDialog: MutableState<Boolean>,
    private val repository: AppRepository,
    private val context: Context,
    private val appLang: AppLang,
    private val filteredSnippets: List<SnippetEntry>,
    private val expandedAll: MutableState<Boolean>,
) {
    /**
     * Reading the MutableState values during composition means a change to the query, the dialog
     * flag or the expand flag makes this content recompose.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // With five snippets of which three are enabled, the title reads "/ Snippets (3/5)".
        val enabledCount = snippets.count { it.enabled }
        // tr takes three variants of the same text, in the same order as the AppStrings.pick calls
        // below that also receive appLang.
        val slashSnippetsTitle = tr(
            "/ 编码短语 ($enabledCount/${snippets.size})",
            "/ Snippets ($enabledCount/${snippets.size})",
            "/ 編碼片語 ($enabledCount/${snippets.size})",
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = slashSnippetsTitle,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Clearing editingSnippet before opening the dialog means the dialog gets no
                // snippet; without the reset it would receive whichever snippet was last tapped.
                FilledTonalButton(
                    onClick = {
                        editingSnippet.value = null
                        showSnippetDialog.value = true
                    },
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    Text("/ Snippets")
                }
            }
            Text(
                text = tr(
                    "空闲态上滑句号（.）出 / 触发短码（如 /sd、/yx），亦可语音口令展开；点击下方卡片可编辑或删除",
                    "Swipe up on period (.) when idle to type `/` codes (e.g. /sd, /yx) or trigger by voice; tap any card to edit or delete",
                    "閒置時上滑句號（.）輸入 / 觸發短碼（如 /sd、/yx），亦可語音口令展開；點選下方卡片可編輯或刪除",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 17.sp,
            )
            // The field only appears with more than four snippets; with four or fewer it is
            // hidden, but searchQuery keeps whatever text it already held.
            if (snippets.size > 4) {
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    // Clear button only while a query is entered
                    trailingIcon = if (searchQuery.value.isNotEmpty()) {
                        {
                            // Setting the query to empty also removes this icon on the next
                            // composition, because the trailing icon is null for an empty query.
                            IconButton(onClick = { searchQuery.value = "" }) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        }
                    } else {
                        null
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
            }
            when {
                // Branch order matters: an empty store shows the sample loader rather than a
                // no-match message, and the no-match text below only appears when snippets exist
                // but none are visible.
                snippets.isEmpty() -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OutlinedButton(
                            onClick = {
                                repository.updateSettings {
                                    // This replaces the whole snippets list with the defaults; the
                                    // button is only shown in this branch, when the list is empty.
                                    it.copy(snippets = DefaultPresets.defaultSnippets())
                                }
                                Toast.makeText(
                                    context,
                                    AppStrings.pick(appLang, "已载入示例短语模板", "Sample snippet templates loaded", "已載入範例片語範本"),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Text("Load samples")
                        }
                    }
                }
                // The message quotes the current query, so it reflects whatever text produced the
                // empty visible list.
                visibleSnippets.isEmpty() -> {
                    Text(
                        text = tr(
                            "未找到匹配「${searchQuery.value}」的编码短语",
                            "No snippets matching \"${searchQuery.value}\"",
                            "未找到符合「${searchQuery.value}」的編碼片語",
                        ),
                        modifier = Modifier.padding(vertical = 6.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                else -> {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // chunked(2) splits the list into pairs; five snippets a, b, c, d, e
                        // become rows [a, b], [c, d] and [e].
                        visibleSnippets.chunked(2).forEach { rowSnippets ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each tile's callbacks capture its own snippet. Delete filters
                                // out every entry with that id, so duplicate ids would all be
                                // removed, then shows a toast with the snippet's title. Tapping
                                // the tile puts the snippet into editingSnippet before opening the
                                // dialog.
                                rowSnippets.forEach { snippet ->
                                    CompactSnippetGridTile(
                                        snippet = snippet,
                                        onToggleEnabled = { isEnabled ->
                                            repository.updateSettings { curr ->
                                                curr.copy(
                                                    snippets = curr.snippets.map {
                                                        // map keeps order and leaves every other entry
                                                        // untouched; only entries whose id matches get the
                                                        // new enabled value.
                                                        if (it.id == snippet.id) it.copy(enabled = isEnabled) else it
                                                    },
                                                )
                                            }
                                        },
                                        onClick = {
                                            editingSnippet.value = snippet
                                            showSnippetDialog.value = true
                                        },
                                        onDelete = {
                                            repository.updateSettings { curr ->
                                                curr.copy(snippets = curr.snippets.filter { it.id != snippet.id })
                                            }
                                            Toast.makeText(
                                                context,
                                                AppStrings.pick(appLang, "已删除短语「${snippet.title}」", "Deleted snippet \"${snippet.title}\"", "已刪除片語「${snippet.title}」"),
                                                Toast.LENGTH_SHORT,
                                            ).show()
                                        },
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                                // On an odd last row such as [e], the weighted Spacer takes the
                                // second half, so the lone tile stays the same width as the tiles
                                // in full rows instead of stretching across.
                                if (rowSnippets.size == 1) {
                                    Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                        // isBlank treats a whitespace-only query as no search, so the button can
                        // show then; it needs more than six entries in filteredSnippets. This code
                        // only flips expandedAll, and since visibleSnippets is passed in, the flag
                        // changes the grid only through whatever builds that list.
                        if (searchQuery.value.isBlank() && filteredSnippets.size > 6) {
                            TextButton(
                                onClick = { expandedAll.value = !expandedAll.value },
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                            ) {
                                // The label shows the action a tap will take: Less while expanded,
                                // More while collapsed.
                                Text(if (expandedAll.value) "Less" else "More")
                            }
                        }
                    }
                }
            }
        }
    }
}
