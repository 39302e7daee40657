/*
 * Cuts every corner of the key box at 45 degrees, producing an eight-sided outline. The cut size
 * is converted from dp and then capped against the box.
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
 * 八角斜切（切角 poly），切角不超過短邊的 30%。
 */
internal class ChamferedMechaShape(private val cutDp: Dp) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // With the 30% cap, two cuts on one edge use at most 60% of it, so a flat segment always
        // remains. A 20 px cut on a 30 px tall key becomes 9 px.
        val cut = with(density) { cutDp.toPx() }
            .coerceAtMost(minOf(size.width, size.height) * 0.30f)
        val w = size.width
        val h = size.height
        val path = Path().apply {
            moveTo(cut, 0f)
            lineTo(w - cut, 0f)
            lineTo(w, cut)
            lineTo(w, h - cut)
            lineTo(w - cut, h)
            lineTo(cut, h)
            lineTo(0f, h - cut)
            lineTo(0f, cut)
            close()
        }
        return Outline.Generic(path)
    }
}
