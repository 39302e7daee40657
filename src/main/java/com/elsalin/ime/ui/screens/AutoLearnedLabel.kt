/*
 * Renders a small semibold tag that marks a dictionary entry as learned automatically or added by
 * hand. The wording comes from tr in Simplified Chinese, English or Traditional Chinese.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun AutoLearnedLabel(isAutoLearned: Boolean) {
    // The same flag picks both the text and the color. Auto-learned entries get the emerald theme
    // color, and manual ones get the muted onSurfaceVariant color.
    Text(
        if (isAutoLearned) {
            tr(
                zhCn = "✨ 自动学习",
                en = "✨ Auto-Learned",
                zhHant = "✨ 自動學習",
            )
        } else {
            tr(
                zhCn = "手动添加",
                en = "Manual",
                zhHant = "手動新增",
            )
        },
        style = MaterialTheme.typography.labelSmall,
        color = if (isAutoLearned) TypeFreeEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
    )
}
