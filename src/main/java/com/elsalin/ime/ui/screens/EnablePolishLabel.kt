/*
 * Shows bold text for turning polishing on, with its wording from tr; the RowScope receiver means
 * it can only be called inside a Row.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.EnablePolishLabel() {
    Text(tr("开启润色", "Enable Polish", "開啟潤飾"), fontWeight = FontWeight.Bold)
}
