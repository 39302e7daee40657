/*
 * Picks the label for an offline model card's action button from the download flag and install
 * status. The checks run in priority order: an active operation shows Working, a paused install
 * offers Resume, a corrupted or device-unsupported one offers Redownload, and every other status
 * offers Download.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.core.offline.LocalModelInstallStatus
import com.elsalin.ime.i18n.tr

internal class OfflineModelCardButtonLabel(
    private val isDownloading: Boolean,
    private val status: LocalModelInstallStatus,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        val label =
            when {
                // The flag is checked before the status, so a PAUSED model with isDownloading true
                // still reads Working.
                isDownloading -> tr("\u5904\u7406\u4e2d\u2026", "Working\u2026", "\u8655\u7406\u4e2d\u2026")

                status == LocalModelInstallStatus.PAUSED -> tr("\u7ee7\u7eed\u4e0b\u8f7d", "Resume", "\u7e7c\u7e8c\u4e0b\u8f09")

                status == LocalModelInstallStatus.CORRUPTED ||
                    status == LocalModelInstallStatus.UNSUPPORTED_ON_DEVICE ->
                    tr("\u91cd\u65b0\u4e0b\u8f7d", "Redownload", "\u91cd\u65b0\u4e0b\u8f09")

                else -> tr("\u4e0b\u8f7d", "Download", "\u4e0b\u8f09")
            }
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}
