/*
 * Draws a chip's title at 12sp, bold when selected and medium weight otherwise, showing chipLabel
 * exactly as passed.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class ChipTitleText(
    private val chipLabel: String,
    private val selected: Boolean,
) {
    @Composable
    fun Content() {
        Text(
            text = chipLabel,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
