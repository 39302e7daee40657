/*
 * Builds a Compose outline for a rounded rectangle whose corners blend into the straight edges
 * more gradually than circular arcs. The path starts on the top edge and runs clockwise. Four
 * straight edges are joined by two cubic Béziers per corner, and the two curves meet at a point
 * inset diagonally by c0.
 */
package com.elsalin.ime.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

data class ContinuousRoundedCornerShape(
    val radius: Dp
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val width = size.width
        val height = size.height
        // A zero or negative size can't hold a curve, so a plain rectangle is returned.
        if (width <= 0f || height <= 0f) return Outline.Rectangle(size.toRect())

        val radiusPx = with(density) { radius.toPx() }.coerceAtLeast(0f)
        val maxSafeRadius = minOf(width * 0.5f, height * 0.5f)
        // Clamping to half the shorter side keeps opposite corners from overlapping; for example,
        // 40px on a 100x40 box becomes 20px.
        val r = radiusPx.coerceAtMost(maxSafeRadius)
        if (r <= 0.01f) return Outline.Rectangle(size.toRect())

        // Each corner's curve extends past the nominal radius for a smooth (squircle-like) transition.
        val smoothFactor = 1.28f
        // This is how far along each edge the corner curve begins, capped at half that side so
        // neighbouring corners meet at most in the middle; with r=20 on 100x40, hDepth=25.6 and
        // vDepth=20.
        val hDepth = (r * smoothFactor).coerceAtMost(width * 0.5f)
        val vDepth = (r * smoothFactor).coerceAtMost(height * 0.5f)
        val c0 = r * 0.285f
        val c1 = c0 * 2f
        // The control point sits 55% of the way from c1 toward the curve start; with r=20, c0=5.7,
        // c1=11.4 and control1x≈19.2.
        val control1x = c1 + (hDepth - c1) * 0.55f
        val control1y = c1 + (vDepth - c1) * 0.55f

        val path = Path().apply {
            moveTo(hDepth, 0f)
            lineTo(width - hDepth, 0f)
            cubicTo(width - control1x, 0f, width - c1, 0f, width - c0, c0)
            cubicTo(width, c1, width, control1y, width, vDepth)
            lineTo(width, height - vDepth)
            cubicTo(width, height - control1y, width, height - c1, width - c0, height - c0)
            cubicTo(width - c1, height, width - control1x, height, width - hDepth, height)
            lineTo(hDepth, height)
            cubicTo(control1x, height, c1, height, c0, height - c0)
            cubicTo(0f, height - c1, 0f, height - control1y, 0f, height - vDepth)
            lineTo(0f, vDepth)
            cubicTo(0f, control1y, 0f, c1, c0, c0)
            cubicTo(c1, 0f, control1x, 0f, hDepth, 0f)
            close()
        }
        return Outline.Generic(path)
    }
}
