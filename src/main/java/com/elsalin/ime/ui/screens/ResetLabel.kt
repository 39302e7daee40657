/*
 * Shows the restore-defaults text from tr at a fixed 12 sp and can only be called inside a Row.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.ResetLabel() {
    Text(tr("恢复默认", "Reset", "恢復預設"), fontSize = 12.sp)
}
