package com.elsalin.ime.ui.screens.insights

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.stats.MonthlyTrendPoint

// Draws one month's bar: a short stub for future or empty months, otherwise
// the key segment at the bottom with the voice segment stacked above it.
private fun DrawScope.drawMonthlyTrendBar(
    point: MonthlyTrendPoint,
    futureColor: Color,
    baseColor: Color,
    voiceColor: Color,
    keyColor: Color,
    highlighted: Boolean,
    barWidthState: State<Float>,
    voiceWidthState: State<Float>
) {
    // A 20dp slot gives 14.4dp, which is clamped to 13dp.
    val barWidth = (size.width * 0.72f).coerceIn(5.dp.toPx(), 13.dp.toPx())
    val leftStart = (size.width - barWidth) / 2f
    val corner = CornerRadius(barWidth / 2f, barWidth / 2f)

    if (point.isFuture || point.totalChars <= 0) {
        val emptyHeight = 3.5.dp.toPx()
        drawRoundRect(
            color = if (point.isFuture) futureColor else baseColor.copy(alpha = 0.55f),
            topLeft = Offset(leftStart, size.height - emptyHeight),
            size = Size(barWidth, emptyHeight),
            cornerRadius = corner
        )
        return
    }

    // barWidthState scales the height, not the width. The 6dp floor keeps any month with
    // characters taller than the 3.5dp empty stub.
    val totalHeight = (size.height * barWidthState.value).coerceAtLeast(6.dp.toPx())
    val voiceHeight = if (point.voiceChars > 0) {
        (totalHeight * voiceWidthState.value).coerceAtLeast(3.dp.toPx())
    } else 0f
    // Each segment keeps at least 3dp, so the two can exceed totalHeight. For example, 6dp at
    // voice fraction 0.9 gives 5.4dp voice plus 3dp key.
    val keyHeight = if (point.keyChars > 0) {
        (totalHeight - voiceHeight).coerceAtLeast(3.dp.toPx())
    } else 0f
    val voiceAlpha = if (highlighted) 1f else 0.74f
    val keyAlpha = if (highlighted) 0.86f else 0.42f

    if (keyHeight > 0f) {
        val safeKeyHeight = keyHeight.coerceAtMost(size.height)
        drawRoundRect(
            color = keyColor.copy(alpha = keyAlpha),
            topLeft = Offset(leftStart, size.height - safeKeyHeight),
            size = Size(barWidth, safeKeyHeight),
            cornerRadius = corner
        )
    }
    if (voiceHeight > 0f) {
        val gap = if (keyHeight > 0f) 1.5.dp.toPx() else 0f
        // Voice keeps 3dp even when the key fills the canvas. Its top then clamps to 0 and
        // overlaps the key.
        val safeVoiceHeight = voiceHeight.coerceAtMost((size.height - keyHeight - gap).coerceAtLeast(3.dp.toPx()))
        drawRoundRect(
            color = voiceColor.copy(alpha = voiceAlpha),
            topLeft = Offset(leftStart, (size.height - keyHeight - gap - safeVoiceHeight).coerceAtLeast(0f)),
            size = Size(barWidth, safeVoiceHeight),
            cornerRadius = corner
        )
    }
}
