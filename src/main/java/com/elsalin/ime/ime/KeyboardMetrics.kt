/*
 * Computes every keyboard dimension from settings and device state and publishes it to Compose
 * through LocalKeyboardMetrics. resolve is the full path. It clamps level and lift, derives a
 * width scale from screen width and a damped system font scale, then turns per-level and
 * per-candidate-scale tables into key-area, chrome, chip, preedit and frame sizes. fromSettings
 * feeds resolve from AppSettings. fromLevel is a simpler path without width or font scaling unless
 * a decoupled lift is given. Separate pure helpers turn window and screen insets into the bottom
 * inset and navigation-bar backdrop the IME uses.
 */
package com.elsalin.ime.ime

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.CandidateFontScale
import com.elsalin.ime.data.KeyboardHeightMode
import kotlin.math.roundToInt

/**
 * Static local: providing a new value recomposes everything under the provider. The default is
 * fromLevel(0), lift mode at standard scale, where 42dp chrome plus a 210dp key area gives a 252dp
 * frame.
 */
val LocalKeyboardMetrics: ProvidableCompositionLocal<KeyboardMetrics> =
    staticCompositionLocalOf { KeyboardMetrics.fromLevel(0) }

/**
 * Centralized keyboard layout dimensions derived from the user-configurable height level
 * (plus independent width scale from display width and system font scale).
 *
 * Vertical: [scale] multiplies key-area height (portrait baseline).
 * Horizontal: [widthScale] grows list/key font sizes and fixed chrome on wide screens.
 *
 * [showNumberRow] adds a number row to the key area height.
 */
data class KeyboardMetrics(
    val level: Int,
    val isLandscape: Boolean,
    val scale: Float,
    val elementScale: Float,
    val topBarHeight: Dp,
    val dividerHeight: Dp,
    val keyAreaHeight: Dp,
    val frameHeight: Dp,
    val label: String,
    val heightMode: KeyboardHeightMode = KeyboardHeightMode.LIFT,
    val liftLevel: Int = DEFAULT_LIFT_LEVEL,
    /** Independent bottom lift (0..56dp). */
    val liftHeight: Dp = DEFAULT_BOTTOM_LIFT_DP.dp,
    val showNumberRow: Boolean = false,
    /** Scale for key labels. */
    val keyFontScale: Float = KEY_FONT_SCALE_STANDARD,
    val candidateFontScale: CandidateFontScale = CandidateFontScale.STANDARD,
    val candidateChipHeight: Dp = 29.dp,
    val candidateFontSizeSp: Float = 15.5f,
    /** Dp reserved for the fixed chrome above the key area. */
    val fixedChromeDp: Int = FIXED_CHROME_DP,
    /** Horizontal scale vs 375dp portrait baseline (1.0 at baseline). */
    val widthScale: Float = 1f,
    /** Composition preedit text size (sp). */
    val preeditFontSizeSp: Float = 13.5f,
    /** Visible preedit capsule height. */
    val preeditCapsuleHeight: Dp = 24.dp,
    /** Top-bar action button size. */
    val topBarActionButtonSize: Dp = 28.dp,
) {
    /** The lowest height level: chips and gaps are drawn a little tighter. */
    val isMiniKeyboard: Boolean get() = level <= MIN_LEVEL

    companion object {
        /**
         * Height levels run -2..2. Every level input is clamped into this range before use, and
         * level 0 is standard.
         */
        const val MIN_LEVEL = -2
        const val MAX_LEVEL = 2
        const val DEFAULT_LEVEL = 0
        const val DEFAULT_LIFT_LEVEL = 0
        const val MIN_LIFT_LEVEL = 0
        /**
         * Lift levels 0..4 map to 0..32dp in 8dp steps through liftDpForLevel.
         */
        const val MAX_LIFT_LEVEL = 4
        /** Baseline portrait width for adaptive key area. */
        const val BASELINE_SCREEN_WIDTH_DP = 375
        /**
         * At or above this width, resolveWidthScale stops following the width and returns
         * TABLET_MAX_WIDTH_SCALE, which sits below the phone cap MAX_WIDTH_SCALE.
         */
        const val TABLET_WIDTH_CUTOFF_DP = 600
        const val MIN_WIDTH_SCALE = 0.92f
        const val MAX_WIDTH_SCALE = 1.16f
        const val TABLET_MAX_WIDTH_SCALE = 1.12f
        /**
         * Only 88% of the width scale's offset from 1 carries into key-area height, so width scale
         * 1.1 gives a height factor of 1.088.
         */
        private const val WIDTH_HEIGHT_DAMPING = 0.88f

        /**
         * These are the vertical key-area multipliers per height level, applied by scaleForLevel.
         * Landscape uses a fixed 0.704 instead.
         */
        const val SCALE_LOW = 0.94f
        const val SCALE_STANDARD = 1.0f
        const val SCALE_COMPACT = 0.88f
        const val SCALE_HIGH = 1.07f
        const val SCALE_COMFORTABLE = 1.14f

        /** Lighter than vertical scale so labels stay readable when keys grow. */
        const val KEY_FONT_SCALE_LOW = 0.97f
        const val KEY_FONT_SCALE_STANDARD = 1.0f
        const val KEY_FONT_SCALE_COMPACT = 0.94f
        const val KEY_FONT_SCALE_HIGH = 1.04f
        const val KEY_FONT_SCALE_COMFORTABLE = 1.08f
        const val KEY_FONT_SCALE_LANDSCAPE = 0.9f

        const val LANDSCAPE_FACTOR = 0.8f
        /**
         * Base key-area heights in dp at scale 1: four rows, or five with the number row.
         */
        private const val BASE_KEY_AREA_4ROW_DP = 210f
        private const val BASE_KEY_AREA_5ROW_DP = 252f

        /** Fixed chrome (dp) per candidate font scale. */
        const val FIXED_CHROME_DP = 42
        const val FIXED_CHROME_LARGE_DP = 46
        const val FIXED_CHROME_EXTRA_LARGE_DP = 52
        /**
         * This many dp are added to the scaled top-bar height to form the fixed chrome in resolve.
         * 42 − 34 = 8, so at scale 1 the sums 34+8, 38+8 and 44+8 match the FIXED_CHROME values.
         */
        private const val CHROME_OVERHEAD_DP = FIXED_CHROME_DP - 34

        const val DEFAULT_BOTTOM_LIFT_DP = 0
        const val MIN_BOTTOM_LIFT_DP = 0
        const val MAX_BOTTOM_LIFT_DP = 56
        /**
         * This is the dp per lift level. resolve also divides a free dp lift by it to report a
         * level, e.g. 20dp becomes level 2.
         */
        private const val LIFT_STEP_DP = 8

        /**
         * Every allowed height level in ascending order (-2 to 2), and every lift level (0 to 4).
         */
        val ALL_LEVELS: List<Int> = (MIN_LEVEL..MAX_LEVEL).toList()
        val ALL_LIFT_LEVELS: List<Int> = (MIN_LIFT_LEVEL..MAX_LIFT_LEVEL).toList()

        /** How far the floating preedit overhangs above the keyboard container (dp). */
        const val FLOATING_PREEDIT_OVERHANG_DP: Int = 28

        /**
         * Pushes the content top inset down by the floating overhang, capped at the decor height.
         */
        fun computeFloatingOverhangContentTopInset(
            baseContentTopInsets: Int,
            floatingOverhangPx: Int,
            decorHeight: Int,
        ): Int =
            if (floatingOverhangPx > 0 && decorHeight > floatingOverhangPx) {
                (baseContentTopInsets + floatingOverhangPx).coerceAtMost(decorHeight)
            } else {
                // Without a positive overhang, or when the decor is no taller than it, the base
                // inset is returned unchanged. Otherwise, e.g. base 700, overhang 84 and decor 760
                // give 784, capped to 760.
                baseContentTopInsets
            }

        /**
         * Resolves how much of the decor's bottom inset is already reserved below the input view
         * in window space. While the input view isn't laid out, the previous effective inset is
         * kept (clamped to the raw inset).
         */
        fun resolveDecorOverlapBottomInset(
            rawDecorBottomInsetPx: Int,
            decorHeightPx: Int,
            inputBottomInWindowPx: Int,
            inputHeightPx: Int,
            inputLaidOut: Boolean,
            decorBottomOnScreenPx: Int = 0,
            screenBottomPx: Int = 0,
            previousEffectiveBottomInsetPx: Int = 0,
        ): ImeBottomInsetGeometry {
            // Every input is clamped to zero or more, so negative readings can't yield negative
            // insets.
            val raw = rawDecorBottomInsetPx.coerceAtLeast(0)
            val decor = decorHeightPx.coerceAtLeast(0)
            val inputBottom = inputBottomInWindowPx.coerceAtLeast(0)
            val decorScreen = decorBottomOnScreenPx.coerceAtLeast(0)
            val screenBottom = screenBottomPx.coerceAtLeast(0)
            // With no raw decor inset nothing is reserved or left over, whatever the input view's
            // layout state.
            if (raw == 0) {
                return ImeBottomInsetGeometry(
                    rawDecorBottomInsetPx = 0,
                    inWindowReservedPx = 0,
                    effectiveBottomInsetPx = 0,
                    decorHeightPx = decor,
                    inputBottomInWindowPx = inputBottom,
                    decorBottomOnScreenPx = decorScreen,
                    screenBottomPx = screenBottom,
                    inputLaidOut = inputLaidOut,
                )
            }
            // Measured geometry is used only when the caller says the view is laid out and input
            // height, decor height and input bottom are all positive. Otherwise the fallback below
            // reports inputLaidOut as false.
            if (inputLaidOut && inputHeightPx > 0 && decor > 0 && inputBottom > 0) {
                // Space between the input view's bottom and the decor's bottom is already inside
                // the window, e.g. decor 2000 and input bottom 1980 give 20.
                val belowInWindow = (decor - inputBottom).coerceAtLeast(0)
                // This is the distance from the decor's bottom on screen to the screen's bottom.
                // It counts only when both are known and the screen extends further.
                val screenGap =
                    if (
                        screenBottom > 0 &&
                        decorScreen > 0 &&
                        screenBottom > decorScreen
                    ) {
                        screenBottom - decorScreen
                    } else {
                        0
                    }
                // A screen gap larger than twice the raw inset is not counted as reserved space.
                val screenGapFitsOneReserve = screenGap <= raw * 2
                // Example: raw 48, with 20 below the input and a 20 screen gap (≤ 96), reserves 40
                // and leaves a residual of 8. With a 120 gap only the 20 counts, and 28 remains.
                val refinedReserved = belowInWindow + if (screenGapFitsOneReserve) screenGap else 0
                var residual = (raw - refinedReserved).coerceAtLeast(0)
                return ImeBottomInsetGeometry(
                    rawDecorBottomInsetPx = raw,
                    inWindowReservedPx = refinedReserved,
                    reservedBelowInputPx = belowInWindow,
                    effectiveBottomInsetPx = residual,
                    decorHeightPx = decor,
                    inputBottomInWindowPx = inputBottom,
                    decorBottomOnScreenPx = decorScreen,
                    screenBottomPx = screenBottom,
                    inputLaidOut = true,
                )
            }
            // Before layout the previous effective inset is reused but kept within 0..raw, e.g.
            // previous 60 with raw 48 gives 48.
            val effective = previousEffectiveBottomInsetPx.coerceIn(0, raw)
            return ImeBottomInsetGeometry(
                rawDecorBottomInsetPx = raw,
                inWindowReservedPx = 0,
                effectiveBottomInsetPx = effective,
                decorHeightPx = decor,
                inputBottomInWindowPx = inputBottom,
                decorBottomOnScreenPx = decorScreen,
                screenBottomPx = screenBottom,
                inputLaidOut = false,
            )
        }

        /**
         * Height of the navigation bar backdrop: the in-window reserved space, or 0 while a
         * full-screen peek is being captured or the input view isn't laid out.
         */
        fun resolveNavBarBackdropHeightPx(
            geometry: ImeBottomInsetGeometry,
            isFullScreenPeekCapturing: Boolean,
        ): Int =
            if (isFullScreenPeekCapturing || !geometry.inputLaidOut) {
                0
            } else {
                geometry.inWindowReservedPx.coerceAtLeast(0)
            }

        /**
         * Effective in-window bottom inset: the system bars inset minus the space already
         * reserved below the input view, but never less than the decor's effective inset.
         */
        fun resolveEffectiveBottomInsetPx(
            composeSystemBarsBottomPx: Int,
            decorEffectiveBottomInsetPx: Int,
            reservedBelowInputPx: Int = 0,
        ): Int =
            maxOf(
                (composeSystemBarsBottomPx.coerceAtLeast(0) - reservedBelowInputPx.coerceAtLeast(0))
                    .coerceAtLeast(0),
                decorEffectiveBottomInsetPx.coerceAtLeast(0),
            )

        /**
         * Reads the Compose system bars bottom inset, reports it through [onBottomInsetChanged]
         * and returns the effective bottom inset in dp.
         */
        @Composable
        fun resolveImeSystemBottomInsetDp(
            decorEffectiveBottomInsetPx: Int,
            reservedBelowInputPx: Int = 0,
            onBottomInsetChanged: ((Int) -> Unit)? = null,
        ): Dp =
            run {
                val density = LocalDensity.current
                // This is the raw bottom of the Compose system bars inset in px, read on each
                // composition.
                val systemBottomPx = WindowInsets.systemBars.getBottom(density)
                if (onBottomInsetChanged != null) {
                    // SideEffect runs the callback after every successful composition, reporting
                    // the raw system-bars value rather than the effective one.
                    SideEffect {
                        onBottomInsetChanged(systemBottomPx)
                    }
                }
                with(density) {
                    // E.g. system bars 48px, 40px reserved below the input and a decor effective
                    // inset of 10px give max(8, 10) = 10px, then converted to dp.
                    resolveEffectiveBottomInsetPx(
                        systemBottomPx,
                        decorEffectiveBottomInsetPx,
                        reservedBelowInputPx,
                    ).toDp()
                }
            }

        /**
         * Out-of-range levels are clamped first, so 5 is treated as 2 (1.14) and -9 as -2 (0.88).
         */
        fun scaleForLevel(level: Int): Float = when (level.coerceIn(MIN_LEVEL, MAX_LEVEL)) {
            -2 -> SCALE_COMPACT
            -1 -> SCALE_LOW
            0 -> SCALE_STANDARD
            1 -> SCALE_HIGH
            2 -> SCALE_COMFORTABLE
            else -> SCALE_STANDARD
        }

        /**
         * Key label scale per level stays within 0.94..1.08, a narrower band than the 0.88..1.14
         * key-area scale.
         */
        fun keyFontScaleForLevel(level: Int): Float = when (level.coerceIn(MIN_LEVEL, MAX_LEVEL)) {
            -2 -> KEY_FONT_SCALE_COMPACT
            -1 -> KEY_FONT_SCALE_LOW
            0 -> KEY_FONT_SCALE_STANDARD
            1 -> KEY_FONT_SCALE_HIGH
            2 -> KEY_FONT_SCALE_COMFORTABLE
            else -> KEY_FONT_SCALE_STANDARD
        }

        /**
         * These are the level names used in the label text built by resolve and fromLevel.
         */
        fun labelForLevel(level: Int): String = when (level.coerceIn(MIN_LEVEL, MAX_LEVEL)) {
            -2 -> "紧凑"
            -1 -> "偏低"
            0 -> "标准"
            1 -> "偏高"
            2 -> "舒适"
            else -> "标准"
        }

        /**
         * These are the top-bar base heights. resolve scales them by the effective font scale and
         * adds 8dp, while fromLevel uses them as they are.
         */
        fun topBarHeightDpForCandidateScale(scale: CandidateFontScale): Int = when (scale) {
            CandidateFontScale.STANDARD -> 34
            CandidateFontScale.LARGE -> 38
            CandidateFontScale.EXTRA_LARGE -> 44
        }

        /**
         * Chip base heights sit 5–6dp under the matching top-bar heights (29/34, 33/38, 38/44).
         */
        fun candidateChipHeightDpForScale(scale: CandidateFontScale): Int = when (scale) {
            CandidateFontScale.STANDARD -> 29
            CandidateFontScale.LARGE -> 33
            CandidateFontScale.EXTRA_LARGE -> 38
        }

        fun candidateFontSizeSpForScale(scale: CandidateFontScale): Float = when (scale) {
            CandidateFontScale.STANDARD -> 15.5f
            CandidateFontScale.LARGE -> 17f
            CandidateFontScale.EXTRA_LARGE -> 19.5f
        }

        /**
         * This is the preedit font size. resolve scales it by the effective font scale, capped at
         * 1.15.
         */
        fun preeditFontSizeSpForScale(scale: CandidateFontScale): Float = when (scale) {
            CandidateFontScale.STANDARD -> 13.5f
            CandidateFontScale.LARGE -> 14.8f
            CandidateFontScale.EXTRA_LARGE -> 16f
        }

        /**
         * These are the capsule base heights. resolve caps their scale at 1.08 and the result at
         * 22..26dp.
         */
        fun preeditCapsuleHeightDpForScale(scale: CandidateFontScale): Int = when (scale) {
            CandidateFontScale.STANDARD -> 24
            CandidateFontScale.LARGE -> 25
            CandidateFontScale.EXTRA_LARGE -> 26
        }

        fun resolveWidthScale(
            screenWidthDp: Int,
            isLandscape: Boolean,
        ): Float = when {
            // Landscape and an unknown width (0 or less) keep scale 1.
            isLandscape || screenWidthDp <= 0 -> 1f
            // Widths of 600dp and up get a fixed 1.12 rather than the 1.16 phone cap. Below that,
            // e.g. 320dp gives 0.853 raised to 0.92, 412dp gives about 1.099, and 500dp gives
            // 1.333 cut to 1.16.
            screenWidthDp >= KeyboardMetrics.TABLET_WIDTH_CUTOFF_DP -> KeyboardMetrics.TABLET_MAX_WIDTH_SCALE
            else -> (screenWidthDp.toFloat() / KeyboardMetrics.BASELINE_SCREEN_WIDTH_DP)
                .coerceIn(KeyboardMetrics.MIN_WIDTH_SCALE, KeyboardMetrics.MAX_WIDTH_SCALE)
        }

        /** Dampen extreme system font scale on portrait IME; landscape stays fixed. */
        fun resolveDampedSystemFontScale(
            systemFontScale: Float,
            isLandscape: Boolean,
        ): Float = when {
            // Portrait font scale is clamped to 0.96..1.10, e.g. 1.3 becomes 1.10 and 0.85 becomes
            // 0.96. Landscape and non-positive readings use 1.
            isLandscape || systemFontScale <= 0f -> 1f
            else -> systemFontScale.coerceIn(0.96f, 1.10f)
        }

        /**
         * fromLevel uses this fixed chrome per candidate scale; resolve instead computes chrome
         * from the scaled top bar.
         */
        fun fixedChromeDpForCandidateScale(scale: CandidateFontScale): Int = when (scale) {
            CandidateFontScale.STANDARD -> FIXED_CHROME_DP
            CandidateFontScale.LARGE -> FIXED_CHROME_LARGE_DP
            CandidateFontScale.EXTRA_LARGE -> FIXED_CHROME_EXTRA_LARGE_DP
        }

        /** Expanded full-candidate grid font size (sp). */
        fun expandedGridFontSizeSpForScale(scale: CandidateFontScale): Float = when (scale) {
            CandidateFontScale.STANDARD -> 15f
            CandidateFontScale.LARGE -> 17.5f
            CandidateFontScale.EXTRA_LARGE -> 20f
        }

        /**
         * Row height in dp of the expanded candidate grid for each candidate scale.
         */
        fun expandedGridRowHeightDpForScale(scale: CandidateFontScale): Int = when (scale) {
            CandidateFontScale.STANDARD -> 38
            CandidateFontScale.LARGE -> 42
            CandidateFontScale.EXTRA_LARGE -> 48
        }

        /**
         * Candidate count above which ⌄ shows: 4 for the standard scale, 2 for the larger ones.
         */
        fun expandButtonCandidateThreshold(scale: CandidateFontScale): Int = when (scale) {
            CandidateFontScale.STANDARD -> 4
            CandidateFontScale.LARGE, CandidateFontScale.EXTRA_LARGE -> 2
        }

        /** Show ⌄ when more candidates exist or the count exceeds the threshold. */
        fun shouldShowCandidateExpandButton(
            candidateCount: Int,
            hasMoreCandidates: Boolean,
            scale: CandidateFontScale,
        ): Boolean {
            // Example: 5 candidates at STANDARD show the button and 4 do not. At LARGE, 3 already
            // do, and hasMoreCandidates shows it at any count.
            if (hasMoreCandidates) return true
            return candidateCount > expandButtonCandidateThreshold(scale)
        }

        /** 0 → +0dp; 4 → +32dp */
        fun liftDpForLevel(liftLevel: Int): Int =
            liftLevel.coerceIn(MIN_LIFT_LEVEL, MAX_LIFT_LEVEL) * LIFT_STEP_DP

        /**
         * Gives the lift level's dp as label text, e.g. level 3 gives "24dp". Out-of-range levels
         * are clamped, so 9 gives "32dp".
         */
        fun labelForLiftLevel(liftLevel: Int): String =
            "${liftDpForLevel(liftLevel)}dp"

        /**
         * Resolves metrics from the height level, bottom lift, orientation, candidate scale,
         * screen width and system font scale.
         */
        fun resolve(
            level: Int = DEFAULT_LEVEL,
            bottomLiftDp: Int = DEFAULT_BOTTOM_LIFT_DP,
            isLandscape: Boolean = false,
            showNumberRow: Boolean = false,
            candidateFontScale: CandidateFontScale = CandidateFontScale.STANDARD,
            screenWidthDp: Int = BASELINE_SCREEN_WIDTH_DP,
            systemFontScale: Float = 1f,
        ): KeyboardMetrics {
            // Level and free lift are clamped first, e.g. level 4 becomes 2 and a lift of 80dp
            // becomes 56dp.
            val clamped = level.coerceIn(MIN_LEVEL, MAX_LEVEL)
            val clampedLift = bottomLiftDp.coerceIn(MIN_BOTTOM_LIFT_DP, MAX_BOTTOM_LIFT_DP)
            val widthScale = resolveWidthScale(screenWidthDp, isLandscape)
            val fontScale = resolveDampedSystemFontScale(systemFontScale, isLandscape)
            // Portrait: key-area height follows the width scale, damped.
            val widthHeightScale = if (isLandscape) {
                1f
            } else {
                // E.g. a 412dp width gives widthScale ≈ 1.099 and a height factor ≈ 1 + 0.099 ×
                // 0.88 ≈ 1.087.
                1f + (widthScale - 1f) * KeyboardMetrics.WIDTH_HEIGHT_DAMPING
            }
            // Landscape ignores the level for both scales. Portrait key labels also grow with the
            // width scale, e.g. level 1 at 1.099 gives about 1.143.
            val scale = if (isLandscape) 0.704f else scaleForLevel(clamped)
            val keyFontScale = if (isLandscape) KEY_FONT_SCALE_LANDSCAPE
                else keyFontScaleForLevel(clamped) * widthScale
            // Element scale only shrinks, so levels above 0 still report 1.
            val elementScale = minOf(scale, 1f)
            // Bottom lift applies in portrait only.
            val liftPx = if (isLandscape) {
                0
            } else {
                clampedLift
            }
            // The number row uses the taller base key area.
            val baseKeyArea = (if (showNumberRow) BASE_KEY_AREA_5ROW_DP else BASE_KEY_AREA_4ROW_DP) *
                scale * widthHeightScale
            // In the default case, 210 × 1.0 × 1.0 = 210dp. Level 1 at a 412dp width gives 210 ×
            // 1.07 × 1.087 ≈ 244dp, and landscape gives 210 × 0.704 ≈ 148dp.
            val keyAreaH = baseKeyArea.roundToInt()
            // Chrome, chip and candidate text scale with both the damped system font scale and the
            // width scale, e.g. 1.1 × 1.099 ≈ 1.209.
            val effectiveFontScale = fontScale * widthScale
            val chromeH = (topBarHeightDpForCandidateScale(candidateFontScale) * effectiveFontScale).roundToInt()
            // At scale 1 this gives 34 + 8 = 42dp, equal to FIXED_CHROME_DP.
            val fixedChromeDp = chromeH + CHROME_OVERHEAD_DP
            // The chip stays at least 4dp shorter than the top bar, but the cap never falls below
            // 24dp. At the default, 29 is capped at 30 and so stays 29.
            val chipH = (candidateChipHeightDpForScale(candidateFontScale) * effectiveFontScale).roundToInt()
                .coerceAtMost((chromeH - 4).coerceAtLeast(24))
            val candidateSp = candidateFontSizeSpForScale(candidateFontScale) * effectiveFontScale
            // Preedit grows less than candidates: its scale stops at 1.15 for text and at 1.08 for
            // the capsule. E.g. EXTRA_LARGE gives 26 × 1.08 ≈ 28, which is held to 26dp.
            val preeditScale = effectiveFontScale.coerceAtMost(1.15f)
            val preeditSp = preeditFontSizeSpForScale(candidateFontScale) * preeditScale
            val preeditCapH = (preeditCapsuleHeightDpForScale(candidateFontScale) * preeditScale
                .coerceAtMost(1.08f)).roundToInt().coerceIn(22, 26)
            // The action button is 28dp times the width scale, e.g. 1.12 gives 31dp, with the same
            // cap as the chip.
            val actionPx = (28f * widthScale).roundToInt().coerceAtMost((chromeH - 4).coerceAtLeast(24))
            // Default frame: 42 + 210 + 0 = 252dp.
            val frameH = fixedChromeDp + keyAreaH + liftPx
            // A free dp lift is reported as whole steps, e.g. 20dp gives level 2, and 56dp gives
            // 7, clamped to 4.
            val liftLevel = (clampedLift / LIFT_STEP_DP).coerceIn(MIN_LIFT_LEVEL, MAX_LIFT_LEVEL)
            // The label adds the lift only when it applies, e.g. "偏高 · +16dp". Landscape never
            // shows it.
            val label = if (liftPx > 0) {
                "${labelForLevel(clamped)} · +${liftPx}dp"
            } else {
                labelForLevel(clamped)
            }
            // Any non-zero level is reported as STRETCH and level 0 as LIFT, regardless of the
            // lift value.
            return KeyboardMetrics(
                level = clamped,
                isLandscape = isLandscape,
                scale = scale,
                elementScale = elementScale,
                topBarHeight = chromeH.dp,
                dividerHeight = 1.dp,
                keyAreaHeight = keyAreaH.dp,
                frameHeight = frameH.dp,
                label = label,
                heightMode = if (clamped != 0) KeyboardHeightMode.STRETCH else KeyboardHeightMode.LIFT,
                liftLevel = liftLevel,
                liftHeight = liftPx.dp,
                showNumberRow = showNumberRow,
                keyFontScale = keyFontScale,
                candidateFontScale = candidateFontScale,
                candidateChipHeight = chipH.dp,
                candidateFontSizeSp = candidateSp,
                fixedChromeDp = fixedChromeDp,
                widthScale = widthScale,
                preeditFontSizeSp = preeditSp,
                preeditCapsuleHeight = preeditCapH.dp,
                topBarActionButtonSize = actionPx.dp,
            )
        }

        /**
         * Reads level, lift, number row and candidate scale from settings. Orientation, width and
         * font scale come from the caller, and resolve clamps every value again.
         */
        fun fromSettings(
            settings: AppSettings,
            isLandscape: Boolean = false,
            screenWidthDp: Int = BASELINE_SCREEN_WIDTH_DP,
            systemFontScale: Float = 1f,
        ): KeyboardMetrics = resolve(
            level = settings.keyboardHeightLevel,
            bottomLiftDp = settings.resolvedBottomLiftDp(),
            isLandscape = isLandscape,
            showNumberRow = settings.qwertyShowNumberRow,
            candidateFontScale = settings.candidateFontScale,
            screenWidthDp = screenWidthDp,
            systemFontScale = systemFontScale,
        )

        /**
         * Resolve from a height level and mode — lift mode holds scale at standard
         * and stacks [liftLevel] steps of lift as a bottom spacer instead of changing key height.
         *
         * When [decoupledLiftDp] is non-null, this delegates to [resolve] with that bottom lift.
         */
        fun fromLevel(
            level: Int = DEFAULT_LEVEL,
            isLandscape: Boolean = false,
            heightMode: KeyboardHeightMode = KeyboardHeightMode.LIFT,
            liftLevel: Int = DEFAULT_LIFT_LEVEL,
            showNumberRow: Boolean = false,
            decoupledLiftDp: Int? = null,
            candidateFontScale: CandidateFontScale = CandidateFontScale.STANDARD,
        ): KeyboardMetrics {
            // A decoupled lift switches to resolve, which uses the default width and font scale
            // and treats level as a stretch level.
            if (decoupledLiftDp != null) {
                return resolve(
                    level = level,
                    bottomLiftDp = decoupledLiftDp,
                    isLandscape = isLandscape,
                    showNumberRow = showNumberRow,
                    candidateFontScale = candidateFontScale,
                )
            }
            val clamped = level.coerceIn(MIN_LEVEL, MAX_LEVEL)
            // Lift mode keeps keys at standard size and adds 8dp per lift level below them.
            // Stretch mode changes key height by level and adds no lift.
            val liftMode = heightMode == KeyboardHeightMode.LIFT
            val clampedLiftLevel = liftLevel.coerceIn(MIN_LIFT_LEVEL, MAX_LIFT_LEVEL)
            // Lift is dropped in landscape, e.g. lift level 3 gives 24dp in portrait and 0 in
            // landscape.
            val liftPx = if (liftMode && !isLandscape) liftDpForLevel(clampedLiftLevel) else 0
            val scale = when {
                isLandscape -> 0.704f
                liftMode -> SCALE_STANDARD
                else -> scaleForLevel(clamped)
            }
            val keyFontScale = when {
                isLandscape -> KEY_FONT_SCALE_LANDSCAPE
                liftMode -> KEY_FONT_SCALE_STANDARD
                else -> keyFontScaleForLevel(clamped)
            }
            val elementScale = minOf(scale, 1f)
            // There is no width or font scaling here: stretch level -2 gives 210 × 0.88 ≈ 185dp
            // and a 42 + 185 = 227dp frame at STANDARD.
            val baseKeyArea = if (showNumberRow) BASE_KEY_AREA_5ROW_DP else BASE_KEY_AREA_4ROW_DP
            val keyAreaH = (baseKeyArea * scale).roundToInt()
            // Chrome comes from the fixed table (42/46/52dp) rather than from the top bar plus
            // overhead.
            val chromeDp = fixedChromeDpForCandidateScale(candidateFontScale)
            val chromeH = topBarHeightDpForCandidateScale(candidateFontScale)
            val chipH = candidateChipHeightDpForScale(candidateFontScale)
            val candidateSp = candidateFontSizeSpForScale(candidateFontScale)
            val frameH = chromeDp + keyAreaH + liftPx
            // Lift mode labels show the lift, e.g. "垫高 · 16dp" for lift level 2, even in landscape
            // where no lift is applied.
            val label = if (liftMode) {
                "垫高 · ${labelForLiftLevel(clampedLiftLevel)}"
            } else {
                labelForLevel(clamped)
            }
            // Width scale, preedit sizes and action button size keep their constructor defaults in
            // this path.
            return KeyboardMetrics(
                level = clamped,
                isLandscape = isLandscape,
                scale = scale,
                elementScale = elementScale,
                topBarHeight = chromeH.dp,
                dividerHeight = 1.dp,
                keyAreaHeight = keyAreaH.dp,
                frameHeight = frameH.dp,
                label = label,
                heightMode = heightMode,
                liftLevel = clampedLiftLevel,
                liftHeight = liftPx.dp,
                showNumberRow = showNumberRow,
                keyFontScale = keyFontScale,
                candidateFontScale = candidateFontScale,
                candidateChipHeight = chipH.dp,
                candidateFontSizeSp = candidateSp,
                fixedChromeDp = chromeDp,
            )
        }
    }
}
