/*
 * Draws one character centered on a themed preview keycap in bold 10 sp, using the palette's font
 * family and a text color that an optional override can replace.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

/**
 * Must be called inside a Box, because centering relies on BoxScope.align; only the second color
 * of ov is read, and its first color is not used here.
 */
@Composable
internal fun BoxScope.ThemedKeycapSurfaceCharacter(
    ov: Pair<Color, Color>?,
    palette: TypeFreeKeyboardPalette,
    ch: String,
) {
    // Override pair's second color wins over the palette's key text color
    val fg = ov?.second ?: palette.keyTextPrimary
    // Font padding is turned off so the bold glyph keeps to its 11 sp line height without the
    // platform's extra padding.
    Text(
        ch,
        modifier = Modifier.align(Alignment.Center),
        style = TextStyle(
            color = fg,
            fontSize = 10.sp,
            lineHeight = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = palette.fontFamily,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}
