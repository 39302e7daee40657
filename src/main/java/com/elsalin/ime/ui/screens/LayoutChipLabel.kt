/*
 * Draws a layout chip's text in bold when chosen and medium weight otherwise, so the selected chip
 * stands out beyond its chip colors.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun LayoutChipLabel(
    isChosen: Boolean,
    chipLabel: String,
) {
    Text(
        text = chipLabel,
        fontWeight = if (isChosen) FontWeight.Bold else FontWeight.Medium,
        style = MaterialTheme.typography.labelMedium,
    )
}
