/*
 * Renders a one-row notice telling the user that a Pro theme configuration was kept after a trial
 * ended, with a button beside the text. The only data read is runtimeState.frozenProThemeName,
 * which is used in the heading and as the value the button writes into showPaywallForFeature. The
 * function holds no state of its own; whatever watches showPaywallForFeature decides what happens
 * next.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.i18n.tr
import com.elsalin.ime.theme.ResolvedThemeRuntimeState

@Composable
internal fun ThemeBazaarStudioPaneContent(
    runtimeState: ResolvedThemeRuntimeState,
    showPaywallForFeature: MutableState<String?>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width the button leaves, so long translations wrap
        // instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // tr receives the same message in three language variants, each embedding the frozen
            // theme name.
            Text(
                tr(
                    "已为你保留配置「${runtimeState.frozenProThemeName}」",
                    "Saved Pro config '${runtimeState.frozenProThemeName}'",
                    "已為你保留設定「${runtimeState.frozenProThemeName}」",
                ),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
            // Muted colour and a smaller 11sp size keep this explanatory line visually below the
            // bold heading.
            Text(
                tr("体验期结束已平滑切回基础皮肤；解锁 Pro 即刻恢复", "Trial ended — smoothly reverted to comfort theme; unlock Pro to restore", "體驗期結束已平滑切回基礎皮膚；解鎖 Pro 即刻恢復"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
        Button(
            // Opens the paywall for the frozen Pro theme
            onClick = { showPaywallForFeature.value = runtimeState.frozenProThemeName },
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
        ) {}
    }
}
