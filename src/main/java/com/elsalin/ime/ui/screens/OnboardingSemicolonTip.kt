/*
 * Shows a single emerald, semibold tip saying that Chinese mode adds a semicolon key to the right
 * of L, making 27 keys, and that switching to English restores the standard 26 keys.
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
internal fun OnboardingSemicolonTip() {
    // The 10 dp by 6 dp padding and small label style match the badge text in the pros and cons
    // section.
    Text(
        tr(
            "✓ 中文态自动在 L 右侧补出「;」分号键（27 键），切英文自动恢复标准 26 键",
            "✓ Automatically adds ';' next to L in Chinese mode (27-key) and restores 26-key in English",
            "✓ 中文態自動在 L 右側補出「;」分號鍵（27 鍵），切英文自動恢復標準 26 鍵"
        ),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = TypeFreeEmerald,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall
    )
}
