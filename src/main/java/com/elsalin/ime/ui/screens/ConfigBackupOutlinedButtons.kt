/*
 * Renders the secondary backup actions as outlined buttons in a flow row: copy a full export to
 * the clipboard, import from the clipboard, copy a redacted export, and, if enabled, import while
 * skipping encrypted memory. Every button is disabled while isBusy is true and only forwards its
 * click to the matching callback, so no state is held here.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun FlowRowScope.ConfigBackupOutlinedButtons(
    onExportFullJsonToClipboard: () -> Unit,
    isBusy: Boolean,
    onImportFromClipboard: () -> Unit,
    onExportRedactedJson: () -> Unit,
    showSkipMemoryImportButton: Boolean,
    onImportSkipEncryptedMemory: () -> Unit
) {
    // Uses the same 11.dp corner radius as ConfigBackupFlowButtons, so the buttons in both rows
    // match.
    val buttonShape = RoundedCornerShape(11.dp)
    OutlinedButton(onClick = onExportFullJsonToClipboard, enabled = !isBusy, shape = buttonShape) {
        Text(
            com.elsalin.ime.i18n.tr(
                "导出全量到剪贴板",
                "Export to Clipboard",
                "匯出全量到剪貼簿"
            )
        )
    }
    OutlinedButton(onClick = onImportFromClipboard, enabled = !isBusy, shape = buttonShape) {
        Text(
            com.elsalin.ime.i18n.tr(
                "从剪贴板导入",
                "Import from Clipboard",
                "從剪貼簿匯入"
            )
        )
    }
    OutlinedButton(onClick = onExportRedactedJson, enabled = !isBusy, shape = buttonShape) {
        Text(
            com.elsalin.ime.i18n.tr(
                "导出脱敏 (复制)",
                "Export Redacted",
                "匯出脫敏 (複製)"
            )
        )
    }
    // Unlike the unlock button in ConfigBackupFlowButtons, this one depends only on
    // showSkipMemoryImportButton and not on a pending file import.
    if (showSkipMemoryImportButton) {
        OutlinedButton(
            onClick = onImportSkipEncryptedMemory,
            enabled = !isBusy,
            shape = buttonShape
        ) {
            Text(
                com.elsalin.ime.i18n.tr(
                    "跳过加密记忆导入",
                    "Skip Encrypted Memory Import",
                    "跳過加密記憶匯入"
                )
            )
        }
    }
}
