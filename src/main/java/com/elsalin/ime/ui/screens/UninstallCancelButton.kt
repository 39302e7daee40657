/*
 * Renders the dismiss button of the uninstall dialog. Clicking it sets the shared pending-model
 * state to null, the same reset the confirm button performs just before it starts uninstalling.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.ime.i18n.tr

@Composable
internal fun UninstallCancelButton(
    uninstallConfirmModel: MutableState<LocalModelDescriptor?>,
) {
    TextButton(
        onClick = remember { { uninstallConfirmModel.value = null } },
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
