/*
 * Draws the fixed digits caption centered on a themed preview keycap, in the palette's secondary
 * keycap text color at 8 sp.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

@Composable
internal fun BoxScope.ThemedKeycapSurfaceDigits(palette: TypeFreeKeyboardPalette) {
    // Unlike the character keycap, no font family or weight is set here, so the palette's font is
    // not applied to this caption.
    Text(
        "123",
        modifier = Modifier.align(Alignment.Center),
        style = TextStyle(
            color = palette.keyCapSecondaryText,
            fontSize = 8.sp,
            lineHeight = 9.sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}
