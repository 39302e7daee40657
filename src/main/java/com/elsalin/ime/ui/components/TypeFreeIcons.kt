/*
 * Defines vector icons as lazily built properties on one singleton object. The first read of a
 * property runs ImageVector.Builder with a 24dp default size and a 24-unit viewport, adds one or
 * more paths, and caches the built ImageVector; later reads return that same instance. Coordinates
 * are in viewport units, so (12, 12) is the center at any rendered size, and every path paints in
 * plain white. The properties share no mutable state and do not depend on each other, so they can
 * be read in any order.
 */
package com.elsalin.ime.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object TypeFreeIcons {

    /**
     * Four paths drawn in order: a thick curved stroke, a thinner and fainter stroke, a vertical
     * bar and a filled dot. Later paths paint over earlier ones wherever they overlap.
     */
    val logoMark: ImageVector by lazy {
        // The viewport matches the default size, so one path unit is 1dp at the default size. For
        // example, the 2.4 stroke below draws 2.4dp wide.
        ImageVector.Builder(
            name = "LogoMark",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            // With fill null and a white stroke this is an outline-only path.
            // DefaultStrokeLineJoin is the Compose default join, miter, so sharp turns keep
            // pointed corners.
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineWidth = 2.4f
            ) {
                // Runs nearly level from the left to (13.4, 7.6), then the second curve bends up
                // to (20.2, 4.1) in the upper right.
                moveTo(4.2f, 8.2f)
                curveTo(7.4f, 8.2f, 10.6f, 8.2f, 13.4f, 7.6f)
                curveTo(16.6f, 6.9f, 18.6f, 5.7f, 20.2f, 4.1f)
            }
            // strokeAlpha 0.78 scales only this path's white, so this shorter stroke reads fainter
            // than the other strokes, which draw at full alpha.
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineWidth = 1.55f,
                strokeAlpha = 0.78f
            ) {
                moveTo(15.2f, 10.6f)
                curveTo(17.4f, 10.1f, 19.0f, 9.0f, 20.2f, 7.6f)
            }
            // At 2.7 this is the widest stroke in the logo. Its round caps reach 1.35 past each
            // end, so the bar covers y 9.25 to 20.75.
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineWidth = 2.7f
            ) {
                moveTo(11.6f, 10.6f)
                lineTo(11.6f, 19.4f)
            }
            // This path is fill-only. With stroke null, its cap and join settings draw nothing.
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = DefaultStrokeLineJoin
            ) {
                moveTo(6.2f, 11.4f)
                // An arc whose end equals its start draws nothing, so the end sits 0.01 left of
                // the start. The large-arc flag then sends it the long way round, making a
                // near-full circle of radius 1.35. Tracing the positive sweep from the start round
                // to a point just left of it puts the center about 1.35 below, near (6.2, 12.75),
                // so the dot spans y 11.4 to 14.1.
                arcTo(1.35f, 1.35f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 6.19f, y1 = 11.4f)
                // close() seals the 0.01 gap, so the filled dot has no notch.
                close()
            }
        }.build()
    }

    /**
     * Seven vertical bars share one stroked path. Each moveTo starts a new bar, so no line joins
     * one bar to the next.
     */
    val voiceWaveform: ImageVector by lazy {
        ImageVector.Builder(
            name = "VoiceWaveform",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineWidth = 2.15f
            ) {
                // The outer bars are only 0.2 long. With a 2.15 stroke and round caps, each
                // renders as a near-round dot about 2.15 wide and 2.35 tall.
                moveTo(3.2f, 11.9f)
                lineTo(3.2f, 12.1f)
                moveTo(6.4f, 8.8f)
                lineTo(6.4f, 15.2f)
                moveTo(9.3f, 7.2f)
                lineTo(9.3f, 16.8f)
                // The bars are symmetric about x 12, and each one is centered on y 12. Lengths run
                // 0.2, 6.4, 9.6, then 15 for this middle bar, then back down in the same order.
                moveTo(12.0f, 4.5f)
                lineTo(12.0f, 19.5f)
                moveTo(14.7f, 7.2f)
                lineTo(14.7f, 16.8f)
                moveTo(17.6f, 8.8f)
                lineTo(17.6f, 15.2f)
                moveTo(20.8f, 11.9f)
                lineTo(20.8f, 12.1f)
            }
        }.build()
    }

    /**
     * Three short bars on the left and a closed pen outline on the right share one stroked path.
     * Round joins soften the pen's corners.
     */
    val voicePen: ImageVector by lazy {
        ImageVector.Builder(
            name = "VoicePen",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2f
            ) {
                // The bars stand at x 4.5, 7.8 and 11.1, with lengths of 4, 8.6 and 3.
                moveTo(4.5f, 8.5f)
                lineTo(4.5f, 12.5f)
                moveTo(7.8f, 6.2f)
                lineTo(7.8f, 14.8f)
                moveTo(11.1f, 8.2f)
                lineTo(11.1f, 11.2f)
                // The pen is a closed four-sided outline. Its two long sides both move -8 in x and
                // +8 in y, so they are parallel at 45 degrees. The short nib edge ends at (9.2,
                // 17.8), and close() draws the last long side from (9.8, 14.8) back to the start.
                moveTo(17.8f, 6.8f)
                lineTo(20.2f, 9.2f)
                lineTo(12.2f, 17.2f)
                lineTo(9.2f, 17.8f)
                lineTo(9.8f, 14.8f)
                close()
            }
        }.build()
    }

    /**
     * A left-hand glyph and a right-hand letter A share one stroked path. Every piece begins with
     * moveTo, so no two pieces are joined.
     */
    val translate: ImageVector by lazy {
        ImageVector.Builder(
            name = "Translate",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // The top bar spans x 3.5 to 12.5, with a 2.5-long tick rising from x 8.
                moveTo(3.5f, 6.0f)
                lineTo(12.5f, 6.0f)
                moveTo(8.0f, 3.5f)
                lineTo(8.0f, 6.0f)
                // Two curves cross beneath the bar. One sweeps from the bar's right part down-left
                // to (4, 14.5); the other runs from (5.8, 8.2) down-right to (11.8, 13.8).
                moveTo(10.8f, 6.0f)
                curveTo(10.2f, 9.8f, 7.8f, 12.8f, 4.0f, 14.5f)
                moveTo(5.8f, 8.2f)
                curveTo(7.2f, 10.5f, 9.2f, 12.4f, 11.8f, 13.8f)
                // The A's legs rise 8.8 units to an apex at x 16.8. At y 17.4 the legs sit at
                // about x 14.26 and 19.34, so the crossbar from 14.3 to 19.3 meets both legs.
                moveTo(13.2f, 20.0f)
                lineTo(16.8f, 11.2f)
                lineTo(20.4f, 20.0f)
                moveTo(14.3f, 17.4f)
                lineTo(19.3f, 17.4f)
            }
        }.build()
    }

    /**
     * A single open V whose two arms meet at (12, 15.5) under a round join, pointing down.
     */
    val chevronDown: ImageVector by lazy {
        ImageVector.Builder(
            name = "ChevronDown",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.1f
            ) {
                // Each end sits 6 above and 6 to the side of the tip, so the V is 12 wide and 6
                // tall. The 1.05 half-stroke and round caps then add to each edge.
                moveTo(6.0f, 9.5f)
                lineTo(12.0f, 15.5f)
                lineTo(18.0f, 9.5f)
            }
        }.build()
    }

    /**
     * An 18 by 12 rectangle outline containing a row of three dots and a bar.
     */
    val keyboardGrid: ImageVector by lazy {
        ImageVector.Builder(
            name = "KeyboardGrid",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.85f
            ) {
                // close() returns to (3, 6), so the fourth side is drawn and that corner gets a
                // round join instead of two caps.
                moveTo(3.0f, 6.0f)
                lineTo(21.0f, 6.0f)
                lineTo(21.0f, 18.0f)
                lineTo(3.0f, 18.0f)
                close()
                // Each dot is a 0.2-long stroke. At width 1.85 with round caps, it draws a rounded
                // blob about 2.05 by 1.85.
                moveTo(7.0f, 10.0f)
                lineTo(7.2f, 10.0f)
                moveTo(12.0f, 10.0f)
                lineTo(12.2f, 10.0f)
                moveTo(17.0f, 10.0f)
                lineTo(17.2f, 10.0f)
                // The bar spans x 8 to 16, centered on x 12 like the middle dot.
                moveTo(8.0f, 14.5f)
                lineTo(16.0f, 14.5f)
            }
        }.build()
    }

    /**
     * This property's name does not clash with the close() calls inside other icons' path blocks.
     * There the path builder is the nearer receiver, and this property is not callable.
     */
    val close: ImageVector by lazy {
        ImageVector.Builder(
            name = "Close",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineWidth = 2.1f
            ) {
                // Two diagonals cross at (12, 12). Each spans 10 units on both axes, about 14.1
                // long.
                moveTo(7.0f, 7.0f)
                lineTo(17.0f, 17.0f)
                moveTo(17.0f, 7.0f)
                lineTo(7.0f, 17.0f)
            }
        }.build()
    }

    /**
     * A full circle outline with three vertical bars inside it, all in one stroked path.
     */
    val bubbleOverlay: ImageVector by lazy {
        ImageVector.Builder(
            name = "BubbleOverlay",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineWidth = 1.9f
            ) {
                moveTo(12.0f, 3.0f)
                // This uses the same near-full-circle approach as the logo dot: the end is 0.01
                // left of the start, with a large arc and a positive sweep. That places the center
                // at about (12, 12), so the circle spans 3 to 21 on each axis.
                arcTo(9.0f, 9.0f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 11.99f, y1 = 3.0f)
                // close() bridges the 0.01 gap, so the outline shows no seam or caps at the top.
                close()
                // The bars stand at x 8.5, 12 and 15.5, each centered on y 12, with lengths 3, 8
                // and 3.
                moveTo(8.5f, 10.5f)
                lineTo(8.5f, 13.5f)
                moveTo(12.0f, 8.0f)
                lineTo(12.0f, 16.0f)
                moveTo(15.5f, 10.5f)
                lineTo(15.5f, 13.5f)
            }
        }.build()
    }

    /**
     * One filled path holds two subpaths: a capsule and a U-shaped holder with a stem. The two do
     * not overlap, so the default non-zero rule fills each as its own solid shape.
     */
    val mic: ImageVector by lazy {
        ImageVector.Builder(
            name = "Mic",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = DefaultStrokeLineJoin
            ) {
                moveTo(12.0f, 14.0f)
                // The capsule is 6 wide and 12 tall, with semicircular ends of radius 3. Each
                // quarter turn uses cubic handles 1.66 long, about 0.553 times the radius, which
                // is the usual cubic approximation of a quarter circle.
                curveTo(13.66f, 14.0f, 15.0f, 12.66f, 15.0f, 11.0f)
                lineTo(15.0f, 5.0f)
                curveTo(15.0f, 3.34f, 13.66f, 2.0f, 12.0f, 2.0f)
                curveTo(10.34f, 2.0f, 9.0f, 3.34f, 9.0f, 5.0f)
                lineTo(9.0f, 11.0f)
                curveTo(9.0f, 12.66f, 10.34f, 14.0f, 12.0f, 14.0f)
                close()
                // The holder first traces its inner edge, radius 5 around (12, 11), from (17, 11)
                // to (7, 11). It then steps 2 outward and returns along an outer edge of radius 7,
                // so the filled band between them is 2 thick.
                moveTo(17.0f, 11.0f)
                curveTo(17.0f, 13.76f, 14.76f, 16.0f, 12.0f, 16.0f)
                curveTo(9.24f, 16.0f, 7.0f, 13.76f, 7.0f, 11.0f)
                lineTo(5.0f, 11.0f)
                curveTo(5.0f, 14.53f, 7.61f, 17.43f, 11.0f, 17.92f)
                // The stem is 2 wide, from x 11 to 13. It starts where the radius-7 edge crosses
                // those x values, 11 + sqrt(49 - 1) ≈ 17.92, and drops to y 21.
                lineTo(11.0f, 21.0f)
                lineTo(13.0f, 21.0f)
                lineTo(13.0f, 17.92f)
                curveTo(16.39f, 17.43f, 19.0f, 14.53f, 19.0f, 11.0f)
                lineTo(17.0f, 11.0f)
                // The last lineTo already returns to (17, 11). close() marks the subpath closed,
                // so no gap is left at the start.
                close()
            }
        }.build()
    }

    /**
     * Two filled four-pointed stars in one path: a large one and a small one to its lower right.
     */
    val sparkles: ImageVector by lazy {
        ImageVector.Builder(
            name = "Sparkles",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = DefaultStrokeLineJoin
            ) {
                // The large star is centered on (11, 9), with tips 7 out on each axis. Its inner
                // corners sit only 1.8 from the center lines, which keeps the points narrow.
                moveTo(11.0f, 2.0f)
                lineTo(12.8f, 7.2f)
                lineTo(18.0f, 9.0f)
                lineTo(12.8f, 10.8f)
                lineTo(11.0f, 16.0f)
                lineTo(9.2f, 10.8f)
                lineTo(4.0f, 9.0f)
                lineTo(9.2f, 7.2f)
                close()
                // The small star is centered on (18.5, 17.5) at half the scale: tips 3.5 out and
                // inner corners 0.9 in.
                moveTo(18.5f, 14.0f)
                lineTo(19.4f, 16.6f)
                lineTo(22.0f, 17.5f)
                lineTo(19.4f, 18.4f)
                lineTo(18.5f, 21.0f)
                lineTo(17.6f, 18.4f)
                lineTo(15.0f, 17.5f)
                lineTo(17.6f, 16.6f)
                close()
            }
        }.build()
    }

    /**
     * A circle outline, an equator and a lens-shaped meridian, all in one stroked path.
     */
    val globe: ImageVector by lazy {
        ImageVector.Builder(
            name = "Globe",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                moveTo(12.0f, 2.0f)
                // The center lands at about (12, 12) with radius 10, so the outline touches 2 and
                // 22 on both axes. The end sits 0.01 left of the start for the same reason as in
                // the logo dot.
                arcTo(10.0f, 10.0f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 11.99f, y1 = 2.0f)
                close()
                // The equator runs the full 20-unit diameter at y 12.
                moveTo(2.0f, 12.0f)
                lineTo(22.0f, 12.0f)
                // The meridian is four cubic curves from the top pole down through x 16 at the
                // equator, on to the bottom pole, and back up through x 8. It bulges 4 units on
                // each side of center.
                moveTo(12.0f, 2.0f)
                curveTo(15.0f, 5.5f, 16.0f, 8.8f, 16.0f, 12.0f)
                curveTo(16.0f, 15.2f, 15.0f, 18.5f, 12.0f, 22.0f)
                curveTo(9.0f, 18.5f, 8.0f, 15.2f, 8.0f, 12.0f)
                curveTo(8.0f, 8.8f, 9.0f, 5.5f, 12.0f, 2.0f)
            }
        }.build()
    }

    /**
     * A closed key shape pointing left, with an X inside it.
     */
    val backspace: ImageVector by lazy {
        ImageVector.Builder(
            name = "Backspace",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // The flat right side at x 21 is 14 tall, and the point sits at (3, 12), midway
                // between y 5 and y 19.
                moveTo(21.0f, 5.0f)
                lineTo(9.0f, 5.0f)
                lineTo(3.0f, 12.0f)
                lineTo(9.0f, 19.0f)
                lineTo(21.0f, 19.0f)
                close()
                // The X is a 5 by 5 cross centered on (13.5, 12), inside the rectangular part that
                // begins at x 9.
                moveTo(16.0f, 9.5f)
                lineTo(11.0f, 14.5f)
                moveTo(11.0f, 9.5f)
                lineTo(16.0f, 14.5f)
            }
        }.build()
    }

    /**
     * An arrowhead and a U-turning shaft share one stroked path.
     */
    val undo: ImageVector by lazy {
        ImageVector.Builder(
            name = "Undo",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2f
            ) {
                // The arrowhead is a right angle with its tip at (4, 9). Each arm spans 5 units on
                // both axes.
                moveTo(9.0f, 14.0f)
                lineTo(4.0f, 9.0f)
                lineTo(9.0f, 4.0f)
                // The shaft restarts at the tip rather than continuing from (9, 4). It runs right,
                // turns down round a radius-5.5 half circle centered near (14.5, 14.5), and ends
                // at (11, 20).
                moveTo(4.0f, 9.0f)
                lineTo(14.5f, 9.0f)
                curveTo(17.5f, 9.0f, 20.0f, 11.5f, 20.0f, 14.5f)
                curveTo(20.0f, 17.5f, 17.5f, 20.0f, 14.5f, 20.0f)
                lineTo(11.0f, 20.0f)
            }
        }.build()
    }

    /**
     * A shaft that drops and then turns left, plus an arrowhead at its end.
     */
    val returnEnter: ImageVector by lazy {
        ImageVector.Builder(
            name = "ReturnEnter",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2f
            ) {
                // The shaft falls 7 units at x 19, then runs 14 units left to the tip at (5, 13).
                moveTo(19.0f, 6.0f)
                lineTo(19.0f, 13.0f)
                lineTo(5.0f, 13.0f)
                // The head is a separate stroke passing through the tip. Its round join lands on
                // (5, 13), where both arms span 4 units on each axis.
                moveTo(9.0f, 9.0f)
                lineTo(5.0f, 13.0f)
                lineTo(9.0f, 17.0f)
            }
        }.build()
    }

    /**
     * A clock face drawn as an arc, with an arrowhead and two hands.
     */
    val history: ImageVector by lazy {
        ImageVector.Builder(
            name = "History",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2f
            ) {
                moveTo(3.0f, 12.0f)
                // Radius 9, large arc, negative sweep. From the left point (3, 12), the arc runs
                // down, right and over the top to (6, 5.3). Both points are 9 from (12, 12), so
                // this is a near-full circle centered there, with a gap at the upper left.
                arcTo(9.0f, 9.0f, 0f, isMoreThanHalf = true, isPositiveArc = false, x1 = 6.0f, y1 = 5.3f)
                // This line ties the arc's end to the arrow's corner at (3, 8). The next moveTo
                // draws the arrow's two 5-unit arms, which meet at that same point.
                lineTo(3.0f, 8.0f)
                moveTo(3.0f, 3.0f)
                lineTo(3.0f, 8.0f)
                lineTo(8.0f, 8.0f)
                // Both hands start at the center (12, 12): one rises 5 units, the other runs out
                // to (15.5, 14).
                moveTo(12.0f, 7.0f)
                lineTo(12.0f, 12.0f)
                lineTo(15.5f, 14.0f)
            }
        }.build()
    }

    /**
     * Three full-width tracks with three 4-unit knobs crossing them.
     */
    val tune: ImageVector by lazy {
        ImageVector.Builder(
            name = "Tune",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineWidth = 2f
            ) {
                // The tracks sit at y 6, 12 and 18 and run from x 4 to 20.
                moveTo(4.0f, 6.0f)
                lineTo(20.0f, 6.0f)
                moveTo(4.0f, 12.0f)
                lineTo(20.0f, 12.0f)
                moveTo(4.0f, 18.0f)
                lineTo(20.0f, 18.0f)
                // Each knob is centered on its own track (y 4–8 on 6, 10–14 on 12, 16–20 on 18)
                // and sits at a different x: 9, 15 and 11.
                moveTo(9.0f, 4.0f)
                lineTo(9.0f, 8.0f)
                moveTo(15.0f, 10.0f)
                lineTo(15.0f, 14.0f)
                moveTo(11.0f, 16.0f)
                lineTo(11.0f, 20.0f)
            }
        }.build()
    }

    /**
     * A page-edge line and a closed cover outline with a rounded spine share one stroked path.
     */
    val book: ImageVector by lazy {
        ImageVector.Builder(
            name = "Book",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2f
            ) {
                // The page edge starts on the spine's lower curve at (4, 19.5), bends round, and
                // runs right to x 20 along y 17.
                moveTo(4.0f, 19.5f)
                curveTo(4.0f, 18.1f, 5.1f, 17.0f, 6.5f, 17.0f)
                lineTo(20.0f, 17.0f)
                // The cover runs clockwise from the top left: across, down the right side, back
                // along the bottom, round a radius-2.5 corner, up the spine and round the top
                // corner. close() joins it back to (6.5, 2).
                moveTo(6.5f, 2.0f)
                lineTo(20.0f, 2.0f)
                lineTo(20.0f, 22.0f)
                lineTo(6.5f, 22.0f)
                curveTo(5.1f, 22.0f, 4.0f, 20.9f, 4.0f, 19.5f)
                lineTo(4.0f, 4.5f)
                curveTo(4.0f, 3.1f, 5.1f, 2.0f, 6.5f, 2.0f)
                close()
            }
        }.build()
    }

    /**
     * Two offset squares, with the back square partly hidden behind the front one.
     */
    val copy: ImageVector by lazy {
        ImageVector.Builder(
            name = "Copy",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f,
                pathFillType = PathFillType.NonZero
            ) {
                // The front square is 11 units on a side, from (9, 9) to (20, 20), and is closed.
                moveTo(9.0f, 9.0f)
                lineTo(20.0f, 9.0f)
                lineTo(20.0f, 20.0f)
                lineTo(9.0f, 20.0f)
                close()
                // Only the visible edges of the back square (4, 4)–(15, 15) are drawn, as an open
                // polyline. It stops at x 5 and y 5, leaving a 4-unit gap before the front square
                // at each end.
                moveTo(5.0f, 15.0f)
                lineTo(4.0f, 15.0f)
                lineTo(4.0f, 4.0f)
                lineTo(15.0f, 4.0f)
                lineTo(15.0f, 5.0f)
            }
        }.build()
    }

    /**
     * An almond-shaped outline and a round pupil.
     */
    val eye: ImageVector by lazy {
        ImageVector.Builder(
            name = "Eye",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // Four cubics pass through the corners (2, 12) and (22, 12) and through the top
                // and bottom at y 5 and 19. close() ends the outline at the left corner.
                moveTo(2.0f, 12.0f)
                curveTo(4.5f, 7.0f, 8.0f, 5.0f, 12.0f, 5.0f)
                curveTo(16.0f, 5.0f, 19.5f, 7.0f, 22.0f, 12.0f)
                curveTo(19.5f, 17.0f, 16.0f, 19.0f, 12.0f, 19.0f)
                curveTo(8.0f, 19.0f, 4.5f, 17.0f, 2.0f, 12.0f)
                close()
                moveTo(12.0f, 9.0f)
                // The pupil has radius 3 and starts at its top point (12, 9), with the end 0.01 to
                // the left. That puts its center at (12, 12), the middle of the outline.
                arcTo(3.0f, 3.0f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 11.99f, y1 = 9.0f)
                close()
            }
        }.build()
    }

    /**
     * The eye outline is broken into two open curves on either side of a diagonal slash.
     */
    val eyeOff: ImageVector by lazy {
        ImageVector.Builder(
            name = "EyeOff",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // The slash runs corner to corner, from (3, 3) to (21, 21).
                moveTo(3.0f, 3.0f)
                lineTo(21.0f, 21.0f)
                // The upper-right piece runs from (10.5, 6.2) over the top to the right corner
                // (22, 12) and down to (18.7, 16). It stops above the slash, which passes through
                // (18.7, 18.7).
                moveTo(10.5f, 6.2f)
                curveTo(11.0f, 6.07f, 11.5f, 6.0f, 12.0f, 6.0f)
                curveTo(16.0f, 6.0f, 19.5f, 8.0f, 22.0f, 12.0f)
                curveTo(21.1f, 13.6f, 20.0f, 15.0f, 18.7f, 16.0f)
                // The lower-left piece runs from (6.5, 8.2) out to the left corner (2, 12), along
                // the bottom to (12, 18) and up to (16.5, 17). The slash crosses both gaps between
                // the pieces, at about x 7.6 and x 16.8.
                moveTo(6.5f, 8.2f)
                curveTo(4.7f, 9.2f, 3.2f, 10.5f, 2.0f, 12.0f)
                curveTo(4.5f, 16.0f, 8.0f, 18.0f, 12.0f, 18.0f)
                curveTo(13.6f, 18.0f, 15.1f, 17.6f, 16.5f, 17.0f)
            }
        }.build()
    }

    /**
     * A clip tab, a board outline that opens behind the tab, and two text lines.
     */
    val clipboard: ImageVector by lazy {
        ImageVector.Builder(
            name = "Clipboard",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // The clip is a closed 6 by 3 rectangle from (9, 3.5) to (15, 6.5).
                moveTo(9.0f, 3.5f)
                lineTo(15.0f, 3.5f)
                lineTo(15.0f, 6.5f)
                lineTo(9.0f, 6.5f)
                close()
                // The board starts at y 5, the clip's mid-height, and finishes at x 15 on the far
                // side. That leaves its top edge open between x 9 and 15 where the clip sits. Its
                // corners have radius 1.5.
                moveTo(9.0f, 5.0f)
                lineTo(6.0f, 5.0f)
                curveTo(5.17f, 5.0f, 4.5f, 5.67f, 4.5f, 6.5f)
                lineTo(4.5f, 19.5f)
                curveTo(4.5f, 20.33f, 5.17f, 21.0f, 6.0f, 21.0f)
                lineTo(18.0f, 21.0f)
                curveTo(18.83f, 21.0f, 19.5f, 20.33f, 19.5f, 19.5f)
                lineTo(19.5f, 6.5f)
                curveTo(19.5f, 5.67f, 18.83f, 5.0f, 18.0f, 5.0f)
                lineTo(15.0f, 5.0f)
                // Two text lines sit inside the board; the lower one is 2 units shorter.
                moveTo(8.5f, 11.0f)
                lineTo(15.5f, 11.0f)
                moveTo(8.5f, 15.0f)
                lineTo(13.5f, 15.0f)
            }
        }.build()
    }

    /**
     * A closed pin-head outline and a needle line.
     */
    val pin: ImageVector by lazy {
        ImageVector.Builder(
            name = "Pin",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // The head narrows from a 6-wide top to a waist at y 10.5 (x 10 to 14), then
                // flares to an 11-wide base at y 13.5.
                moveTo(9.0f, 4.0f)
                lineTo(15.0f, 4.0f)
                lineTo(14.0f, 10.5f)
                lineTo(17.5f, 13.5f)
                lineTo(6.5f, 13.5f)
                lineTo(10.0f, 10.5f)
                close()
                // The needle starts at the midpoint of the base and drops 7 units.
                moveTo(12.0f, 13.5f)
                lineTo(12.0f, 20.5f)
            }
        }.build()
    }

    /**
     * A lid, a handle, an open-topped can and two inner ribs, each drawn as a separate stroke.
     */
    val trash: ImageVector by lazy {
        ImageVector.Builder(
            name = "Trash",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // The lid runs the full 16 units at y 6.5, so it also forms the can's top edge.
                moveTo(4.0f, 6.5f)
                lineTo(20.0f, 6.5f)
                // The handle rises 2.5 units above the lid, between x 9.5 and 14.5.
                moveTo(9.5f, 6.5f)
                lineTo(9.5f, 4.0f)
                lineTo(14.5f, 4.0f)
                lineTo(14.5f, 6.5f)
                // The can tapers by 1 unit per side, from x 6.5–17.5 at the lid to x 7.5–16.5 at
                // the bottom.
                moveTo(6.5f, 6.5f)
                lineTo(7.5f, 20.0f)
                lineTo(16.5f, 20.0f)
                lineTo(17.5f, 6.5f)
                // Two ribs, each 6 long, sit 1.5 either side of x 12.
                moveTo(10.5f, 10.5f)
                lineTo(10.5f, 16.5f)
                moveTo(13.5f, 10.5f)
                lineTo(13.5f, 16.5f)
            }
        }.build()
    }

    /**
     * Two 14-unit strokes crossing at (12, 12).
     */
    val plus: ImageVector by lazy {
        ImageVector.Builder(
            name = "Plus",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineWidth = 2.1f
            ) {
                moveTo(12.0f, 5.0f)
                lineTo(12.0f, 19.0f)
                moveTo(5.0f, 12.0f)
                lineTo(19.0f, 12.0f)
            }
        }.build()
    }

    /**
     * An outline of an upward arrow. shiftOnce uses the same points but fills them, so the two
     * differ only in how they are painted.
     */
    val shiftOff: ImageVector by lazy {
        ImageVector.Builder(
            name = "ShiftOff",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2f
            ) {
                // The tip is at (12, 4) and the wings reach x 3.5 and 20.5 at y 12.8. The stem is
                // 7.2 wide, from x 8.4 to 15.6, and runs down to y 19.8.
                moveTo(12.0f, 4.0f)
                lineTo(20.5f, 12.8f)
                lineTo(15.6f, 12.8f)
                lineTo(15.6f, 19.8f)
                lineTo(8.4f, 19.8f)
                lineTo(8.4f, 12.8f)
                lineTo(3.5f, 12.8f)
                close()
            }
        }.build()
    }

    /**
     * This version is fill-only, so it lacks the 1-unit half-stroke that shiftOff adds outside its
     * outline and looks slightly smaller.
     */
    val shiftOnce: ImageVector by lazy {
        ImageVector.Builder(
            name = "ShiftOnce",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = DefaultStrokeLineJoin
            ) {
                moveTo(12.0f, 4.0f)
                lineTo(20.5f, 12.8f)
                lineTo(15.6f, 12.8f)
                lineTo(15.6f, 19.8f)
                lineTo(8.4f, 19.8f)
                lineTo(8.4f, 12.8f)
                lineTo(3.5f, 12.8f)
                close()
            }
        }.build()
    }

    /**
     * A filled arrow plus an underline bar, drawn as two paths in order.
     */
    val shiftCapsLock: ImageVector by lazy {
        ImageVector.Builder(
            name = "ShiftCapsLock",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = SolidColor(Color.White),
                stroke = null,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = DefaultStrokeLineJoin
            ) {
                // Compared with shiftOnce, the arrow sits 0.8 higher (tip at y 3.2) and its stem
                // shortens from 7 to 5.6, ending at y 17.2. This makes room for the bar below.
                moveTo(12.0f, 3.2f)
                lineTo(20.5f, 11.6f)
                lineTo(15.6f, 11.6f)
                lineTo(15.6f, 17.2f)
                lineTo(8.4f, 17.2f)
                lineTo(8.4f, 11.6f)
                lineTo(3.5f, 11.6f)
                close()
            }
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineWidth = 2.2f
            ) {
                // The bar spans the stem's width at y 20.6. Its 2.2 width covers y 19.5 to 21.7,
                // leaving a 2.3 gap under the arrow, and its round caps reach 1.1 past x 8.4 and
                // 15.6.
                moveTo(8.4f, 20.6f)
                lineTo(15.6f, 20.6f)
            }
        }.build()
    }

    /**
     * A stroked four-point star and a small plus.
     */
    val copilotStar: ImageVector by lazy {
        ImageVector.Builder(
            name = "CopilotStar",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // The star is centered on (11, 11), with tips 7.5 out and inner corners 2.1 from
                // the center lines. It is closed, so the last corner is joined rather than capped.
                moveTo(11.0f, 3.5f)
                lineTo(13.1f, 8.9f)
                lineTo(18.5f, 11.0f)
                lineTo(13.1f, 13.1f)
                lineTo(11.0f, 18.5f)
                lineTo(8.9f, 13.1f)
                lineTo(3.5f, 11.0f)
                lineTo(8.9f, 8.9f)
                close()
                // The plus is centered on (18.5, 18), with arms of 2.5, at the star's lower right.
                moveTo(18.5f, 15.5f)
                lineTo(18.5f, 20.5f)
                moveTo(16.0f, 18.0f)
                lineTo(21.0f, 18.0f)
            }
        }.build()
    }

    /**
     * A hat brim, a hat crown, two round lenses and a bridge, all in one stroked path.
     */
    val incognitoMask: ImageVector by lazy {
        ImageVector.Builder(
            name = "IncognitoMask",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // The brim spans x 3 to 21 at y 10.5. The crown is an open trapezoid standing on
                // it, from x 6.5 to 17.5 at the base and narrowing to 8.2–15.8 at y 5.
                moveTo(3.0f, 10.5f)
                lineTo(21.0f, 10.5f)
                moveTo(6.5f, 10.5f)
                lineTo(8.2f, 5.0f)
                lineTo(15.8f, 5.0f)
                lineTo(17.5f, 10.5f)
                // Each lens is a radius-3 circle built from four cubics with 1.66 handles. The
                // left lens starts at its rightmost point (9.5, 16) and is centered on (6.5, 16).
                moveTo(9.5f, 16.0f)
                curveTo(9.5f, 17.66f, 8.16f, 19.0f, 6.5f, 19.0f)
                curveTo(4.84f, 19.0f, 3.5f, 17.66f, 3.5f, 16.0f)
                curveTo(3.5f, 14.34f, 4.84f, 13.0f, 6.5f, 13.0f)
                curveTo(8.16f, 13.0f, 9.5f, 14.34f, 9.5f, 16.0f)
                // The right lens repeats the same shape, centered on (17.5, 16).
                moveTo(20.5f, 16.0f)
                curveTo(20.5f, 17.66f, 19.16f, 19.0f, 17.5f, 19.0f)
                curveTo(15.84f, 19.0f, 14.5f, 17.66f, 14.5f, 16.0f)
                curveTo(14.5f, 14.34f, 15.84f, 13.0f, 17.5f, 13.0f)
                curveTo(19.16f, 13.0f, 20.5f, 14.34f, 20.5f, 16.0f)
                // The bridge sits at y 15.6, just above the lens centers. At that height each lens
                // edge is about 2.97 from its center, so the bridge ends meet the edges.
                moveTo(9.5f, 15.6f)
                lineTo(14.5f, 15.6f)
            }
        }.build()
    }

    /**
     * Four corner brackets frame two text lines.
     */
    val screenContext: ImageVector by lazy {
        ImageVector.Builder(
            name = "ScreenContext",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // Each bracket has two 3-unit legs around a radius-1.5 corner. The frame spans 4
                // to 20 on both axes, and the legs stop at 8.5 and 15.5, leaving a 7-unit gap in
                // the middle of each side.
                moveTo(4.0f, 8.5f)
                lineTo(4.0f, 5.5f)
                curveTo(4.0f, 4.67f, 4.67f, 4.0f, 5.5f, 4.0f)
                lineTo(8.5f, 4.0f)
                moveTo(15.5f, 4.0f)
                lineTo(18.5f, 4.0f)
                curveTo(19.33f, 4.0f, 20.0f, 4.67f, 20.0f, 5.5f)
                lineTo(20.0f, 8.5f)
                moveTo(20.0f, 15.5f)
                lineTo(20.0f, 18.5f)
                curveTo(20.0f, 19.33f, 19.33f, 20.0f, 18.5f, 20.0f)
                lineTo(15.5f, 20.0f)
                moveTo(8.5f, 20.0f)
                lineTo(5.5f, 20.0f)
                curveTo(4.67f, 20.0f, 4.0f, 19.33f, 4.0f, 18.5f)
                lineTo(4.0f, 15.5f)
                // The upper text line is 7 long and the lower one is 4.5.
                moveTo(8.5f, 10.0f)
                lineTo(15.5f, 10.0f)
                moveTo(8.5f, 14.0f)
                lineTo(13.0f, 14.0f)
            }
        }.build()
    }

    /**
     * Five vertical bars, all centered on y 12, in one stroked path.
     */
    val whisperWave: ImageVector by lazy {
        ImageVector.Builder(
            name = "WhisperWave",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // The bar x positions mirror about 12, but their lengths are 2, 7, 11, 6 and 2, so
                // the right inner bar is 1 unit shorter than the left.
                moveTo(4.5f, 11.0f)
                lineTo(4.5f, 13.0f)
                moveTo(8.2f, 8.5f)
                lineTo(8.2f, 15.5f)
                moveTo(12.0f, 6.5f)
                lineTo(12.0f, 17.5f)
                moveTo(15.8f, 9.0f)
                lineTo(15.8f, 15.0f)
                moveTo(19.5f, 11.0f)
                lineTo(19.5f, 13.0f)
            }
        }.build()
    }

    /**
     * Two bracket shapes face each other across a vertical divider.
     */
    val splitWord: ImageVector by lazy {
        ImageVector.Builder(
            name = "SplitWord",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // The left bracket runs from (9.5, 7) to the left, rounds a radius-1.5 corner,
                // drops 7 units straight, and returns right to (9.5, 17).
                moveTo(9.5f, 7.0f)
                lineTo(5.0f, 7.0f)
                curveTo(4.17f, 7.0f, 3.5f, 7.67f, 3.5f, 8.5f)
                lineTo(3.5f, 15.5f)
                curveTo(3.5f, 16.33f, 4.17f, 17.0f, 5.0f, 17.0f)
                lineTo(9.5f, 17.0f)
                // The right bracket mirrors the left about x 12, running from 14.5 out to 19, with
                // its corners at x 20.5.
                moveTo(14.5f, 7.0f)
                lineTo(19.0f, 7.0f)
                curveTo(19.83f, 7.0f, 20.5f, 7.67f, 20.5f, 8.5f)
                lineTo(20.5f, 15.5f)
                curveTo(20.5f, 16.33f, 19.83f, 17.0f, 19.0f, 17.0f)
                lineTo(14.5f, 17.0f)
                // The divider is 15 long, from y 4.5 to 19.5, which makes it taller than the
                // brackets' 10-unit height.
                moveTo(12.0f, 4.5f)
                lineTo(12.0f, 19.5f)
            }
        }.build()
    }

    /**
     * This property shares its name with Any.hashCode(). A property does not override the
     * function, so TypeFreeIcons.hashCode reads this icon while TypeFreeIcons.hashCode() still
     * calls the inherited method.
     */
    val hashCode: ImageVector by lazy {
        ImageVector.Builder(
            name = "HashCode",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // Two horizontal bars sit at y 9 and 15. Each slanted stroke leans 1.5 units to
                // the left over its 15-unit height.
                moveTo(5.0f, 9.0f)
                lineTo(19.0f, 9.0f)
                moveTo(5.0f, 15.0f)
                lineTo(19.0f, 15.0f)
                moveTo(10.0f, 4.5f)
                lineTo(8.5f, 19.5f)
                moveTo(15.5f, 4.5f)
                lineTo(14.0f, 19.5f)
            }
        }.build()
    }

    /**
     * A hexagon outline whose inner edges form a box seen at an angle.
     */
    val packageBox: ImageVector by lazy {
        ImageVector.Builder(
            name = "PackageBox",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 1.9f
            ) {
                // The hexagon runs clockwise from the top (12, 3.5), through the right corners at
                // x 20, to the bottom (12, 20.5), and back up the left side at x 4.
                moveTo(12.0f, 3.5f)
                lineTo(20.0f, 8.0f)
                lineTo(20.0f, 16.0f)
                lineTo(12.0f, 20.5f)
                lineTo(4.0f, 16.0f)
                lineTo(4.0f, 8.0f)
                close()
                // Lines from the upper corners (4, 8) and (20, 8) meet at (12, 12.5). From there a
                // vertical edge drops to the bottom vertex.
                moveTo(4.0f, 8.0f)
                lineTo(12.0f, 12.5f)
                lineTo(20.0f, 8.0f)
                moveTo(12.0f, 12.5f)
                lineTo(12.0f, 20.5f)
            }
        }.build()
    }

    /**
     * A lens drawn as two half arcs, plus a handle.
     */
    val search: ImageVector by lazy {
        ImageVector.Builder(
            name = "Search",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2f
            ) {
                moveTo(11.0f, 4.5f)
                // The chord from (11, 4.5) to (11, 17.5) is 13, exactly twice the 6.5 radius, so
                // each arc is an exact half circle and the flags only choose the side. With
                // negative sweep, the first arc goes round the left and the second returns round
                // the right, centered at (11, 11).
                arcTo(6.5f, 6.5f, 0f, isMoreThanHalf = true, isPositiveArc = false, x1 = 11.0f, y1 = 17.5f)
                arcTo(6.5f, 6.5f, 0f, isMoreThanHalf = true, isPositiveArc = false, x1 = 11.0f, y1 = 4.5f)
                // The handle starts at (16, 16), about 7.07 from the center and just outside the
                // 6.5 radius. It runs 4.2 units on each axis to (20.2, 20.2).
                moveTo(16.0f, 16.0f)
                lineTo(20.2f, 20.2f)
            }
        }.build()
    }

    /**
     * An open-topped tray with a downward arrow into it.
     */
    val trayImport: ImageVector by lazy {
        ImageVector.Builder(
            name = "TrayImport",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.2f
            ) {
                // The tray's sides rise 3.7 units to y 14.5 from rounded bottom corners of radius
                // 2.2.
                moveTo(4.0f, 14.5f)
                lineTo(4.0f, 18.2f)
                curveTo(4.0f, 19.4f, 5.0f, 20.4f, 6.2f, 20.4f)
                lineTo(17.8f, 20.4f)
                curveTo(19.0f, 20.4f, 20.0f, 19.4f, 20.0f, 18.2f)
                lineTo(20.0f, 14.5f)
                // The shaft runs from y 3.6 to 14.8, ending 0.3 below the tops of the tray's
                // sides. Each arm of the head spans 4.2 on both axes to reach the shaft's end.
                moveTo(12.0f, 3.6f)
                lineTo(12.0f, 14.8f)
                moveTo(7.8f, 10.6f)
                lineTo(12.0f, 14.8f)
                lineTo(16.2f, 10.6f)
            }
        }.build()
    }

    val palette: ImageVector by lazy {
        ImageVector.Builder(
            name = "Palette",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.0f
            ) {
                // Rounded palette body with a thumb notch on the lower right.
                moveTo(12.0f, 3.8f)
                curveTo(7.2f, 3.8f, 3.8f, 7.3f, 3.8f, 12.0f)
                curveTo(3.8f, 16.6f, 7.4f, 20.2f, 12.0f, 20.2f)
                // After the bottom point (12, 20.2), the outline hooks up to (13.3, 18.1) and out
                // to (14.9, 15.4). It then runs straight to (16.6, 15.4) before the rounded right
                // edge climbs back to the top.
                curveTo(13.4f, 20.2f, 13.9f, 19.2f, 13.3f, 18.1f)
                curveTo(12.6f, 16.9f, 13.4f, 15.4f, 14.9f, 15.4f)
                lineTo(16.6f, 15.4f)
                curveTo(18.6f, 15.4f, 20.2f, 13.8f, 20.2f, 11.8f)
                curveTo(20.2f, 7.4f, 16.6f, 3.8f, 12.0f, 3.8f)
                // close() ends at the starting point (12, 3.8), so that point gets a round join
                // rather than two caps.
                close()
                // Paint wells are zero-length strokes, so the round caps draw dots.
                moveTo(8.0f, 11.0f)
                lineTo(8.01f, 11.0f)
                moveTo(10.5f, 7.6f)
                lineTo(10.51f, 7.6f)
                moveTo(14.8f, 8.2f)
                lineTo(14.81f, 8.2f)
            }
        }.build()
    }

    val arrowLeft: ImageVector by lazy {
        ImageVector.Builder(
            name = "ArrowLeft",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.0f
            ) {
                // A 14-long shaft runs from x 19 to 5 at y 12. The head is its own stroke through
                // the tip, with 6-unit arms.
                moveTo(19.0f, 12.0f)
                lineTo(5.0f, 12.0f)
                moveTo(11.0f, 6.0f)
                lineTo(5.0f, 12.0f)
                lineTo(11.0f, 18.0f)
            }
        }.build()
    }

    val cut: ImageVector by lazy {
        ImageVector.Builder(
            name = "Cut",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.0f
            ) {
                // Two finger rings with the blades crossing above them.
                moveTo(3.8f, 17.0f)
                // Each ring is a radius-2.6 near-circle whose start and end are 0.01 apart
                // vertically. With positive sweep and the large arc, the center falls 2.6 to the
                // right: (6.4, 17) here and (17.6, 17) for the second ring. The rings span x
                // 3.8–9.0 and 15.0–20.2, and neither is closed with close().
                arcTo(2.6f, 2.6f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 3.8f, y1 = 17.01f)
                moveTo(15.0f, 17.0f)
                arcTo(2.6f, 2.6f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 15.0f, y1 = 17.01f)
                // The blades mirror each other about x 12: one runs from (8.4, 15.2) up-right to
                // (18.6, 4.2), the other from (15.6, 15.2) to (5.4, 4.2). They cross at x 12, near
                // y 11.3.
                moveTo(8.4f, 15.2f)
                lineTo(18.6f, 4.2f)
                moveTo(15.6f, 15.2f)
                lineTo(5.4f, 4.2f)
            }
        }.build()
    }

    /**
     * A closed pencil outline, with a line across its upper end.
     */
    val edit: ImageVector by lazy {
        ImageVector.Builder(
            name = "Edit",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.0f
            ) {
                // The point is at (4.6, 19.4). Both long sides move +10.2 in x and -10.2 in y, so
                // they are parallel, and the top edge from (18.8, 8.4) to (15.6, 5.2) is at 45
                // degrees.
                moveTo(4.6f, 19.4f)
                lineTo(8.6f, 18.6f)
                lineTo(18.8f, 8.4f)
                lineTo(15.6f, 5.2f)
                lineTo(5.4f, 15.4f)
                close()
                // This line runs parallel to the top edge, set 2 units back on each axis: from
                // (15.6, 5.2) back to (13.6, 7.2).
                moveTo(13.6f, 7.2f)
                lineTo(16.8f, 10.4f)
            }
        }.build()
    }

    /**
     * The same parts as clipboard, drawn in a different order: first the board, then the clip,
     * then the text lines.
     */
    val paste: ImageVector by lazy {
        ImageVector.Builder(
            name = "Paste",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.0f
            ) {
                // The board's top is two stubs at y 4.8 that stop at the clip's sides, x 9 and 15.
                // Its corners have radius 1.6.
                moveTo(9.0f, 4.8f)
                lineTo(6.6f, 4.8f)
                curveTo(5.7f, 4.8f, 5.0f, 5.5f, 5.0f, 6.4f)
                lineTo(5.0f, 18.8f)
                curveTo(5.0f, 19.7f, 5.7f, 20.4f, 6.6f, 20.4f)
                lineTo(17.4f, 20.4f)
                curveTo(18.3f, 20.4f, 19.0f, 19.7f, 19.0f, 18.8f)
                lineTo(19.0f, 6.4f)
                curveTo(19.0f, 5.5f, 18.3f, 4.8f, 17.4f, 4.8f)
                lineTo(15.0f, 4.8f)
                // The clip is 6 by 3, from y 3.4 to 6.4, so the board's top line at 4.8 meets the
                // clip's sides near their mid-height of 4.9.
                moveTo(9.0f, 3.4f)
                lineTo(15.0f, 3.4f)
                lineTo(15.0f, 6.4f)
                lineTo(9.0f, 6.4f)
                close()
                moveTo(8.6f, 11.0f)
                lineTo(15.4f, 11.0f)
                moveTo(8.6f, 15.0f)
                lineTo(13.0f, 15.0f)
            }
        }.build()
    }

    /**
     * A rounded 18 by 11.2 outline with four dots and a space bar inside.
     */
    val keyboard: ImageVector by lazy {
        ImageVector.Builder(
            name = "Keyboard",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.0f
            ) {
                // Each corner rounds off 1.6 units along both of its sides, for example from
                // (19.4, 6.4) to (21, 8).
                moveTo(4.6f, 6.4f)
                lineTo(19.4f, 6.4f)
                curveTo(20.4f, 6.4f, 21.0f, 7.0f, 21.0f, 8.0f)
                lineTo(21.0f, 16.0f)
                curveTo(21.0f, 17.0f, 20.4f, 17.6f, 19.4f, 17.6f)
                lineTo(4.6f, 17.6f)
                curveTo(3.6f, 17.6f, 3.0f, 17.0f, 3.0f, 16.0f)
                lineTo(3.0f, 8.0f)
                curveTo(3.0f, 7.0f, 3.6f, 6.4f, 4.6f, 6.4f)
                close()
                // Four dots lie on y 10 at x 7, 10.3, 13.7 and 17, about 3.3 apart. Each is a
                // 0.01-long stroke whose round caps draw it as a dot.
                moveTo(7.0f, 10.0f)
                lineTo(7.01f, 10.0f)
                moveTo(10.3f, 10.0f)
                lineTo(10.31f, 10.0f)
                moveTo(13.7f, 10.0f)
                lineTo(13.71f, 10.0f)
                moveTo(17.0f, 10.0f)
                lineTo(17.01f, 10.0f)
                // The space bar is 7.2 long and centered on x 12.
                moveTo(8.4f, 14.2f)
                lineTo(15.6f, 14.2f)
            }
        }.build()
    }

    /**
     * A rounded 18 by 12.8 outline holding three centered lines that shorten downward: 10.8, 8 and
     * 4.8 long.
     */
    val keyboardModern: ImageVector by lazy {
        ImageVector.Builder(
            name = "KeyboardModern",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.0f
            ) {
                moveTo(5.0f, 5.6f)
                lineTo(19.0f, 5.6f)
                curveTo(20.3f, 5.6f, 21.0f, 6.3f, 21.0f, 7.6f)
                lineTo(21.0f, 16.4f)
                curveTo(21.0f, 17.7f, 20.3f, 18.4f, 19.0f, 18.4f)
                lineTo(5.0f, 18.4f)
                curveTo(3.7f, 18.4f, 3.0f, 17.7f, 3.0f, 16.4f)
                lineTo(3.0f, 7.6f)
                curveTo(3.0f, 6.3f, 3.7f, 5.6f, 5.0f, 5.6f)
                close()
                moveTo(6.6f, 9.4f)
                lineTo(17.4f, 9.4f)
                moveTo(8.0f, 12.2f)
                lineTo(16.0f, 12.2f)
                moveTo(9.6f, 15.0f)
                lineTo(14.4f, 15.0f)
            }
        }.build()
    }

    /**
     * A sharp-cornered 17.2 by 14 frame holding three equal 11.6-unit rows and a shorter 6-unit
     * bar.
     */
    val fullKeyboard: ImageVector by lazy {
        ImageVector.Builder(
            name = "FullKeyboard",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.0f
            ) {
                moveTo(3.4f, 5.0f)
                lineTo(20.6f, 5.0f)
                lineTo(20.6f, 19.0f)
                lineTo(3.4f, 19.0f)
                // close() joins the last side at (3.4, 5). With the round join, all four corners
                // show rounded outer edges.
                close()
                moveTo(6.2f, 8.4f)
                lineTo(17.8f, 8.4f)
                moveTo(6.2f, 11.4f)
                lineTo(17.8f, 11.4f)
                moveTo(6.2f, 14.4f)
                lineTo(17.8f, 14.4f)
                moveTo(9.0f, 16.6f)
                lineTo(15.0f, 16.6f)
            }
        }.build()
    }

    val moreVert: ImageVector by lazy {
        ImageVector.Builder(
            name = "MoreVert",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.0f
            ) {
                // Zero-length strokes with round caps draw the three dots.
                moveTo(12.0f, 5.6f)
                lineTo(12.0f, 5.61f)
                // The dots sit 6.4 apart on x 12, with the middle one at the center (12, 12).
                moveTo(12.0f, 12.0f)
                lineTo(12.0f, 12.01f)
                moveTo(12.0f, 18.4f)
                lineTo(12.0f, 18.41f)
            }
        }.build()
    }

    /**
     * A closed diamond-shaped nib and a slit line running down its middle.
     */
    val pen: ImageVector by lazy {
        ImageVector.Builder(
            name = "Pen",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.0f
            ) {
                // The diamond is widest at y 11, between x 6.4 and 17.6. The top is 7.4 above that
                // line and the bottom 9.4 below it.
                moveTo(12.0f, 3.6f)
                lineTo(17.6f, 11.0f)
                lineTo(12.0f, 20.4f)
                lineTo(6.4f, 11.0f)
                close()
                // The slit starts 0.6 below the widest line and ends exactly at the bottom vertex
                // (12, 20.4).
                moveTo(12.0f, 11.6f)
                lineTo(12.0f, 20.4f)
            }
        }.build()
    }

    val settingsDashboard: ImageVector by lazy {
        ImageVector.Builder(
            name = "SettingsDashboard",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.0f
            ) {
                // The tracks are at y 7, 12 and 17, each 16 long. Compared with tune, the tracks
                // are 5 apart instead of 6, and the bottom knob sits at x 7 instead of 11.
                moveTo(4.0f, 7.0f)
                lineTo(20.0f, 7.0f)
                moveTo(4.0f, 12.0f)
                lineTo(20.0f, 12.0f)
                moveTo(4.0f, 17.0f)
                lineTo(20.0f, 17.0f)
                // Slider knobs are short vertical strokes across each track.
                moveTo(9.0f, 5.0f)
                lineTo(9.0f, 9.0f)
                // Each knob extends 2 units above and below its track.
                moveTo(15.0f, 10.0f)
                lineTo(15.0f, 14.0f)
                moveTo(7.0f, 15.0f)
                lineTo(7.0f, 19.0f)
            }
        }.build()
    }

    /**
     * A circle crossed by a diagonal slash.
     */
    val toneDisabled: ImageVector by lazy {
        ImageVector.Builder(
            name = "ToneDisabled",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.0f
            ) {
                moveTo(12.0f, 3.8f)
                // A radius-8.2 near-circle starts at its top point (12, 3.8), is centered at (12,
                // 12) and spans 3.8 to 20.2. It has no close(), so the 0.01 gap at the top lies
                // between two round caps that overlap it.
                arcTo(8.2f, 8.2f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 11.99f, y1 = 3.8f)
                // The slash passes through the center. Each of its ends is sqrt(5.8² + 5.8²) ≈ 8.2
                // from (12, 12), which places it on the circle.
                moveTo(6.2f, 6.2f)
                lineTo(17.8f, 17.8f)
            }
        }.build()
    }

    val voiceBrain: ImageVector by lazy {
        ImageVector.Builder(
            name = "VoiceBrain",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null,
                stroke = SolidColor(Color.White),
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineWidth = 2.0f
            ) {
                // Microphone capsule with sparkle strokes beside it.
                moveTo(9.0f, 6.4f)
                curveTo(9.0f, 4.7f, 10.3f, 3.6f, 12.0f, 3.6f)
                curveTo(13.7f, 3.6f, 15.0f, 4.7f, 15.0f, 6.4f)
                lineTo(15.0f, 11.2f)
                curveTo(15.0f, 12.9f, 13.7f, 14.0f, 12.0f, 14.0f)
                curveTo(10.3f, 14.0f, 9.0f, 12.9f, 9.0f, 11.2f)
                close()
                // The holder arc spans x 6.2 to 17.8 and bottoms out at (12, 16.8). The stem
                // restarts there with moveTo and drops 3.6 units.
                moveTo(6.2f, 11.0f)
                curveTo(6.2f, 14.4f, 8.8f, 16.8f, 12.0f, 16.8f)
                curveTo(15.2f, 16.8f, 17.8f, 14.4f, 17.8f, 11.0f)
                moveTo(12.0f, 16.8f)
                lineTo(12.0f, 20.4f)
                // A small plus with 1.5-unit arms, centered at (19.4, 5.1), sits by the capsule's
                // upper right.
                moveTo(19.4f, 3.6f)
                lineTo(19.4f, 6.6f)
                moveTo(17.9f, 5.1f)
                lineTo(20.9f, 5.1f)
            }
        }.build()
    }
}
