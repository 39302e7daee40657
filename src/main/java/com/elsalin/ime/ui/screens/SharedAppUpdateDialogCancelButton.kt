/*
 * Text button labelled Close in three languages; tapping it only calls the supplied onDismiss
 * callback.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.elsalin.ime.i18n.tr

@Composable
internal fun SharedAppUpdateDialogCancelButton(onDismiss: () -> Unit) {
    TextButton(
        onClick = onDismiss,
    ) {
        Text(tr("关闭", "Close", "關閉"))
    }
}
