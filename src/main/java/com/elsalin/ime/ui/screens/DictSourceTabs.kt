/*
 * Draws a horizontally scrolling row of three filter pills for dictionary sources. The selected
 * pill's index (0, 1 or 2) lives in an int state owned by the caller. Tapping a pill writes its
 * index into that state, and the recomposition that follows highlights the matching pill.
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
 * 三源 Tab 筛选
 */
@Composable
fun DictSourceTabs(
    dictionary: List<DictionaryEntry>,
    selectedSourceTab: MutableIntState,
    autoCount: Int,
    manualCount: Int
) {
        // Scrolling keeps all three translated labels reachable when their combined width is wider
        // than the screen.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The All count is the full list's size, but the other two counts arrive precomputed,
            // so this composable never counts entries by source.
            val allLabel = tr("全部 (${dictionary.size})", "All (${dictionary.size})", "全部 (${dictionary.size})")
            DictSourceFilterPill(allLabel, selectedSourceTab.value == 0) { selectedSourceTab.value = 0 }
            val autoLabel = tr("自动学习 ($autoCount)", "Auto-Learned ($autoCount)", "自動學習 ($autoCount)")
            DictSourceFilterPill(autoLabel, selectedSourceTab.value == 1) { selectedSourceTab.value = 1 }
            val manualLabel = tr("手动添加 ($manualCount)", "Manual ($manualCount)", "手動新增 ($manualCount)")
            DictSourceFilterPill(manualLabel, selectedSourceTab.value == 2) { selectedSourceTab.value = 2 }
        }
}
