package com.elsalin.ime.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

/**
 * Shared key cap: a rounded body in [backgroundColor] with a [borderColor] outline, sitting on a
 * 1dp [shadowColor] lip that disappears while [pressed], so a pressed key looks pushed in.
 * Fills its parent; [content] is laid out in a Box over the body.
 */
@Composable
fun ThemedKeycapSurface(
    pressed: Boolean,
    backgroundColor: Color,
    borderColor: Color,
    shadowColor: Color,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = RoundedCornerShape(LocalTypeFreeKeyboardPalette.current.cornerRadiusDp.dp)
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(shape)
            .background(if (pressed) Color.Transparent else shadowColor),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = if (pressed) 0.dp else 1.dp)
                .clip(shape)
                .background(backgroundColor)
                .border(0.8.dp, borderColor, shape),
            content = content,
        )
    }
}
