/*
 * Shows a postpone text from tr in default style and can only be called within a Row's scope.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.LaterLabel() {
    Text(tr("稍后再说", "Later", "稍後再說"))
}
