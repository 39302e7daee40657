/*
 * Draws a rounded balance bar on a Compose DrawScope, splitting its width among non-negligible
 * values with small gaps between them.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Draws the visible segments of the balance bar side by side, each sized by its share
// of the total; with no visible segment a faint full-width track is drawn instead.
internal fun drawJevAxisBalanceSegments(
    segmentCount: Int,
    segmentColors: List<Color>,
    segmentValues: List<Float>,
    drawScope: DrawScope,
) {
    with(drawScope) {
        // Values at or below 0.005 are left out, so they get neither width nor a gap.
        // segmentValues must have at least segmentCount entries.
        val visibleIndices = (0 until segmentCount).filter { segmentValues[it] > 0.005f }
        // A corner radius of half the height gives every segment rounded ends.
        val c = drawScope.size.height / 2f
        val cornerRadius = CornerRadius(c, c)
        if (visibleIndices.isEmpty()) {
            // segmentColors must be non-empty here, because last() is read.
            drawRoundRect(
                color = segmentColors.last().copy(alpha = 0.3f),
                topLeft = Offset.Zero,
                size = drawScope.size,
                cornerRadius = cornerRadius,
            )
        } else {
            val segmentGapPx = 2.5.dp.toPx()
            val visibleSegmentCount = visibleIndices.size
            // The gaps are taken out first. For example, a width of 100px with 3 visible segments
            // and a 5px gap leaves 90px to share.
            val segmentWidthAvailable =
                (drawScope.size.width - (visibleSegmentCount - 1) * segmentGapPx)
                    .coerceAtLeast(1f)
            // The 0.001 floor keeps the later division from dividing by zero.
            val totalVis = visibleIndices.sumOf { segmentValues[it].toDouble() }.toFloat().coerceAtLeast(0.001f)
            var xOffset = 0f
            visibleIndices.forEachIndexed { pos, origIdx ->
                // The last segment takes whatever width is left so the bar ends flush.
                val segmentWidth = if (pos == visibleIndices.lastIndex) {
                    (drawScope.size.width - xOffset).coerceAtLeast(0f)
                } else {
                    ((segmentValues[origIdx] / totalVis) * segmentWidthAvailable).coerceAtLeast(4.dp.toPx())
                }
                // The modulo reuses colors when there are fewer colors than segments.
                val color = segmentColors[origIdx % segmentColors.size]
                drawRoundRect(
                    color = color,
                    topLeft = Offset(xOffset, 0f),
                    size = Size(segmentWidth, drawScope.size.height),
                    cornerRadius = cornerRadius,
                )
                // This moves past the drawn segment plus one gap.
                xOffset += segmentWidth + segmentGapPx
            }
        }
    }
}
