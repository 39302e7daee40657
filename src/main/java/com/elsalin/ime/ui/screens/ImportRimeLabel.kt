/*
 * Shows the text for importing a Rime scheme package as a zip file.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.ImportRimeLabel() {
    // Limited to one line at 12 sp, so a wording that is too long ends in an ellipsis and does not
    // wrap.
    Text(
        tr("导入 Rime 方案包 (.zip)", "Import Rime (.zip)", "匯入 Rime 方案包 (.zip)"),
        fontSize = 12.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
