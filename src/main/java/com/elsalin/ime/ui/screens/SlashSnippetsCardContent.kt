/*
 * Renders the slash-snippet settings card from lists and mutable states that its caller supplies,
 * and writes every change back through repository.updateSettings with a copy of the current
 * settings. The class never filters anything itself. snippets drives the header count and the
 * empty state, visibleSnippets drives the tile grid, and filteredSnippets drives the expand
 * toggle. The search field, the expand toggle and the dialog only flip the MutableState values
 * handed in, so any effect beyond that depends on whoever reads those states. Opening the snippet
 * dialog always means setting editingSnippet first and then showSnippetDialog.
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
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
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
 * Card body of the slash snippets section: header with snippet count and add button,
 * usage hint, optional search field and the two-column snippet grid.
 */
class SlashSnippetsCardContent(
    private val snippets: List<SnippetEntry>,
    private val searchQuery: MutableState<String>,
    private val repository: AppRepository,
    private val context: Context,
    private val appLang: AppLang,
    private val visibleSnippets: List<SnippetEntry>,
    private val editingSnippet: MutableState<SnippetEntry?>,
    private val showSnippetDialog: MutableState<Boolean>,
    private val filteredSnippets: List<SnippetEntry>,
    private val expandedAll: MutableState<Boolean>,
) {
    /**
     * The operator lets a caller invoke an instance like a composable function. Reads of
     * searchQuery, expandedAll and the other MutableState values inside it tie recomposition to
     * those states.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count in brackets is enabled over total. For example, five snippets with
                // three enabled gives "(3/5)". The three strings passed to tr are in the order
                // simplified Chinese, English, traditional Chinese, and every other tr and pick
                // call here uses the same order.
                Text(
                    tr(
                        "/ 编码短语",
                        "/ Slash Snippets",
                        "/ 編碼短語"
                    ) + " (" + snippets.count {
                        it.enabled
                    } + "/" + snippets.size + ")",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                // Setting editingSnippet to null before showing the dialog is what separates
                // adding from editing at 184. Without it, the last tapped entry would stay in
                // editingSnippet when the dialog opens.
                FilledTonalButton(
                    onClick = {
                        editingSnippet.value = null
                        showSnippetDialog.value = true
                    },
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(12.dp, 4.dp),
                ) {
                    Text(
                        tr("+ 新建短语", "+ New Snippet", "+ 新建短語"),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            Text(
                tr(
                    "空闲态上滑句号（.）出 / 触发短码（如 /sd、/yx），亦可语音口令展开；点击下方卡片可编辑或删除",
                    "Swipe up on '.' when idle to expand '/code' snippets (e.g. /sd, /yx) or trigger by voice; tap any card to edit",
                    "空閒態上滑句號（.）出 / 觸發短碼（如 /sd、/yx），亦可語音口令展開；點擊下方卡片可編輯或刪除"
                ),
                lineHeight = 17.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The search field is only offered once there are more than four snippets, so with
            // four or fewer the field is not drawn at all.
            if (snippets.size > 4) {
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text(
                            tr(
                                "搜索短语（标题、短码或正文）",
                                "Search snippets (title, code, or body)",
                                "搜尋短語（標題、短碼或正文）"
                            )
                        )
                    },
                    leadingIcon = {
                        Icon(Icons.Filled.Search, contentDescription = null)
                    },
                    trailingIcon = if (searchQuery.value.isNotEmpty()) {
                        {
                            // This button exists only while the query is non-empty, because
                            // trailingIcon receives null otherwise, which leaves the slot empty.
                            // Clicking it resets searchQuery to the empty string.
                            TextButton(onClick = { searchQuery.value = "" }) {
                                Text(tr("清空", "Clear", "清空"))
                            }
                        }
                    } else null,
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
            }
            // The branch order matters. An empty snippets list always shows the preset button,
            // even when a query is set, so the "no match" message at 154 only appears when
            // snippets exist but none are visible.
            if (snippets.isEmpty()) {
                // copy replaces the whole snippets list with DefaultPresets.defaultSnippets().
                // This button is only drawn when the list is empty, so no existing entries are
                // overwritten. The toast text is chosen with AppStrings.pick from appLang.
                OutlinedButton(
                    onClick = {
                        repository.updateSettings { curr ->
                            curr.copy(
                                snippets = DefaultPresets.defaultSnippets()
                            )
                        }
                        Toast.makeText(
                            context,
                            AppStrings.pick(
                                appLang,
                                "已载入示例短语模板",
                                "Loaded starter snippet templates",
                                "已載入範例短語範本"
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(tr("载入示例短语模板", "Load starter snippet templates", "載入範例短語範本"))
                }
            } else if (visibleSnippets.isEmpty()) {
                // The raw query is placed inside the message, in quotes or corner brackets
                // depending on language.
                Text(
                    tr(
                        "未找到匹配「" + searchQuery.value + "」的编码短语",
                        "No snippets matching \"" + searchQuery.value + "\"",
                        "找不到符合「" + searchQuery.value + "」的編碼短語"
                    ),
                    modifier = Modifier.padding(vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // chunked(2) splits the visible entries into rows of at most two. For example,
                    // five entries give rows of sizes 2, 2 and 1, and the last row takes the
                    // Spacer branch below.
                    visibleSnippets.chunked(2).forEach { rowItems ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Each tile receives, in order, an enable-toggle callback, an edit
                            // callback, a delete callback and a weight(1f) modifier that splits
                            // the row width evenly. The toggle maps over the stored list and
                            // replaces only entries whose id equals entry.id, leaving the order
                            // unchanged.
                            rowItems.forEach { entry ->
                                LocalizedCompactSnippetTile(
                                    entry,
                                    { enabled ->
                                        repository.updateSettings { curr ->
                                            curr.copy(snippets = curr.snippets.map { item ->
                                                if (item.id == entry.id) item.copy(
                                                    enabled = enabled
                                                ) else item
                                            })
                                        }
                                    },
                                    {
                                        // The tapped entry is stored in editingSnippet before the
                                        // dialog is shown, which is the reverse of the null set at
                                        // 76.
                                        editingSnippet.value = entry
                                        showSnippetDialog.value = true
                                    },
                                    {
                                        // filterNot drops every stored entry with this id. If the
                                        // id is already gone, the list comes back unchanged.
                                        repository.updateSettings { curr ->
                                            curr.copy(snippets = curr.snippets.filterNot { it.id == entry.id })
                                        }
                                        // The title comes from the entry captured when the tile
                                        // was built, so it is still available after the removal
                                        // above.
                                        Toast.makeText(
                                            context,
                                            AppStrings.pick(
                                                appLang,
                                                "已删除短语「" + entry.title + "」",
                                                "Deleted snippet \"" + entry.title + "\"",
                                                "已刪除短語「" + entry.title + "」"
                                            ),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    },
                                    Modifier.weight(1f)
                                )
                            }
                            // Keeps a lone tile at half width in the last row
                            if (rowItems.size == 1) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                    // The toggle needs both a blank query, which also counts a whitespace-only
                    // query, and more than six filtered entries. For example, nine filtered
                    // entries with no search text show "Show all 9". This code only flips
                    // expandedAll; it does not shorten any list itself.
                    if (searchQuery.value.isBlank() && filteredSnippets.size > 6) {
                        TextButton(
                            onClick = { expandedAll.value = !expandedAll.value },
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        ) {
                            // The label follows expandedAll. It names the full count while
                            // collapsed and shows the fixed "6", the same number as the threshold
                            // above, while expanded.
                            Text(
                                if (!expandedAll.value) tr(
                                    "展开全部 " + filteredSnippets.size + " 条",
                                    "Show all " + filteredSnippets.size,
                                    "展開全部 " + filteredSnippets.size + " 條"
                                ) else tr(
                                    "收起（仅前 6 条）",
                                    "Collapse (show 6)",
                                    "收起（僅前 6 條）"
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
