/*
 * Cancel action for the reset-statistics confirmation, which hides it by clearing the shared
 * visibility flag.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.ime.i18n.tr

@Composable
internal fun ResetStatsCancelButton(showResetStatsConfirm: MutableState<Boolean>) {
    // Only clears the flag and calls nothing on the repository.
    TextButton(onClick = { showResetStatsConfirm.value = false }) {
        Text(tr("取消", "Cancel", "取消"))
    }
}
