/*
 * Turns the candidate-bar adjustments (height level, bottom lift in dp and candidate font scale)
 * into default checks, preset snapping and short localized labels. Each function clamps its inputs
 * before use, so out-of-range values are treated as the nearest edge. Every label is chosen
 * through AppStrings.pick from three text variants. formatCompactSubtitle reuses heightShortLabel
 * and picks its layout by how many of the three settings differ from their defaults.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.data.CandidateFontScale
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

object ToolPanelAdjustHelper {
    /** 底部抬升常用档：0 起，向上递增 */
    val LIFT_PRESET_DPS = listOf(0, 12, 24, 36, 48, 56)

    fun isAllDefault(
        heightLevel: Int,
        bottomLiftDp: Int,
        fontScale: CandidateFontScale,
    ): Boolean =
        heightLevel.coerceIn(-2, 2) == 0 &&
            bottomLiftDp.coerceAtLeast(0) == 0 &&
            fontScale == CandidateFontScale.STANDARD

    /** 抬升 dp 吸附到最近预设 */
    fun nearestLiftPresetDp(actualDp: Int): Int =
        LIFT_PRESET_DPS.minByOrNull { kotlin.math.abs(it - actualDp.coerceIn(0, 56)) } ?: 0

    /** 候选栏高度短标签 */
    fun heightShortLabel(level: Int, lang: AppLang): String =
        when (level.coerceIn(-2, 2)) {
            -2 -> AppStrings.pick(lang, "紧凑", "Compact", "緊湊")
            -1 -> AppStrings.pick(lang, "偏低", "Low", "偏低")
            0 -> AppStrings.pick(lang, "标准", "Std", "標準")
            1 -> AppStrings.pick(lang, "偏高", "Tall", "偏高")
            2 -> AppStrings.pick(lang, "舒适", "Comfort", "舒適")
            else -> AppStrings.pick(lang, "标准", "Std", "標準")
        }

    /**
     * 折叠行副标题：组合两项或以上时例如「标准 +24」「紧凑 · 大字」；单项为短词。
     */
    fun formatCompactSubtitle(
        heightLevel: Int,
        bottomLiftDp: Int,
        fontScale: CandidateFontScale,
        lang: AppLang,
    ): String {
        val h = heightLevel.coerceIn(-2, 2)
        // Lift is capped at 56, the largest preset, so a stored 80 is shown as +56.
        val lift = bottomLiftDp.coerceIn(0, 56)
        val cHeight = h != 0
        val cLift = lift > 0
        val cFont = fontScale != CandidateFontScale.STANDARD
        // This count chooses the format: 0 gives "Default", 1 gives a single word, 2 gives a pair,
        // and 3 gives the packed triple.
        val active = listOf(cHeight, cLift, cFont).count { it }
        if (active == 0) {
            return AppStrings.pick(lang, "默认", "Default", "預設")
        }
        val hLab = heightShortLabel(h, lang)
        if (active == 1) {
            return when {
                cHeight -> hLab
                // Example: a lift of 24 with default height and font gives "Lift +24" in English.
                cLift -> AppStrings.pick(lang, "垫高 ${lift}dp", "Lift +$lift", "墊高 ${lift}dp")
                else ->
                    when (fontScale) {
                        // Here the font is the only changed setting, so it cannot be STANDARD, and
                        // the else branch means EXTRA_LARGE.
                        CandidateFontScale.LARGE ->
                            AppStrings.pick(lang, "大字号", "Large", "大字號")
                        else ->
                            AppStrings.pick(lang, "超大号", "X-Large", "超大號")
                    }
            }
        }
        val fontShort =
            when (fontScale) {
                CandidateFontScale.LARGE ->
                    AppStrings.pick(lang, "大字", "LG", "大字")
                CandidateFontScale.EXTRA_LARGE ->
                    AppStrings.pick(lang, "超大", "XL", "超大")
                // This empty branch keeps the when exhaustive. Every pair that shows fontShort has
                // a changed font, so the empty text is never displayed.
                CandidateFontScale.STANDARD -> ""
            }
        if (active == 2) {
            // Example: height -2 and lift 24 with the standard font gives "Compact +24".
            return when {
                // 高度 + 抬升
                cHeight && cLift -> "$hLab +$lift"
                // 高度 + 字号
                cHeight && cFont -> "$hLab · $fontShort"
                // 抬升 + 字号
                else -> "+$lift · $fontShort"
            }
        }
        // 三项均已调整
        val fUser =
            if (fontScale == CandidateFontScale.EXTRA_LARGE) {
                AppStrings.pick(lang, "超", "XL", "超")
            } else {
                AppStrings.pick(lang, "大", "LG", "大")
            }
        // Example: level 1, lift 12 and EXTRA_LARGE gives "Tall +12 XL".
        return "$hLab +$lift $fUser"
    }
}
