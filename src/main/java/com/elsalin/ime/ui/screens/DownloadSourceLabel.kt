/*
 * Labels where update downloads come from: a localized official-site name for commercial direct
 * builds, otherwise the fixed text "GitHub Releases".
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.DownloadSourceLabel(isCommercialDirectBuild: Boolean) {
    Text(
        text = if (isCommercialDirectBuild) {
            // Only this branch goes through tr; the other label is the same in every language.
            tr("官网下载页", "Official Site", "官網下載頁")
        } else {
            "GitHub Releases"
        },
        style = MaterialTheme.typography.labelLarge
    )
}
