/*
 * Closes the batch-delete dialog without deleting anything by setting the shared
 * showBatchDeleteConfirm flag to false; the selection and batch mode stay as they were.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elsalin.ime.i18n.tr

// Dismiss button of the batch-delete dialog.
@Composable
internal fun VoiceHotwordsCancelButton(
    showBatchDeleteConfirm: MutableState<Boolean>
) {
    TextButton(
        onClick = { showBatchDeleteConfirm.value = false },
        content = { Text(tr("取消", "Cancel", "取消")) }
    )
}
