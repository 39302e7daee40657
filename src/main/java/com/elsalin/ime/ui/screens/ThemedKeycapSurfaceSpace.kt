/*
 * Draws the space bar caption centered on a themed preview keycap, with its color passed in by the
 * caller rather than read from a palette.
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
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxScope.ThemedKeycapSurfaceSpace(miniSpaceText: String, spTextCol: Color) {
    // An empty string draws nothing, which leaves the key blank; a string of only spaces still
    // produces a Text.
    if (miniSpaceText.isNotEmpty()) {
        // maxLines of 1 keeps a long caption to a single line on the small key instead of letting
        // it wrap.
        Text(
            miniSpaceText,
            modifier = Modifier.align(Alignment.Center),
            maxLines = 1,
            style = TextStyle(
                color = spTextCol,
                fontSize = 8.sp,
                lineHeight = 9.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}
