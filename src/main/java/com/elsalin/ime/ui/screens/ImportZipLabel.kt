/*
 * Renders the local .zip import chip's text in one of three language variants via tr, switching
 * between an import prompt and the imported schema's name.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun ImportZipLabel(
    zipChosen: Boolean,
    importedZipLabel: String?,
) {
    // The name shows only when the zip chip is selected and the label is non-blank; a null or
    // blank label falls back to the import prompt.
    Text(
        text = if (zipChosen && !importedZipLabel.isNullOrBlank()) {
            tr("已导入：$importedZipLabel", "Imported: $importedZipLabel", "已匯入：$importedZipLabel")
        } else {
            tr("导入本地 .zip 方案包", "Import .zip Schema", "匯入本機 .zip 方案包")
        },
        style = MaterialTheme.typography.labelMedium,
    )
}
