/*
 * Draws an option label at 12sp, bold when selected and medium weight otherwise, with the text
 * shown unchanged.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class OptionChipText(
    private val label: String,
    private val selected: Boolean,
) {
    @Composable
    fun Content() {
        Text(
            text = label,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
