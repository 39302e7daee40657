/*
 * Renders the "Not Now" button caption as a Text, passing three language variants to tr.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.NotNowLabel() {
    Text(tr("暂不开启", "Not Now", "暫不開啟"))
}
