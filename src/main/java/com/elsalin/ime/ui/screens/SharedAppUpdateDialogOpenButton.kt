/*
 * Text button that starts the upgrade by passing info.htmlUrl to onOpenUrl.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.elsalin.ime.i18n.tr
import com.elsalin.ime.network.UpdateCheckInfo

@Composable
internal fun SharedAppUpdateDialogOpenButton(
    onOpenUrl: (String) -> Unit,
    info: UpdateCheckInfo,
    onDismiss: () -> Unit,
) {
    TextButton(
        onClick = {
            onOpenUrl(info.htmlUrl)
            onDismiss()
        },
    ) {
        Text(
            tr(
                "开始升级",
                "Open update",
                "开始升级",
            ),
        )
    }
}
