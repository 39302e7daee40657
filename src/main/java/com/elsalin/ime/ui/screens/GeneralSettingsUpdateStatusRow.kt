/*
 * Builds a version caption from two caller-owned states. While isCheckingUpdate is true it shows a
 * spinner and checking text. Otherwise an available update gets a green dot and its version, and
 * with neither it shows a fixed version label. The indicator and text branches test in the same
 * order, so checking always wins over a found update.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.network.UpdateCheckInfo
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * Caption row: checking spinner, update-available dot, or the version label.
 */
class GeneralSettingsUpdateStatusRow(
    private val isCheckingUpdate: MutableState<Boolean>,
    private val availableUpdate: MutableState<UpdateCheckInfo?>,
) {
    @Composable
    operator fun invoke() {
        // Reading .value here subscribes this composable to both states, so any change written by
        // the update check recomposes the row.
        val checking = isCheckingUpdate.value
        val update = availableUpdate.value
        // A non-null update whose hasUpdate is false counts as no update. It gets no dot and uses
        // the neutral colour.
        val hasUpdate = update?.hasUpdate == true

        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // There is no else branch, so with neither checking nor an update the row holds only
            // the text.
            when {
                checking -> CircularProgressIndicator(
                    modifier = Modifier.size(11.dp),
                    strokeWidth = 1.6.dp,
                    color = MaterialTheme.colorScheme.primary,
                )
                hasUpdate -> Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(TypeFreeEmerald),
                )
            }
            Text(
                text = when {
                    checking -> tr("检查更新中…", "Checking…", "檢查更新中…")
                    // This tests update again instead of reusing hasUpdate so Kotlin smart-casts
                    // update to non-null for update.latestVersion.
                    update?.hasUpdate == true -> tr(
                        "有更新 v${update.latestVersion}",
                        "Update v${update.latestVersion}",
                        "有更新 v${update.latestVersion}",
                    )
                    else -> "v3.9.6 · BYOK"
                },
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                color = if (hasUpdate) TypeFreeEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
