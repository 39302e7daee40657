/*
 * Renders the single-line label for the large, accurate ASR tier filter chip, showing the number
 * of catalog models in that tier and cutting overflow with an ellipsis.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.elsalin.ime.i18n.tr

@Composable
internal fun LargeCountLabel(largeCount: Int) {
    Text(
        text = tr("大体积高精 400MB–1GB ($largeCount)", "Accurate 400MB–1GB ($largeCount)", "大體積高精 400MB–1GB ($largeCount)"),
        overflow = TextOverflow.Ellipsis, maxLines = 1,
        style = MaterialTheme.typography.labelMedium
    )
}
