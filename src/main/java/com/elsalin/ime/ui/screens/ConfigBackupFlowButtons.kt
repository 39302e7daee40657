/*
 * Lays out the primary backup actions as buttons inside a flow row: export to a .json file, import
 * from a .json file, and an unlock-and-import action that appears only while a file import is
 * pending. Each button just forwards its click to a caller callback, the caller owns all state,
 * and every button is disabled while isBusy is true.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun FlowRowScope.ConfigBackupFlowButtons(
    onExportToJsonFile: () -> Unit,
    isBusy: Boolean,
    onImportFromJsonFile: () -> Unit,
    showSkipMemoryImportButton: Boolean,
    hasPendingFileImport: Boolean,
    onUnlockPendingImport: () -> Unit,
    memoryPassphrase: String,
    includeEncryptedJevMemory: Boolean
) {
    val buttonShape = RoundedCornerShape(11.dp)
    Button(onClick = onExportToJsonFile, enabled = !isBusy, shape = buttonShape) {
        // The wording follows includeEncryptedJevMemory, but the click always goes to
        // onExportToJsonFile either way.
        ExportJsonButtonLabel(includeEncryptedJevMemory)
    }
    FilledTonalButton(onClick = onImportFromJsonFile, enabled = !isBusy, shape = buttonShape) {
        Text(
            com.elsalin.ime.i18n.tr(
                "从 .json 导入",
                "Import .json",
                "從 .json 匯入"
            )
        )
    }
    // Both flags must hold, so with showSkipMemoryImportButton true but no pending file import the
    // unlock button stays hidden.
    if (showSkipMemoryImportButton && hasPendingFileImport) {
        // Besides isBusy, a blank passphrase such as one made only of spaces keeps this button
        // disabled.
        Button(
            onClick = onUnlockPendingImport,
            enabled = !isBusy && memoryPassphrase.isNotBlank(),
            shape = buttonShape
        ) {
            Text(
                com.elsalin.ime.i18n.tr(
                    "解锁并导入",
                    "Unlock & Import",
                    "解鎖並匯入"
                )
            )
        }
    }
}
