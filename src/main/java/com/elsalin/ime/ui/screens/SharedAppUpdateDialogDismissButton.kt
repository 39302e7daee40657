/*
 * Text button labelled Cancel in three languages; tapping it only calls onDismiss and has no other
 * side effect.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.elsalin.ime.i18n.tr

@Composable
internal fun SharedAppUpdateDialogDismissButton(onDismiss: () -> Unit) {
    TextButton(
        onClick = onDismiss,
    ) {
        Text(tr("取消", "Cancel", "取消"))
    }
}
