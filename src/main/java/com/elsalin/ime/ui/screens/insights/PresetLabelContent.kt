/*
 * Draws the text of a preset chip, adding a Pro marker when the preset is locked and switching to
 * onPrimary text color when it is active.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PresetLabelContent(
    isPresetLocked: Boolean,
    pLabel: String,
    isPresetActive: Boolean,
) {
    // The locked and active flags act independently. For example, a locked, active "Calm" renders
    // "Calm · Pro" in onPrimary.
    Text(
        text = if (isPresetLocked) "$pLabel · Pro" else pLabel,
        modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = if (isPresetActive) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
    )
}
