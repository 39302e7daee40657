/*
 * Filled button that passes the fallback releases URL to onOpenUrl and then calls onDismiss, so
 * the dialog closes after the link is handed off.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.elsalin.ime.i18n.tr

@Composable
internal fun SharedAppUpdateDialogFallbackButton(
    onOpenUrl: (String) -> Unit,
    fallbackReleasesUrl: String,
    onDismiss: () -> Unit,
) {
    Button(
        onClick = {
            onOpenUrl(fallbackReleasesUrl)
            onDismiss()
        },
    ) {
        Text(tr("打开 GitHub Releases", "Open Releases", "打开 Releases"))
    }
}
