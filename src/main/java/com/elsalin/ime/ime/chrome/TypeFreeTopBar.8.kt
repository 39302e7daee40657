/*
 * Both buttons read the current keyboard palette and draw a 26dp bordered circle around a 13dp
 * icon, so they line up in size. Taps go straight to the caller's onClick, and neither button
 * keeps any state of its own.
 */
package com.elsalin.ime.ime.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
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
import com.elsalin.ime.ui.theme.typeFreeEmerald

// Top-bar clipboard and undo icon buttons, drawn as circular icon buttons;
// the clipboard button can show a small badge.
@Composable
internal fun TopBarClipboardIconButton(
    active: Boolean,
    showBadge: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // All three colours flip together on the active flag: active uses the solid mic colours and
    // hides the border by making it transparent.
    val bg = if (active) palette.primaryMicSolid else palette.keyCapBg
    val border = if (active) Color.Transparent else palette.keyBorder
    val fg = if (active) palette.onPrimaryMic else palette.keyTextPrimary
    // The outer box is not clipped, so the badge placed in it can overlap the circle's edge;
    // clipping and the click area belong to the inner box only.
    Box(modifier = Modifier.size(26.dp), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(bg)
                .border(1.dp, border, CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = TypeFreeIcons.clipboard,
                contentDescription = "剪贴板",
                modifier = Modifier.size(13.dp),
                tint = fg,
            )
        }
        // The badge appears only on the inactive button, so with active true it stays hidden even
        // when showBadge is true.
        if (showBadge && !active) {
            // The offset moves the dot 1dp right and 1dp up from the top-end corner, and
            // requiredSize keeps it at 6dp whatever the parent's constraints.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 1.dp, y = (-1).dp)
                    .requiredSize(6.dp)
                    .clip(CircleShape)
                    .background(typeFreeEmerald),
            )
        }
    }
}

@Composable
internal fun TopBarUndoIconButton(onClick: () -> Unit) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // This matches the clipboard button's inactive look, with no active state or badge.
    Box(
        modifier = Modifier
            .size(26.dp)
            .clip(CircleShape)
            .background(palette.keyCapBg)
            .border(1.dp, palette.keyBorder, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = TypeFreeIcons.undo,
            contentDescription = "撤销",
            modifier = Modifier.size(13.dp),
            tint = palette.keyTextPrimary,
        )
    }
}
