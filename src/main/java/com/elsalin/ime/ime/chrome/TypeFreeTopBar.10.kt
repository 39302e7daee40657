/*
 * Draws a rounded, clickable pill whose fill, border, colours and text weight switch between a
 * selected and an unselected look taken from the keyboard palette.
 */
package com.elsalin.ime.ime.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

/**
 * The pill keeps no state of its own, so the caller must change selected in onClick for the look
 * to change; it fills its parent's height while its width follows the padded content.
 */
@Composable
private fun StyleChoicePill(
    label: String,
    icon: ImageVector? = null,
    selected: Boolean,
    onClick: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // One colour tints both icon and label so they always match.
    val fg = if (selected) palette.onPrimaryMic else palette.keyTextPrimary
    // Clip precedes background and clickable so the fill and press ripple stay rounded; a
    // transparent 1 dp border on selected pills keeps the size equal across states.
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) palette.primaryMicSolid else palette.keyCapBg)
            .border(1.dp, if (selected) Color.Transparent else palette.keyBorder, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no icon the row holds only the label, so no 4 dp gap is added.
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(12.dp), tint = fg)
        }
        Text(
            text = label,
            color = fg,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}
