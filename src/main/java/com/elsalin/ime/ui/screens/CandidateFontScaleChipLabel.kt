/*
 * Shows the label for one CandidateFontScale chip. The text is localized through
 * KeyboardStudioV391Helper using cardLang, and the label is bold when selected and medium
 * otherwise.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.CandidateFontScale
import com.elsalin.ime.i18n.AppLang

class CandidateFontScaleChipLabel(
    private val scale: CandidateFontScale,
    private val cardLang: AppLang,
    private val selected: Boolean
) {
    @Composable
    fun Content() {
        // No maxLines is set here, so a long localized label can wrap onto more than one line.
        Text(
            text = KeyboardStudioV391Helper.candidateFontScaleOptionLabel(scale, cardLang),
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
