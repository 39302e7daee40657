/*
 * Shows a checkbox row that lets the user choose whether clearing history should also reset the
 * per-day numeric totals and milestones. The checkbox reads and writes a MutableState owned by the
 * caller. ClearHistoryButton reads that same state when the clear is confirmed. The bold label and
 * the explanatory text below it are each passed to tr as three language variants.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr

/**
 * The row only reflects and updates alsoResetStats, while the caller decides when to reset it, for
 * example after a confirmed clear.
 */
@Composable
internal fun AlsoResetStatsRow(alsoResetStats: MutableState<Boolean>) {
    // Top alignment keeps the checkbox level with the first label line when the description wraps
    // to several lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The remember call with no keys builds the change lambda once and reuses it on every
        // recomposition. It writes straight into the caller's state, so ticking the box recomposes
        // this row with the new value.
        Checkbox(
            checked = alsoResetStats.value,
            onCheckedChange = remember { { value: Boolean -> alsoResetStats.value = value } },
            modifier = Modifier.size(22.dp)
        )
        // The 2.dp spacing keeps the description visually tied to its label.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                tr(
                    "同时清零累计纯数字统计与里程碑",
                    "Also reset cumulative stats & milestones",
                    "同時清零累計純數字統計與里程碑"
                ),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold
            )
            // The fixed 17.sp line height keeps the wrapped description lines evenly spaced at
            // bodySmall size.
            Text(
                tr(
                    "按日累计的纯数字统计不包含任何正文内容，默认保留以便继续追踪长期效率与成就。",
                    "Daily numeric totals contain zero text content and are kept by default to preserve your long-term insights and milestones.",
                    "按日累計的純數字統計不包含任何內文，預設保留以便繼續追蹤長期效率與成就。"
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 17.sp
            )
        }
    }
}
