/*
 * Fills a preset install button's row: while that preset installs, a small spinner and progress
 * text; otherwise a bold label that depends on whether it is already installed.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.PresetInstallButtonLabel(
    isInstallingThis: Boolean,
    isInstalled: Boolean,
) {
    // The install-in-progress flag is checked first, so a preset being reinstalled shows progress
    // rather than the Reinstall label.
    if (isInstallingThis) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        // Puts a 6dp gap between the 14dp spinner and its text in the row.
        Spacer(modifier = Modifier.width(6.dp))
        Text(tr("安装中", "Installing", "安裝中"), style = MaterialTheme.typography.labelMedium)
    } else {
        // An installed preset is labelled Reinstall, and any other preset is labelled Install.
        val label = if (isInstalled) {
            tr("重新安装", "Reinstall", "重新安裝")
        } else {
            tr("一键安装", "Install", "一鍵安裝")
        }
        Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
    }
}
