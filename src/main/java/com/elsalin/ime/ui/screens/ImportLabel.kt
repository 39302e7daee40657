/*
 * Supplies button text for imports through two RowScope overloads. The one taking isDownloading
 * switches between an in-progress wording and an idle wording for importing a local .gguf file.
 * The no-argument one gives a fixed label.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.tr

/**
 * As a RowScope extension it can only be called inside a Row scope, such as a Material button's
 * content slot.
 */
@Composable
internal fun RowScope.ImportLabel(isDownloading: Boolean) {
    Text(
        text = if (isDownloading) tr("导入中…", "Importing…", "匯入中…") else tr("导入本机 .gguf", "Import .gguf", "匯入本機 .gguf"),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold
    )
}

/** Label of the hotword batch-import button. */
@Composable
internal fun RowScope.ImportLabel() {
    Text(text = tr("批量导入", "Batch import", "批次匯入"), fontWeight = FontWeight.Bold)
}
