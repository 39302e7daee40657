/*
 * Paints a decorative pattern behind the keyboard: either a path supplied by the theme or one of
 * the built-in pattern kinds. The composable sanitises and parses the custom path once per path
 * string. It skips drawing when there is nothing to draw or the alpha is negligible, and it
 * computes the single colour every pattern uses. A parsed custom path always takes precedence over
 * the preset kind. drawCustomBackdrop then tiles it or stretches it, and drawPresetPattern builds
 * the chosen kind from lines, circles and paths sized to the canvas in pixels.
 */
package com.elsalin.ime.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import com.elsalin.core.theme.BackdropPatternKind
import com.elsalin.core.theme.SafeSvgPathValidator
import kotlin.math.PI
import kotlin.math.sin

/**
 * 键盘区背景纹理：绘制主题的预设底纹，或主题自带的 SVG path 底纹（tile 平铺 / cover 铺满）。
 * path 按 24×24 视口解释，只接受通过 [SafeSvgPathValidator] 的数据。
 */
@Composable
fun KeyboardBackdropPatternLayer(
    palette: TypeFreeKeyboardPalette,
    modifier: Modifier = Modifier,
) {
    // Keyed on the raw path string, so sanitising and parsing rerun only when the theme's path
    // changes, not on every recomposition.
    val customPath = remember(palette.customBackdropPath) {
        val safe = SafeSvgPathValidator.sanitizeOrEmpty(palette.customBackdropPath, SafeSvgPathValidator.MAX_BACKDROP_PATH_LEN)
        // An empty sanitised string or a parse failure both give null. A malformed path therefore
        // falls back to the preset pattern instead of throwing during composition.
        if (safe.isEmpty()) null else runCatching { PathParser().parsePathString(safe).toPath() }.getOrNull()
    }
    // A custom path still draws when the preset kind is NONE. Only when both are absent is nothing
    // composed.
    if (palette.backdropPattern == BackdropPatternKind.NONE && customPath == null) return
    val alpha = palette.backdropPatternAlpha.coerceIn(0f, 1f)
    // At or below 0.01 alpha, no Canvas is composed at all.
    if (alpha <= 0.01f) return
    // An unspecified pattern colour falls back to the palette's muted key text colour.
    val base = if (palette.backdropPatternColor == Color.Unspecified) palette.keyTextMuted else palette.backdropPatternColor
    // The pattern alpha multiplies the colour's own alpha rather than replacing it, so a base
    // alpha of 0.8 and a pattern alpha of 0.5 give 0.4.
    val color = base.copy(alpha = base.alpha * alpha)
    Canvas(modifier) {
        if (customPath != null) {
            drawCustomBackdrop(customPath, color, palette.customBackdropMode, palette.customBackdropFill)
        } else {
            drawPresetPattern(palette.backdropPattern, color)
        }
    }
}

/**
 * fill picks a solid fill or a 1.2 px outline. The mode comparison ignores case, and any mode
 * other than "cover" falls through to tiling.
 */
private fun DrawScope.drawCustomBackdrop(path: Path, color: Color, mode: String, fill: Boolean) {
    val style = if (fill) Fill else Stroke(width = 1.2f)
    if (mode.equals("cover", ignoreCase = true)) {
        // The 24-unit viewport is stretched over the larger side and centred.
        val s = maxOf(size.width, size.height) / 24f
        // For a 360×240 canvas, s = 15, so the viewport becomes 360×360. It is shifted by (0,
        // -60), which leaves 60 px hanging off the top and bottom.
        translate((size.width - 24f * s) / 2f, (size.height - 24f * s) / 2f) {
            // Dividing the stroke width by s cancels the scale, so the outline stays 1.2 px on
            // screen however large the cover is.
            scale(s, s, pivot = Offset.Zero) { drawPath(path, color, style = if (fill) Fill else Stroke(width = 1.2f / s)) }
        }
        return
    }
    // Tiles are 48 px cells, each holding the 24-unit path scaled by two.
    val cell = 48f
    var y = 0f
    // Tiles start at 0 and continue while their origin is still inside the canvas, so the last row
    // and column may be cut off. A 100 px wide canvas gets tiles at 0, 48 and 96.
    while (y < size.height) {
        var x = 0f
        while (x < size.width) {
            // Here the 1.2 px stroke is scaled along with the path, so tiled outlines come out 2.4
            // px wide.
            translate(x, y) { scale(2f, 2f, pivot = Offset.Zero) { drawPath(path, color, style = style) } }
            x += cell
        }
        y += cell
    }
}

private fun DrawScope.drawPresetPattern(kind: BackdropPatternKind, color: Color) {
    val w = size.width
    val h = size.height
    val thin = Stroke(width = 1.2f)
    when (kind) {
        BackdropPatternKind.NONE -> Unit
        // Radii run 24, 54, 84 and so on, stopping before the larger side of the canvas.
        BackdropPatternKind.ZONAI_RINGS -> {
            // Concentric rings around the lower centre.
            val center = Offset(w / 2f, h * 0.62f)
            var r = 24f
            while (r < maxOf(w, h)) {
                drawCircle(color, radius = r, center = center, style = thin)
                r += 30f
            }
        }
        BackdropPatternKind.MECHA_HEX -> {
            val r = 18f
            // dx is r·√3, the width of a pointy-topped hexagon. Rows are 1.5·r apart, and odd rows
            // shift by half of dx so the cells interlock. Both loops overshoot by r so that
            // hexagons at the edges are partly drawn.
            val dx = r * 1.732f
            var row = 0
            var y = 0f
            while (y < h + r) {
                var x = if (row % 2 == 0) 0f else dx / 2f
                while (x < w + r) {
                    val hex = Path().apply {
                        for (i in 0..5) {
                            // Vertices start at 30° and step by 60°, which puts a point at the top
                            // and at the bottom.
                            val a = PI / 3.0 * i + PI / 6.0
                            val px = x + r * kotlin.math.cos(a).toFloat()
                            val py = y + r * sin(a).toFloat()
                            if (i == 0) moveTo(px, py) else lineTo(px, py)
                        }
                        close()
                    }
                    drawPath(hex, color, style = thin)
                    x += dx
                }
                y += r * 1.5f
                row++
            }
        }
        BackdropPatternKind.DOT_MATRIX -> {
            // Dots sit on a 16 px grid offset by 8 px, so each dot is centred in its cell.
            var y = 8f
            while (y < h) {
                var x = 8f
                while (x < w) {
                    drawCircle(color, radius = 1.4f, center = Offset(x, y))
                    x += 16f
                }
                y += 16f
            }
        }
        BackdropPatternKind.INK_WAVES -> {
            var y = 12f
            while (y < h) {
                val wave = Path().apply {
                    moveTo(0f, y)
                    var x = 0f
                    while (x <= w) {
                        // Each row is sampled every 6 px with a 5 px amplitude. The y term shifts
                        // the phase, so neighbouring rows are not identical.
                        lineTo(x, y + 5f * sin(x / 28f + y / 40f))
                        x += 6f
                    }
                }
                drawPath(wave, color, style = thin)
                y += 22f
            }
        }
        BackdropPatternKind.STAR_CONSTELLATION -> {
            // A fixed-seed field, so the stars stay put between frames.
            val rnd = java.util.Random(7L)
            // The star count grows with area but stays within 12 to 160. A 1080×600 canvas would
            // give 249, which is capped to 160.
            val count = ((w * h) / 2600f).toInt().coerceIn(12, 160)
            var prev: Offset? = null
            repeat(count) { i ->
                val p = Offset(rnd.nextFloat() * w, rnd.nextFloat() * h)
                drawCircle(color, radius = 1.2f + rnd.nextFloat() * 1.4f, center = p)
                // Each star whose index is a multiple of four starts a new group and is not linked
                // to the previous star. The others are joined to the previous star by a line at
                // half alpha.
                if (i % 4 != 0) prev?.let { drawLine(color.copy(alpha = color.alpha * 0.5f), it, p, strokeWidth = 0.8f) }
                prev = p
            }
        }
        BackdropPatternKind.COMIC_SLASH -> {
            // Starting at -h lets the 45° slashes cover the lower-left corner. Each line climbs h
            // pixels to the right.
            var x = -h
            while (x < w) {
                drawLine(color, Offset(x, h), Offset(x + h, 0f), strokeWidth = 2f)
                x += 26f
            }
        }
        BackdropPatternKind.ARGYLE_PLAID -> {
            val step = 32f
            // Two opposite diagonal sets share the same 32 px step and cross into a diamond
            // lattice. The range from -h to w+h covers both corners.
            var x = -h
            while (x < w + h) {
                drawLine(color, Offset(x, 0f), Offset(x + h, h), strokeWidth = 1f)
                drawLine(color, Offset(x, h), Offset(x + h, 0f), strokeWidth = 1f)
                x += step
            }
        }
        BackdropPatternKind.TOPO_CONTOUR -> {
            val center = Offset(w * 0.3f, h * 0.45f)
            var r = 14f
            // The centre is off to the left, so radii run to 1.2 times the larger side to keep
            // contours across the far edge.
            while (r < maxOf(w, h) * 1.2f) {
                val ring = Path().apply {
                    // 73 samples are used, so the last point lands on the first. The ring is
                    // squashed to 0.7 vertically and wobbles by ±12% in three lobes. The r term
                    // shifts the wobble from ring to ring.
                    for (i in 0..72) {
                        val a = 2.0 * PI * i / 72.0
                        val wobble = 1f + 0.12f * sin(a * 3.0 + r / 30.0).toFloat()
                        val px = center.x + r * wobble * kotlin.math.cos(a).toFloat()
                        val py = center.y + r * 0.7f * wobble * sin(a).toFloat()
                        if (i == 0) moveTo(px, py) else lineTo(px, py)
                    }
                    close()
                }
                drawPath(ring, color, style = thin)
                r += 22f
            }
        }
    }
}
