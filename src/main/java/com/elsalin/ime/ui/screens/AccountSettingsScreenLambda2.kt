/*
 * Holds a RowScope composable showing one tr-selected label, for a slot that expects row-scoped
 * content.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

internal object AccountSettingsScreenLambda2 {
    // Label of the update dialog's dismiss button.
    val content: @Composable RowScope.() -> Unit = {
        Text(tr("暂不更新", "Later", "暫不更新"))
    }
}
