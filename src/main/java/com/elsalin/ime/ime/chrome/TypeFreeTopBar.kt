/*
 * Draws a round 28dp toggle for the top bar that opens or closes a tool panel, colored from the
 * current keyboard palette. The caller owns the active state and changes it in onClick; the button
 * only reflects it, and can add a small emerald badge dot.
 */
package com.elsalin.ime.ime.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald

private val AskAiPillIndigo = Color(0xFF6366F1)

@Composable
fun TopBarToolPanelButton(
    active: Boolean,
    showBadge: Boolean = false,
    onClick: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // Active fills the circle with the solid mic colors; inactive uses the plain key cap look.
    val bg = if (active) palette.primaryMicSolid else palette.keyCapBg
    // With no ring when active, the filled circle reads as one solid shape.
    val border = if (active) Color.Transparent else palette.keyBorder
    val fg = if (active) palette.onPrimaryMic else palette.keyTextPrimary
    // The outer box matches the circle's 28dp size, so the TopEnd badge sits over the circle's
    // corner instead of widening the button.
    Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
        // clip comes before background, so the fill is painted as a circle.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(bg)
                .border(1.dp, border, CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = TypeFreeIcons.logoMark,
                contentDescription = if (active) "收起工具面板" else "展开工具面板",
                modifier = Modifier.size(15.dp),
                tint = fg
            )
        }
        // Badge dot is only shown while the panel is collapsed.
        if (showBadge && !active) {
            // The 7dp dot's border uses the keyboard canvas color, giving a thin gap ring that
            // separates it from the button edge.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(TypeFreeEmerald)
                    .border(1.dp, palette.keyboardCanvas, CircleShape)
            )
        }
    }
}
