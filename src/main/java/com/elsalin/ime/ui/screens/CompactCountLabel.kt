/*
 * Renders the single-line label for the compact ASR tier filter chip, showing the number of
 * catalog models in that tier and cutting overflow with an ellipsis.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.elsalin.ime.i18n.tr

@Composable
internal fun CompactCountLabel(compactCount: Int) {
    Text(
        text = tr("小巧极速 30–230MB ($compactCount)", "Compact 30–230MB ($compactCount)", "小巧極速 30–230MB ($compactCount)"),
        overflow = TextOverflow.Ellipsis, maxLines = 1,
        style = MaterialTheme.typography.labelMedium
    )
}
