package com.elsalin.ime.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald

private fun adjustSubTabOf(state: MutableState<AdjustSubTab>): AdjustSubTab = state.value

private fun onSubTabSelected(
    tab: AdjustSubTab,
    state: MutableState<AdjustSubTab>,
) {
    selectAdjustSubTab(state, tab)
}

private fun emitIndexFromStripA(callback: (Int) -> Unit, value: Int) {
    callback(value)
}

private fun emitIndexFromStripB(callback: (Int) -> Unit, value: Int) {
    callback(value)
}

@Composable
private fun ToolPanelTile(
    icon: ImageVector,
    label: String,
    subtitle: String,
    selected: Boolean = false,
    accented: Boolean = false,
    showDot: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val elementScale = LocalKeyboardMetrics.current.elementScale
    // Selected takes precedence over accented, so a tile that is both gets the emerald tint; the
    // tint is slightly stronger on dark palettes (0.16 vs 0.12 alpha).
    val bg = when {
        selected -> TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.16f else 0.12f)
        accented -> palette.capsuleSelectedBg
        else -> palette.keyCapBg
    }
    val border = when {
        selected -> TypeFreeEmerald.copy(alpha = 0.78f)
        accented -> palette.keyTextPrimary.copy(alpha = 0.42f)
        else -> palette.keyBorder
    }
    // The thicker 1.25.dp border marks both selected and accented tiles; plain tiles keep 1.dp.
    val borderWidth = if (selected || accented) 1.25.dp else 1.dp
    // Icon and subtitle use the same selected colours per theme, so change both together.
    val iconColor = when {
        selected && palette.isDark -> Color(0xFF6EE7B7)
        selected -> Color(0xFF047857)
        else -> palette.keyTextPrimary
    }
    val subtitleColor = when {
        selected && palette.isDark -> Color(0xFF6EE7B7)
        selected -> Color(0xFF047857)
        else -> palette.keyTextMuted
    }
    // Clip comes before background, border and clickable so the fill and press ripple follow the
    // rounded corners. Padding comes after clickable, so the padded area is also tappable. Only
    // vertical padding scales: elementScale 1.2 gives 6dp.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(borderWidth, border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = (5f * elementScale).dp),
        contentAlignment = Alignment.Center,
    ) {
        // Small indicator dot in the top-end corner
        if (showDot) {
            // Drawn before the Column, so the label content paints over the dot if they overlap.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(TypeFreeEmerald),
            )
        }
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The label doubles as the icon's accessibility description. Icon size scales too: 18
            // × 1.2 = 21.6dp.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size((18f * elementScale).dp),
                tint = iconColor,
            )
            Spacer(Modifier.height((3f * elementScale).dp))
            Text(
                text = label,
                color = palette.keyTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = subtitle,
                color = subtitleColor,
                fontSize = 10.5.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
