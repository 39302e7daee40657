/*
 * Picks the export button's wording from includeEncryptedJevMemory: true names an encrypted .json
 * export, false a plain full .json export. It is a RowScope extension, so it can sit directly
 * inside a Button's content.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ExportJsonButtonLabel(includeEncryptedJevMemory: Boolean) {
    Text(
        if (includeEncryptedJevMemory) {
            com.elsalin.ime.i18n.tr(
                "导出全量加密 .json 文件",
                "Export Encrypted .json",
                "匯出全量加密 .json 檔案"
            )
        } else {
            com.elsalin.ime.i18n.tr(
                "导出全量 .json 文件",
                "Export Full .json File",
                "匯出全量 .json 檔案"
            )
        }
    )
}
