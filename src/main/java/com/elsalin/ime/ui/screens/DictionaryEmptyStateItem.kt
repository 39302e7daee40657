/*
 * Renders the placeholder card for the dictionary list. It picks a title and a hint from three
 * inputs: whether the whole dictionary is empty, which source tab is selected, and whether the
 * search box is blank. The tab and the query are Compose state objects read during composition, so
 * changing them recomposes the card with new text. The dictionary list is fixed when the object is
 * built. The title and the hint test their conditions in different orders, so the two can come
 * from different cases.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.ui.components.TypeFreeIcons

// Empty-state card shown in the dictionary list when no entries are visible.
internal class DictionaryEmptyStateItem(private val dictionary: List<DictionaryEntry>, private val selectedSourceTab: MutableIntState, private val searchQuery: MutableState<String>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            border = BorderStroke(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)
            )
        ) {
            Column(
                Modifier.fillMaxWidth().padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null content description marks the book icon as decorative, so accessibility
                // services skip it.
                Icon(
                    TypeFreeIcons.book, contentDescription = null, modifier = Modifier.size(34.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // An empty dictionary wins first here, whatever the tab or query. Otherwise tab 1
                // with a blank query gets the auto-learned title, and every other case is treated
                // as a filter with no hits.
                Text(
                    text = if (dictionary.isEmpty()) {
                        com.elsalin.ime.i18n.tr("个人词典为空", "Personal Dictionary Is Empty", "個人詞典為空")
                    } else {
                        // Tab 1 is the auto-learned source filter
                        if (selectedSourceTab.intValue == 1
                            && searchQuery.value.isEmpty()
                        ) {
                            com.elsalin.ime.i18n.tr("尚无自动学习的改错词条", "No Auto-Learned Corrections Yet", "尚無自動學習的改錯詞條")
                        } else {
                            com.elsalin.ime.i18n.tr("未找到匹配的词条", "No Matching Entries", "未找到符合的詞條")
                        }
                    },
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The hint checks for tab 1 with a blank query first, so an empty dictionary on
                // that tab shows the empty-dictionary title above the auto-learned explanation.
                Text(
                    text = if (selectedSourceTab.intValue == 1
                        && searchQuery.value.isEmpty()
                    ) {
                        com.elsalin.ime.i18n.tr("当你在口述完成后使用内置键盘修正专有名词时，系统会自动学习并在此展示。", "When you fix proper nouns on the built-in keyboard right after dictation, learned corrections appear here automatically.", "當你在口述完成後使用內建鍵盤修正專有名詞時，系統會自動學習並在此顯示。")
                    } else {
                        // Reached when the tab is not 1 or a query has been typed. An empty
                        // dictionary gets the add-terms prompt, and a non-empty one gets advice to
                        // change the search or filter.
                        if (dictionary.isEmpty()) {
                            com.elsalin.ime.i18n.tr("添加同事姓名、产品代号或技术词汇，让语音识别与润色永不写错字。", "Add names, product codenames, or technical terms so speech recognition and polishing get them right every time.", "新增同事姓名、產品代號或技術詞彙，讓語音識別與潤飾不再寫錯字。")
                        } else {
                            // For example, ten entries on tab 0 with a typed query that matches
                            // nothing yields No Matching Entries plus this advice.
                            com.elsalin.ime.i18n.tr("尝试调整搜索词或切换上方来源筛选胶囊。", "Try adjusting your search query or switching the source filter above.", "嘗試調整搜尋詞或切換上方來源篩選膠囊。")
                        }
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
