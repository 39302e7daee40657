/*
 * Produces a rounded rectangle with four equal corner radii tied to the shorter side, which makes
 * short, wide keys look almost pill-shaped.
 */
package com.elsalin.ime.ui.theme

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** 純圓角，圓角半徑為短邊的 0.48。 */
internal object RetroRoundKeycapShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // A factor of 0.48 keeps the radii on the short side just under half its length, so a 40 ×
        // 60 px key gets 19.2 px corners.
        val radius = minOf(size.width, size.height) * 0.48f
        return Outline.Rounded(RoundRect(Rect(Offset.Zero, size), CornerRadius(radius)))
    }
}
