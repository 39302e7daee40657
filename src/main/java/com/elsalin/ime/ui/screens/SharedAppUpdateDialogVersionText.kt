/*
 * Shows a single line, in three languages, telling the user that the installed version is already
 * the latest release.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.elsalin.ime.i18n.tr
import com.elsalin.ime.network.UpdateCheckInfo

@Composable
internal fun SharedAppUpdateDialogVersionText(info: UpdateCheckInfo) {
    // A v prefix is added to currentVersion here, while latestTag is printed as given, so a tag
    // that already carries its own prefix is shown unchanged.
    Text(
        tr(
            "当前版本 v${info.currentVersion} 已是最新正式版（GitHub 最新版本：${info.latestTag}）。",
            "Current version v${info.currentVersion} is up to date (latest GitHub release: ${info.latestTag}).",
            "目前版本 v${info.currentVersion} 已是最新正式版（GitHub 最新版本：${info.latestTag}）。",
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
}
