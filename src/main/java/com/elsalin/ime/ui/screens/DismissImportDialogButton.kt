/*
 * Renders a Cancel text button for the import dialog; clicking it sets the shared MutableState to
 * null, which drops the current LocalSlmImportDialogState along with any file choice it holds.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.ime.i18n.tr

internal class DismissImportDialogButton(
    private val slmImportDialog: MutableState<LocalSlmImportDialogState?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                slmImportDialog.value = null
            },
            content = { Text(tr("取消", "Cancel", "取消")) },
        )
    }
}
