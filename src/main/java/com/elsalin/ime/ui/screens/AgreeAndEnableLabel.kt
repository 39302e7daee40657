/*
 * Renders the agree-and-enable button caption as a Text, passing Simplified Chinese, English and
 * Traditional Chinese variants to tr.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.AgreeAndEnableLabel() {
    Text(tr("同意并启用", "Agree & Enable", "同意並啟用"))
}
