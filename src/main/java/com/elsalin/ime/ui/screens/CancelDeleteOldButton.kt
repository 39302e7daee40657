/*
 * Renders the cancel action of the delete-old-model confirmation, which dismisses it without
 * starting any install.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elsalin.ime.i18n.tr

@Composable
internal fun CancelDeleteOldButton(
    deleteOldConfirm: MutableState<PendingDeleteOldConfirm?>
) {
    // Clearing the shared state to null is the whole action.
    TextButton(
        onClick = { deleteOldConfirm.value = null }
    ) {
        Text(tr("取消", "Cancel", "取消"))
    }
}
