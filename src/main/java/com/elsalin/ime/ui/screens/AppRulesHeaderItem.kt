/*
 * Draws the title row of a list that shows either tone styles or app rules: a back button on the
 * left, a bold one-line title with the item count in the middle, and a fixed-width spacer on the
 * right.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppToneRule
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.tr

@Composable
internal fun AppRulesHeaderItem(
    onBack: () -> Unit,
    effectiveSubTab: Int,
    styles: List<ToneStyle>,
    appRules: List<AppToneRule>,
) {
    // SpaceBetween puts the button and the spacer at the two ends, so the title sits roughly in
    // the middle of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左：返回把手（极简按钮）
        TextButton(
            onClick = onBack,
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
        ) {
        }

        // 中：动态居中标题
        Text(
            text = if (effectiveSubTab == 0) {
                // Sub-tab 0 shows the style count, so three styles give "Tone Styles (3)"; any
                // other value shows the app-rules title instead.
                tr("语气风格库 (${styles.size})", "Tone Styles (${styles.size})", "語氣風格庫 (${styles.size})")
            } else {
                tr("应用自动匹配规则 (${appRules.size})", "App Rules (${appRules.size})", "應用匹配規則 (${appRules.size})")
            },
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // 右：占位（保持 SpaceBetween 居中感）
        Spacer(Modifier.width(56.dp))
    }
}
