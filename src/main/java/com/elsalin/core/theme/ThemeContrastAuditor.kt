/*
 * Computes contrast from relative luminance and builds two consumers on it: ensureReadableTokens,
 * which swaps failing text colors for a fixed dark or light color, and auditSpec, which reports
 * failing pairs and invalid custom SVG paths without changing anything. A token value of 0 means
 * unset throughout, and unset backgrounds fall back to other tokens before contrast is measured.
 * The hex helpers convert between these Long colors and their text form.
 */
package com.elsalin.core.theme

import java.util.Locale

/**
 * 主题配色的对比度计算（WCAG 2 相对亮度）、十六进制颜色读写、可读性修正与审计。
 * 颜色均为 0xAARRGGBB 的 Long；对比度计算忽略 alpha。
 */
object ThemeContrastAuditor {
    /** 正文文字（按键主字、候选文字）的最低对比度。 */
    const val MIN_TEXT_CONTRAST = 4.5
    /** 次要文字与强调键文字的最低对比度。 */
    const val MIN_SECONDARY_CONTRAST = 3.0

    /**
     * Both fallbacks are opaque; readableOn picks between them.
     */
    private const val READABLE_DARK = 0xFF141519L
    private const val READABLE_LIGHT = 0xFFFAF9F6L

    /** "#AARRGGBB"，大写。 */
    fun formatHexColor(argb: Long): String =
        "#" + String.format(Locale.ROOT, "%08X", argb and 0xFFFFFFFFL)

    /** 接受可带 "#" 的 RRGGBB（视为不透明）或 AARRGGBB；其他输入返回 null。 */
    fun parseHexColorOrNull(raw: String): Long? {
        val hex = raw.trim().removePrefix("#")
        // Six or eight hex digits always fit in a Long, so toLong cannot overflow.
        if (hex.length != 6 && hex.length != 8) return null
        // Checked explicitly because toLong(16) alone would also accept a leading sign such as
        // "-12345".
        if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        val value = hex.toLong(16)
        // E.g. "#336699" becomes 0xFF336699; eight digits keep their own alpha.
        return if (hex.length == 6) 0xFF000000L or value else value
    }

    /**
     * Channels are linearised from sRGB and weighted; shifts stop at 16, so alpha bits never enter
     * and the result runs from 0 (black) to 1 (white).
     */
    fun relativeLuminance(argb: Long): Double {
        fun channel(shift: Int): Double {
            val c = ((argb shr shift) and 0xFFL).toDouble() / 255.0
            return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
        }
        return 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
    }

    fun contrastRatio(a: Long, b: Long): Double {
        val la = relativeLuminance(a)
        val lb = relativeLuminance(b)
        // The order of a and b doesn't matter; white on black gives 1.05 / 0.05 = 21, and equal
        // colors give 1.
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    /** 文字色对背景不足 [minRatio] 时换成深/浅两色中对比更高的一个。 */
    private fun readableOn(text: Long, bg: Long, minRatio: Double): Long {
        if (contrastRatio(text, bg) >= minRatio) return text
        // Ties go to the dark color.
        return if (contrastRatio(READABLE_DARK, bg) >= contrastRatio(READABLE_LIGHT, bg)) READABLE_DARK else READABLE_LIGHT
    }

    /**
     * 返回修正后的副本：按键主字 / 次字、强调键文字，以及已设置（非 0）的空格条与候选文字，
     * 对其背景达不到最低对比度时替换为可读的深色或浅色。
     */
    fun ensureReadableTokens(tokens: ThemeColorTokens): ThemeColorTokens {
        // Unset backgrounds inherit: chip → canvas, highlight → chip (or canvas), space bar →
        // keycap; a transparent black 0x00000000 is also read as unset.
        val candidateBg = if (tokens.candidateChipBg != 0L) tokens.candidateChipBg else tokens.keyboardCanvas
        val highlightBg = if (tokens.candidateHighlightBg != 0L) tokens.candidateHighlightBg else candidateBg
        val spaceBg = if (tokens.spaceBarBg != 0L) tokens.spaceBarBg else tokens.keyCapBg
        // Unset (0) text tokens stay 0 rather than being filled in; fields not listed are copied
        // unchanged.
        return tokens.copy(
            keyTextPrimary = readableOn(tokens.keyTextPrimary, tokens.keyCapBg, MIN_TEXT_CONTRAST),
            keyTextMuted = readableOn(tokens.keyTextMuted, tokens.keyCapBg, MIN_SECONDARY_CONTRAST),
            accentKeyText = readableOn(tokens.accentKeyText, tokens.accentKeyBg, MIN_SECONDARY_CONTRAST),
            spaceBarText = if (tokens.spaceBarText != 0L) readableOn(tokens.spaceBarText, spaceBg, MIN_TEXT_CONTRAST) else 0L,
            candidateText = if (tokens.candidateText != 0L) readableOn(tokens.candidateText, candidateBg, MIN_TEXT_CONTRAST) else 0L,
            candidateHighlightText = if (tokens.candidateHighlightText != 0L) {
                readableOn(tokens.candidateHighlightText, highlightBg, MIN_TEXT_CONTRAST)
            } else 0L,
            keyCapSecondaryText = if (tokens.keyCapSecondaryText != 0L) {
                // keyCapSecondaryBg has no fallback; a 0 there is measured as black, since alpha
                // is ignored.
                readableOn(tokens.keyCapSecondaryText, tokens.keyCapSecondaryBg, MIN_SECONDARY_CONTRAST)
            } else 0L,
        )
    }

    /**
     * 审计主题：各文字/背景配对的对比度（低于 [MIN_SECONDARY_CONTRAST] 为 ERROR，正文低于
     * [MIN_TEXT_CONTRAST] 为 WARNING），以及无法通过安全校验而会被清空的自定义 SVG path（WARNING）。
     */
    fun auditSpec(spec: KeyboardThemeSpec): List<ThemeAuditIssue> {
        val issues = ArrayList<ThemeAuditIssue>()
        fun auditTokens(prefix: String, t: ThemeColorTokens) {
            fun pair(field: String, text: Long, bg: Long, minRatio: Double) {
                val ratio = contrastRatio(text, bg)
                when {
                    // Anything under 3.0 is an ERROR whatever minRatio is, so pairs whose minimum
                    // is 3.0 can only yield ERROR; e.g. 3.8 on keyTextPrimary is a WARNING, on
                    // keyTextMuted nothing.
                    ratio < MIN_SECONDARY_CONTRAST -> issues += ThemeAuditIssue(
                        "$prefix.$field", ThemeAuditIssue.Severity.ERROR,
                        "对比度过低 (${String.format(Locale.ROOT, "%.2f", ratio)}:1)", ratio,
                    )
                    ratio < minRatio -> issues += ThemeAuditIssue(
                        "$prefix.$field", ThemeAuditIssue.Severity.WARNING,
                        "对比度偏低 (${String.format(Locale.ROOT, "%.2f", ratio)}:1)", ratio,
                    )
                }
            }
            pair("keyTextPrimary", t.keyTextPrimary, t.keyCapBg, MIN_TEXT_CONTRAST)
            pair("keyTextMuted", t.keyTextMuted, t.keyCapBg, MIN_SECONDARY_CONTRAST)
            pair("accentKeyText", t.accentKeyText, t.accentKeyBg, MIN_SECONDARY_CONTRAST)
            if (t.candidateText != 0L) {
                // Same chip-or-canvas fallback as ensureReadableTokens.
                pair("candidateText", t.candidateText, if (t.candidateChipBg != 0L) t.candidateChipBg else t.keyboardCanvas, MIN_TEXT_CONTRAST)
            }
        }
        auditTokens("colors", spec.colors)
        // The dark palette is audited only when present, with its fields prefixed "darkColors.".
        spec.darkColors?.let { auditTokens("darkColors", it) }
        // Blank paths are not checked; a non-blank invalid path is only a WARNING.
        if (spec.customStickerPath.isNotBlank() &&
            !SafeSvgPathValidator.isValidPathData(spec.customStickerPath, SafeSvgPathValidator.MAX_STICKER_PATH_LEN, 36)
        ) {
            issues += ThemeAuditIssue("customStickerPath", ThemeAuditIssue.Severity.WARNING, "角贴纸 SVG path 不合法，将被忽略")
        }
        if (spec.customBackdropPath.isNotBlank() &&
            !SafeSvgPathValidator.isValidPathData(spec.customBackdropPath, SafeSvgPathValidator.MAX_BACKDROP_PATH_LEN, 72)
        ) {
            issues += ThemeAuditIssue("customBackdropPath", ThemeAuditIssue.Severity.WARNING, "背景 SVG path 不合法，将被忽略")
        }
        return issues
    }
}
