/*
 * Holds two composable lambdas that draw small top-bar glyphs in whatever tint the caller passes,
 * so one shared instance serves every color.
 */
package com.elsalin.ime.ime.chrome

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.components.TypeFreeIcons

internal object ComposableSingletonsTypeFreeTopBarKt {
    @JvmField
    val voiceModeIcon: @Composable (Color) -> Unit = { tintColor ->
        Icon(
            TypeFreeIcons.voiceWaveform,
            contentDescription = "语音模式",
            modifier = Modifier.size(14.dp),
            tint = tintColor,
        )
    }

    /**
     * Uses a single-line text glyph at 11 sp semibold instead of a vector icon.
     */
    @JvmField
    val translateGlyphIcon: @Composable (Color) -> Unit = { tintColor ->
        Text(
            text = "文A",
            color = tintColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
