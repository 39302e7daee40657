/*
 * New Theme button label as a RowScope content lambda at 11.5sp; each of the three wordings keeps
 * its leading plus sign.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr

val NewThemeButtonText: @Composable RowScope.() -> Unit = {
    val text = tr("+ 新建皮肤", "+ New Theme", "+ 新建皮膚")
    Text(
       text = text,
       fontSize = 11.5.sp)
}
