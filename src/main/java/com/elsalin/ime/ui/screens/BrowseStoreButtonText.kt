/*
 * Button label lambda with a RowScope receiver, matching a Material3 Button content slot, showing
 * at 12sp the text tr returns for three wordings.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr

val BrowseStoreButtonText: @Composable RowScope.() -> Unit = {
    val text = tr("去主题集市下载", "Browse Store", "去主題集市下載")
    Text(
       text = text,
       fontSize = 12.sp)
}
