/*
 * Shows a single-line label for a key height level. The text comes from KeyboardStudioV391Helper
 * for the card language, and the label is bold when selected.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.AppLang

class KeyHeightLevelChipLabel(
    private val level: Int,
    private val cardLang: AppLang,
    private val selected: Boolean
) {
    @Composable
    fun Content() {
        // At 11.5sp, the font is a little smaller than the 12sp used by the other chip labels.
        Text(
            text = KeyboardStudioV391Helper.keyHeightOptionLabel(level, cardLang),
            fontSize = 11.5.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}
