/*
 * Renders the dismiss button of the clear-all dialog with a remembered lambda. Clicking it only
 * sets the shared dialog flag to false and leaves models and settings untouched.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elsalin.ime.i18n.tr

@Composable
internal fun ClearAllCancelButton(
    showClearAllDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = remember { { showClearAllDialog.value = false } },
    ) {
        Text(
            tr(
                "取消",
                "Cancel",
                "取消",
            ),
        )
    }
}
