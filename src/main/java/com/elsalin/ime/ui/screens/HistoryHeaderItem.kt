/*
 * Renders the header block at the top of the history list: a search field, a filter bar inside an
 * outlined card, an optional removable date chip and a summary of the filtered results. The
 * filtered list, its stats and the three per-type counts are plain values fixed when the object is
 * built. The search text, selected filter and date key are state holders that this header both
 * reads and writes. New filtered values therefore reach the header only through a new instance,
 * while user input flows back out through the mutable states.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr

class HistoryHeaderItem(
    private val searchQuery: MutableState<String>,
    private val filteredHistory: List<HistoryRecord>,
    private val filteredStats: ProductivityStats,
    private val appLang: AppLang,
    private val history: State<List<HistoryRecord>>,
    private val selectedFilter: MutableIntState,
    private val dictateCount: Int,
    private val writeAndEditCount: Int,
    private val translateCount: Int,
    private val activeDateFilterKey: MutableState<Int?>
) {
    /**
     * Declared as an operator extension on LazyItemScope, so it can only be called with a
     * lazy-list item scope as receiver, such as inside an item block of a LazyColumn.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The field stays visible while a query is typed even when the history is
                    // empty, so the user can still edit or clear that query.
                    if (history.value.isNotEmpty() || searchQuery.value.isNotEmpty()) {
                        OutlinedTextField(
                            value = searchQuery.value,
                            onValueChange = { searchQuery.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { HistorySearchPlaceholder() },
                            leadingIcon = { HistorySearchLeadingIcon() },
                            trailingIcon = if (searchQuery.value.isNotEmpty()) ({ SearchTrailingIcon(searchQuery) }) else null,
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp)
                        )
                    }
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        border = BorderStroke(
                            1.dp,
                            MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
                        )
                    ) {
                        // The filter bar gets the full history and the three counts as passed in,
                        // not the search-filtered list, and writes the user's choice into
                        // selectedFilter.
                        HistoryFilterBar(
                            selectedFilter = selectedFilter,
                            dictateCount = dictateCount,
                            writeAndEditCount = writeAndEditCount,
                            translateCount = translateCount,
                            history = history
                        )
                    }
                    // The chip appears only while a date key is set; its label is formatted from
                    // that key in the current app language.
                    activeDateFilterKey.value?.let { dateKey ->
                        val label = formatDateKeyLabel(dateKey, appLang)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Corner size 50 is a percentage, so the chip is drawn as a pill;
                            // tapping it sets the key back to null, which removes the chip.
                            Surface(
                                onClick = { activeDateFilterKey.value = null },
                                shape = RoundedCornerShape(50),
                                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.78f),
                                border = BorderStroke(
                                    1.dp,
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
                                )
                            ) {
                                DateFilterLabel(label = label)
                            }
                        }
                    }
                    // When filters leave no records, the summary is skipped entirely rather than
                    // showing zero counts.
                    if (filteredHistory.isNotEmpty()) {
                        // Characters and saved minutes both come from filteredStats, so they
                        // describe the filtered records only, not the whole history.
                        val chars = formatHistoryChars(filteredStats.totalPolishedChars, appLang)
                        val minutes = SetupStatsHelper.formatSavedMinutes(filteredStats.savedMinutes)
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f)
                        ) {
                            // tr is given the same summary in simplified Chinese, English and
                            // traditional Chinese; the count is the size of the filtered list.
                            Text(
                                text = tr(
                                    "当前筛选 ${filteredHistory.size} 条 · 共 $chars 字 · 约省 $minutes 分钟",
                                    "${filteredHistory.size} items · $chars chars · ~$minutes min saved",
                                    "目前篩選 ${filteredHistory.size} 條 · 共 $chars 字 · 約省 $minutes 分鐘"
                                ),
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
    }
}
