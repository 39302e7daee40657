/*
 * Renders the dialog's Close text button, which calls onDismiss when tapped and passes its label
 * to tr in three languages.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun SharedBatchImportDismissButton(
    onDismiss: () -> Unit
) {
    TextButton(onClick = onDismiss) {
        Text(tr("关闭", "Close", "關閉"))
    }
}
