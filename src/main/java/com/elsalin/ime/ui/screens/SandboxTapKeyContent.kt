/*
 * Draws the inside of one sandbox keyboard key within its Box. The key shows an optional small
 * badge in the top-end corner, plus either the spacebar mascot or a centered single-line label.
 * Text sizes come from the key flags, colors and font come from the palette, and only the spacebar
 * content receives the keystroke count.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.SpacebarMascotContent
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

@Composable
internal fun BoxScope.SandboxTapKeyContent(
    label: String,
    badge: String?,
    fg: Color,
    isSpace: Boolean,
    isAccent: Boolean,
    isSecondary: Boolean,
    palette: TypeFreeKeyboardPalette,
    keystrokeCount: Long,
) {
    // The badge uses the muted key text color faded by the palette's badge alpha. Font padding is
    // off, so the 9sp line height fits the 2.5dp corner inset.
    if (badge != null) {
        Text(
            text = badge,
            style = TextStyle(
                color = palette.keyTextMuted.copy(alpha = palette.badgeAlpha),
                fontSize = 8.sp,
                fontFamily = palette.fontFamily,
                lineHeight = 9.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 2.5.dp, end = 4.5.dp),
        )
    }
    // Space keys hand their label to SpacebarMascotContent, but a badge drawn above can still
    // overlay them.
    if (isSpace) {
        SpacebarMascotContent(
            label = label,
            color = fg,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            bold = false,
            palette = palette,
            keystrokeCounter = keystrokeCount,
            modifier = Modifier.align(Alignment.Center),
        )
    } else {
        Text(
            text = label,
            style = TextStyle(
                color = fg,
                fontSize = if (isAccent || isSecondary) 11.sp else 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = palette.fontFamily,
                lineHeight = if (isAccent || isSecondary) 12.sp else 15.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            maxLines = 1,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = if (badge != null) 2.5.dp else 0.dp),
        )
    }
}
