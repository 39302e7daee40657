/*
 * Draws the contents of one keycap inside a themed box: an optional small badge at the top and the
 * main label in the center. The constructor captures the styling values, and invoke takes the
 * box's BoxScope so both texts can be aligned within it. The badge is drawn only when it is
 * non-empty, and the label's vertical offset changes with it.
 */
package com.elsalin.ime.ime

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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

private class GridInteractiveCharCellContent(
    private val badge: String?,
    private val metrics: KeyboardMetrics,
    private val highlightBadge: Boolean,
    private val fg: Color,
    private val palette: TypeFreeKeyboardPalette,
    private val fontSize: TextUnit,
    private val fontWeight: FontWeight,
    private val label: String,
) {
    @Composable
    operator fun invoke(themedKeycapSurface: BoxScope) {
        // Checked once, so the decision to draw the badge and the label's shift below always
        // agree.
        val badgeIsNullOrEmpty = badge.isNullOrEmpty()
        if (!badgeIsNullOrEmpty) {
            // The badge size scales with metrics.widthScale. At a scale of 1.0 it is 9.6sp with a
            // 10.8sp line height. At 1.25 it is 12sp with a 13.2sp line height.
            Text(
                text = badge!!,
                style = TextStyle(
                    color = if (highlightBadge) {
                        // A highlighted badge takes the key's own foreground colour and bold
                        // weight. Otherwise it uses the palette's muted text colour at the
                        // palette's badge alpha, in semibold.
                        fg
                    } else {
                        palette.keyTextMuted.copy(alpha = palette.badgeAlpha)
                    },
                    fontSize = (metrics.widthScale * 9.6f).sp,
                    lineHeight = ((metrics.widthScale * 9.6f).sp.value + 1.2f).sp,
                    fontWeight = if (highlightBadge) FontWeight.Bold else FontWeight.SemiBold,
                    fontFamily = palette.fontFamily,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                modifier = with(themedKeycapSurface) {
                    // The badge sits top-centered, 1.8dp below the edge. It is clipped to one
                    // line, so a long badge is cut off rather than wrapped.
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 1.8f.dp)
                },
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        }
        // The label is pushed down a little when a badge sits above it.
        Text(
            text = label,
            style = TextStyle(
                color = fg,
                fontSize = fontSize,
                fontWeight = fontWeight,
                fontFamily = palette.fontFamily,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            modifier = with(themedKeycapSurface) {
                // Alignment comes from the BoxScope passed in, so invoke only works when it is
                // called from inside that box's content.
                Modifier
                    .align(Alignment.Center)
                    .offset(y = if (!badgeIsNullOrEmpty) 3.2f.dp else 0.dp)
            },
            maxLines = 1,
        )
    }
}
