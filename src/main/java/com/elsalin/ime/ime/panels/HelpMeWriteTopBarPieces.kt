/*
 * Provides the building blocks of the help-me-write top bar: a width cap for its title capsule, a
 * generic pill box, and the emerald title capsule itself. proCapsuleMaxWidth multiplies the bar
 * width by 0.42, so a 360dp bar gives 151.2dp. FkTopBarPill wraps arbitrary content.
 * HelpMeWriteProCapsule draws a fixed pen icon and a translated label within the height and width
 * limits it is given.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/** Share of the help-me-write top bar the title capsule may take. */
private const val PRO_CAPSULE_WIDTH_SHARE = 0.42f

/** Widest the help-me-write title capsule may grow inside a top bar of [barMaxWidth]. */
internal fun proCapsuleMaxWidth(barMaxWidth: Dp): Dp = barMaxWidth * PRO_CAPSULE_WIDTH_SHARE

/**
 * Small top-bar pill: a rounded box with optional border, holding [content]; clickable when
 * [onClick] is given.
 */
@Composable
internal fun FkTopBarPill(
    background: Color,
    borderColor: Color = Color.Transparent,
    borderWidth: Dp = 0.dp,
    shape: Shape = RoundedCornerShape(13.dp),
    paddingHorizontal: Dp = 9.dp,
    paddingVertical: Dp = 2.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Modifier order matters here. Clip comes first, so the fill, the optional border and the
    // click ripple all follow the shape; padding comes last, so it pads the content inside the
    // clickable area. With the defaults there is no border and no click handling, and the height
    // is always 26dp.
    Box(
        modifier = Modifier
            .height(26.dp)
            .clip(shape)
            .background(background)
            .then(if (borderWidth > 0.dp) Modifier.border(borderWidth, borderColor, shape) else Modifier)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = paddingHorizontal, vertical = paddingVertical),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/** The help-me-write title capsule (pen icon + "AI 帮写"), at most [maxWidthDp] wide. */
@Composable
internal fun HelpMeWriteProCapsule(
    heightDp: Dp,
    maxWidthDp: Dp,
    paddingHorizontal: Dp,
    spacingWidenFactor: Float = 1f,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // A corner radius of half the height makes fully round ends, e.g. 12dp for a 24dp capsule.
    val shape = RoundedCornerShape(heightDp / 2)
    // widthIn caps only the maximum, so a short label leaves the capsule narrower. The fill alpha
    // is 0.16 on dark palettes and 0.10 on light ones, under a 0.40-alpha border. The gap is 4dp
    // times spacingWidenFactor, e.g. 6dp for a factor of 1.5.
    Row(
        modifier = Modifier
            .height(heightDp)
            .widthIn(max = maxWidthDp)
            .clip(shape)
            .background(TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.16f else 0.10f))
            .border(1.dp, TypeFreeEmerald.copy(alpha = 0.40f), shape)
            .padding(horizontal = paddingHorizontal),
        horizontalArrangement = Arrangement.spacedBy(4.dp * spacingWidenFactor),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description leaves the adjacent text as the capsule's only label.
        Icon(
            imageVector = TypeFreeIcons.voicePen,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = TypeFreeEmerald,
        )
        // Limited to one line with an ellipsis, so when the width cap is reached the label is cut
        // short rather than wrapped.
        Text(
            text = tr("AI 帮写", "AI Write", "AI 幫寫"),
            color = palette.keyTextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
