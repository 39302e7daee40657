/*
 * Open Studio button label as a RowScope content lambda, set at 12sp like BrowseStoreButtonText.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr

val OpenStudioButtonText: @Composable RowScope.() -> Unit = {
    val text = tr("去定制工坊自制", "Open Studio", "去定制工坊自製")
    Text(
       text = text,
       fontSize = 12.sp)
}
