/*
 * Outlines a pixel-style keycap by notching each corner with a square step. This gives a
 * twelve-point path made only of horizontal and vertical segments, and the step is converted from
 * dp and capped relative to the box.
 */
package com.elsalin.ime.ui.theme

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * 1-bit 階梯外扣角，階梯不超過短邊的 22%。
 * step=0 時退化為方形。
 */
internal class PixelStepKeycapShape(private val stepDp: Dp) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // The 22% cap keeps the two notches on one edge from meeting: a 20 px step on a 40 px tall
        // key shrinks to 8.8 px. A zero step collapses every notch point onto a corner.
        val step = with(density) { stepDp.toPx() }
            .coerceAtMost(minOf(size.width, size.height) * 0.22f)
        val w = size.width
        val h = size.height
        val path = Path().apply {
            moveTo(step, 0f)
            lineTo(w - step, 0f)
            lineTo(w - step, step)
            lineTo(w, step)
            lineTo(w, h - step)
            lineTo(w - step, h - step)
            lineTo(w - step, h)
            lineTo(step, h)
            lineTo(step, h - step)
            lineTo(0f, h - step)
            lineTo(0f, step)
            lineTo(step, step)
            close()
        }
        return Outline.Generic(path)
    }
}
