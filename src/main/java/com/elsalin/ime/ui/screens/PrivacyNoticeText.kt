/*
 * Renders a padded, muted paragraph, in three language variants, saying that Android's warning on
 * enabling a third-party keyboard is generic.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr

@Composable
internal fun PrivacyNoticeText() {
    // The explicit 19.sp line height replaces the one from bodySmall, so the long multi-sentence
    // text keeps this spacing whatever the theme sets. The 14.dp padding applies on every side.
    Text(
        tr(
            "🔒 开启时安卓系统会弹出通用安全例行提醒（所有第三方输入法均会显示）。TypeFree 无后台收集服务器，且支持纯离线零出网模式，可放心开启。",
            "🔒 Android displays a standard system notice for every third-party keyboard. TypeFree has zero developer telemetry servers and supports 100% offline air-gapped speech & AI.",
            "🔒 開啟時 Android 系統會彈出一般安全提醒（所有第三方輸入法皆會顯示）。TypeFree 無背景收集伺服器，且支援純離線零連網模式，請放心開啟。",
        ),
        modifier = Modifier.padding(14.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        lineHeight = 19.sp,
    )
}
