/*
 * Swap Keys button label as a RowScope content lambda at 11.5sp; the ⇄ arrow leads each of the
 * three wordings.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr

val SwapKeysButtonText: @Composable RowScope.() -> Unit = {
    val text = tr("⇄ 两键互换改键", "⇄ Swap Keys", "⇄ 兩鍵互換改鍵")
    Text(
       text = text,
       fontSize = 11.5.sp)
}
