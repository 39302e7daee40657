/*
 * Supplies the bold license label text, which sets no color, so the surrounding content color
 * applies, and needs a RowScope receiver.
 */
package com.elsalin.ime.pro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.tr

@Composable
fun RowScope.GetLicenseLabel() {
    Text(
        tr("选配激活码", "Get License", "選配啟用碼"),
        fontWeight = FontWeight.Bold
    )
}
