/*
 * Renders an empty-state card for a lazy list, meant for when the current search and filters match
 * no history records, along with a button that resets them. The card holds no state of its own.
 * Its button writes to the three mutable states passed in, so the screen that owns them recomposes
 * with the filters cleared.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.i18n.tr

/** 空状态：当前筛选或搜索没有命中任何记录时显示。 */
internal class NoMatchesCard(
    private val searchQuery: MutableState<String>,
    private val selectedFilter: MutableIntState,
    private val activeDateFilterKey: MutableState<Int?>
) {
    /**
     * Like the date header, this must be invoked inside a lazy list item, because it needs a
     * LazyItemScope receiver.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The border uses the outline color at 40% alpha, which keeps the card's edge faint
        // against its surface-colored container.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
        ) {
            // Content is centered horizontally, with 8 dp between the message and the reset
            // button. That button writes an empty query, filter index 0 and a null date key in a
            // single click.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The message comes from tr with three language variants rather than from
                // AppStrings.pick, so this card needs no appLang.
                Text(
                    text = tr(
                        zhCn = "未找到匹配当前筛选条件的历史记录",
                        en = "No history items match the current filters",
                        zhHant = "未找到符合目前篩選條件的歷史記錄"
                    ),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // ─ 清除 ─
                TextButton(onClick = {
                    searchQuery.value = ""
                    selectedFilter.intValue = 0
                    activeDateFilterKey.value = null
                }) { Text(tr(zhCn = "清除筛选条件", en = "Clear Filters", zhHant = "清除篩選條件")) }
            }
        }
    }
}
