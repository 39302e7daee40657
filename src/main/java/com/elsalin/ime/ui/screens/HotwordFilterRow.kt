/*
 * Lays out a horizontally scrolling row of three hotword filter pills: all, auto-learned and
 * manual. Each pill shows its count. A shared integer state picks the selected pill, with 0, 1 and
 * 2 mapping to those tabs in order. Tapping a pill writes its index back to that state.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.tr

/**
 * The caller supplies autoCount and manualCount, while the All count is taken from
 * dictionary.size.
 */
class HotwordFilterRow(
    private val dictionary: List<DictionaryEntry>,
    private val selectedSourceTab: MutableIntState,
    private val autoCount: Int,
    private val manualCount: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // horizontalScroll keeps every pill reachable when the labels together are wider than the
        // screen.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One pill shows as selected when the state is 0, 1 or 2. Any other value leaves none
            // selected.
            HotwordFilterPill(tr("全部 (${dictionary.size})", "All (${dictionary.size})", "全部 (${dictionary.size})"), selectedSourceTab.intValue == 0) { selectedSourceTab.intValue = 0 }
            HotwordFilterPill(tr("自动学习 ($autoCount)", "Auto-Learned ($autoCount)", "自動學習 ($autoCount)"), selectedSourceTab.intValue == 1) { selectedSourceTab.intValue = 1 }
            HotwordFilterPill(tr("手动添加 ($manualCount)", "Manual ($manualCount)", "手動新增 ($manualCount)"), selectedSourceTab.intValue == 2) { selectedSourceTab.intValue = 2 }
        }
    }
}
