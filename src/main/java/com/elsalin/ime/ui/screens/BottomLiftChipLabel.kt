/*
 * Shows a single-line chip label for a bottom-lift step given in dp. The text comes from
 * KeyboardStudioV391Helper, and the label turns bold when selected.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class BottomLiftChipLabel(
    private val stepDp: Int,
    private val selected: Boolean
) {
    @Composable
    fun Content() {
        // maxLines = 1 keeps the label on one line inside the chip.
        Text(
            text = KeyboardStudioV391Helper.bottomLiftOptionLabel(stepDp),
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}
