/*
 * Builds a keycap outline whose top edge rises into two mirrored triangular ears, with curved
 * shoulders at the upper corners and rounded bottom corners. Every proportion is derived from the
 * given size, and the bottom radius is given in dp and converted through density.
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
 * Q 版貓耳按鍵：
 * - 上緣左右對稱的兩隻耳朵
 * - 左右上角以圓弧收成圓肩
 * - 底部兩角為圓角
 */
internal class CatEarKeycapShape(private val baseRadiusDp: Dp) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: androidx.compose.ui.unit.LayoutDirection,
        density: Density,
    ): Outline {
        // For a 40 px tall key earH is 4.4 px. Keys shorter than about 23 px get the 2.5 px floor,
        // and keys taller than about 59 px get the 6.5 px cap.
        val w = size.width
        val h = size.height

        // 耳朵高度：依高度自適應
        val earH = (h * 0.11f).coerceIn(2.5f, 6.5f)
        // 底角半徑：dp 轉 px，且不超過短邊的 0.28
        val baseR = with(density) { baseRadiusDp.toPx() }.coerceAtMost(minOf(w, h) * 0.28f)

        // 耳朵寬度
        val earW = minOf(w * 0.24f, 16f)
        // 耳尖 x 座標（左右對稱）
        val leftEarX = (w * 0.16f).coerceAtMost(w * 0.3f)
        val rightEarX = w - leftEarX
        // Each ear's base is split around the tip, 45% outside and 55% inside, so the whole base
        // spans earW; an earW of 14.4 px runs from tip−6.48 to tip+7.92.
        val earBaseOut = earW * 0.45f
        val earBaseIn = earW * 0.55f

        // 左右圓肩的起落點
        val shoulderY = baseR * 0.6f + earH
        // The sides run straight between shoulderY and bottomY. Each bottom corner is a quadratic
        // curve that uses the box corner as its control point.
        val bottomY = h - baseR

        val path = Path().apply {
            // 左起：左肩下方
            moveTo(0f, shoulderY)
            // 左肩圓弧
            quadraticTo(0f, earH, leftEarX - earBaseOut, earH)
            // 左耳尖
            lineTo(leftEarX, 0f)
            // 左耳內側下緣
            lineTo(leftEarX + earBaseIn, earH)
            // 兩耳之間的上緣
            lineTo(rightEarX - earBaseIn, earH)
            // 右耳尖
            lineTo(rightEarX, 0f)
            // 右耳外側下緣
            lineTo(rightEarX + earBaseOut, earH)
            // 右肩圓弧
            quadraticTo(w, earH, w, shoulderY)
            // 右側直線
            lineTo(w, bottomY)
            // 右下圓角
            quadraticTo(w, h, w - baseR, h)
            // 底部直線
            lineTo(baseR, h)
            // 左下圓角
            quadraticTo(0f, h, 0f, bottomY)
            close()
        }
        return Outline.Generic(path)
    }
}
