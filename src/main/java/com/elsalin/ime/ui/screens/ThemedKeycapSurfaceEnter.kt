/*
 * Draws the return arrow symbol centered on a themed preview keycap in bold 9 sp, with font
 * padding turned off.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

@Composable
internal fun BoxScope.ThemedKeycapSurfaceEnter(palette: TypeFreeKeyboardPalette) {
    // Its color comes from the palette's onPrimaryMic entry, not from the key text colors used by
    // the other keycaps, and no palette font family is applied.
    Text(
        "\u23CE",
        modifier = Modifier.align(Alignment.Center),
        style = TextStyle(
            color = palette.onPrimaryMic,
            fontSize = 9.sp,
            lineHeight = 10.sp,
            fontWeight = FontWeight.Bold,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}
