/*
 * Holds one keyboard theme's settings: identity text, light and optional dark colour tokens,
 * keycap geometry, candidate box, backdrop and wallpaper, particles, mascot, space bar text,
 * per-key accents, sound and haptics, and per-app rules. resolveTokens picks which colour set to
 * draw with for a requested mode. clampedCopy returns a new instance with text run through the
 * companion sanitizers, sizes and alphas bounded, SVG paths validated and colours passed to the
 * contrast auditor. The class is immutable, so callers swap in the sanitized copy rather than
 * editing the original.
 */
package com.elsalin.core.theme

/**
 * Constructor values are not checked. The numeric defaults match the fallbacks clampedCopy uses
 * for non-finite input (for example cornerRadiusDp 6.5, hapticScale 1.0), so a default survives
 * sanitizing unchanged.
 */
data class KeyboardThemeSpec(
    val id: String,
    val name: String,
    val nameEn: String = name,
    val author: String = "TypeFree Official",
    val version: String = "1.0.0",
    val description: String = "",
    val tags: List<String> = emptyList(),
    val isFreeTier: Boolean = false,

    val colors: ThemeColorTokens,
    /** 可选：亮/暗双 Token，解析时与当前 isDark 对齐 */
    val darkColors: ThemeColorTokens? = null,

    val shapeKind: KeycapShapeKind = KeycapShapeKind.ROUNDED,
    val cornerRadiusDp: Float = 6.5f,
    val funcCornerRadiusDp: Float = 7.5f,
    val bottomRimDp: Float = 1.25f,
    val borderWidthDp: Float = 0.65f,
    val pressDepthDp: Float = 1.0f,
    val cornerSticker: KeycapCornerSticker = KeycapCornerSticker.NONE,
    /** 自定义角贴纸 SVG path */
    val customStickerPath: String = "",
    val customStickerFill: Boolean = false,
    val fontKind: ThemeFontKind = ThemeFontKind.DEFAULT,

    val badgeAlpha: Float = 0.85f,

    val candidateStyle: CandidateBoxStyle = CandidateBoxStyle.CHIP_ALL,
    val candidateCornerDp: Float = 8f,
    val candidateBorderWidthDp: Float = 1f,

    /** 按键面基透明度 */
    val keyCapAlpha: Float = 1f,
    /** 键盘区预设背景纹理 */
    val backdropPattern: BackdropPatternKind = BackdropPatternKind.NONE,
    val backdropPatternColor: Long = 0L,
    val backdropPatternAlpha: Float = 0.22f,
    /** 自定义背景 SVG path；模式为 tile 或 cover */
    val customBackdropPath: String = "",
    val customBackdropMode: String = "tile",
    val customBackdropFill: Boolean = false,
    /** 本地壁纸文件名 */
    val wallpaperLocalPath: String = "",
    val wallpaperDimAlpha: Float = 0.35f,

    val particleEffect: ParticleEffectKind = ParticleEffectKind.NONE,
    val particleColor: Long = 0L,
    val maxParticles: Int = 36,

    val overhangMascot: OverhangMascotKind = OverhangMascotKind.NONE,

    val hideSpaceBarText: Boolean = false,
    val spaceBarLabel: String = "",
    /** 空格键动态贴士（<=14 字） */
    val spaceBarTicker: String = "",
    /** 空格条主标签字号（sp）；0=使用键盘默认 */
    val spaceBarFontSizeSp: Float = 0f,
    val spaceBarMaxLines: Int = 1,

    /** 按键 accent 覆写：key token → ARGB */
    val keyAccents: Map<String, KeyAccentOverride> = emptyMap(),

    val soundPackId: CustomSoundPackId = CustomSoundPackId.SYSTEM,
    /** 震动强度缩放，限 0.4–1.6 */
    val hapticScale: Float = 1.0f,

    /** 应用包名 → 规则 */
    val appPackageRules: Map<String, String> = emptyMap(),
) {

    fun resolveTokens(preferDark: Boolean): ThemeColorTokens {
        val dc = darkColors
        return when {
            // darkColors is picked only when colors.isDark disagrees with the requested mode. If
            // colors already matches, it wins even when darkColors is set.
            dc != null && preferDark && !colors.isDark -> dc
            // This branch lets darkColors act as the light variant when colors is itself a dark
            // set. With colors.isDark true and preferDark false, darkColors is returned.
            dc != null && !preferDark && colors.isDark -> dc
            else -> colors
        }
    }

    // Every non-finite float falls back to its default, and finite values are clamped. For
    // example, cornerRadiusDp 30 becomes 22 and NaN becomes 6.5. Enums, fill flags and the pattern
    // and particle colours are not listed in copy, so they pass through as given. Only the first
    // 24 appPackageRules entries are used, with keys and values sanitized. Entries with an empty
    // key or value are dropped, and a later entry wins when two keys collide.
    fun clampedCopy(): KeyboardThemeSpec {
        // Disallowed characters are replaced with underscores, not removed, so "my theme!" becomes
        // "my_theme_". Only an id that ends up blank gets the fallback.
        val safeId = id.trim()
            .replace(Regex("[^a-zA-Z0-9._-]"), "_")
            .take(64)
            .ifBlank { "custom_theme" }
        val safeName = sanitizePlainText(name, maxLen = 40).ifBlank { "自定义主题" }
        // This runs after safeName because a blank English name falls back to the sanitized name.
        val safeNameEn = sanitizePlainText(nameEn, maxLen = 48).ifBlank { safeName }
        val safeAuthor = sanitizePlainText(author, maxLen = 40).ifBlank { "Community" }
        // The description has no fallback and may end up empty.
        val safeDescription = sanitizePlainText(description, maxLen = 140)
        val safeVersion = sanitizePlainText(version, maxLen = 20).ifBlank { "1.0.0" }
        // Directory parts for either separator are dropped first, then disallowed characters are
        // removed. For example, "C:\pics\my wall.png" becomes "mywall.png".
        val safeWallpaperLocal = wallpaperLocalPath.substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(Regex("[^a-zA-Z0-9._-]"), "")
            .take(64)
        // Empty tags are filtered before the limit of 8 is applied, so they don't use up slots.
        val safeTags = tags.mapNotNull { tag ->
            sanitizePlainText(tag, maxLen = 20).takeIf { it.isNotEmpty() }
        }.take(8)
        val safeColors = ThemeContrastAuditor.ensureReadableTokens(colors)
        // darkColors stays null when absent. Otherwise it goes through the same auditor as colors.
        val safeDark = darkColors?.let { ThemeContrastAuditor.ensureReadableTokens(it) }
        return copy(
            id = safeId,
            name = safeName,
            nameEn = safeNameEn,
            author = safeAuthor,
            version = safeVersion,
            description = safeDescription,
            tags = safeTags,
            colors = safeColors,
            darkColors = safeDark,
            cornerRadiusDp = cornerRadiusDp.takeIf { it.isFinite() }?.coerceIn(0f, 22f) ?: 6.5f,
            funcCornerRadiusDp = funcCornerRadiusDp.takeIf { it.isFinite() }?.coerceIn(0f, 22f) ?: 7.5f,
            bottomRimDp = bottomRimDp.takeIf { it.isFinite() }?.coerceIn(0f, 4f) ?: 1.25f,
            borderWidthDp = borderWidthDp.takeIf { it.isFinite() }?.coerceIn(0f, 2.5f) ?: 0.65f,
            pressDepthDp = pressDepthDp.takeIf { it.isFinite() }?.coerceIn(0f, 3f) ?: 1f,
            customStickerPath = SafeSvgPathValidator.sanitizeOrEmpty(customStickerPath, maxLen = 280, maxCommands = 36),
            badgeAlpha = badgeAlpha.takeIf { it.isFinite() }?.coerceIn(0.3f, 1f) ?: 0.85f,
            candidateCornerDp = candidateCornerDp.takeIf { it.isFinite() }?.coerceIn(0f, 20f) ?: 8f,
            candidateBorderWidthDp = candidateBorderWidthDp.takeIf { it.isFinite() }?.coerceIn(0f, 3f) ?: 1f,
            keyCapAlpha = keyCapAlpha.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f,
            backdropPatternAlpha = backdropPatternAlpha.takeIf { it.isFinite() }?.coerceIn(0.03f, 0.6f) ?: 0.22f,
            customBackdropPath = SafeSvgPathValidator.sanitizeOrEmpty(customBackdropPath, maxLen = 640, maxCommands = 72),
            customBackdropMode = if (customBackdropMode.equals("cover", ignoreCase = true)) "cover" else "tile",
            wallpaperLocalPath = safeWallpaperLocal,
            wallpaperDimAlpha = wallpaperDimAlpha.takeIf { it.isFinite() }?.coerceIn(0f, 0.85f) ?: 0.35f,
            maxParticles = maxParticles.coerceIn(0, 64),
            spaceBarLabel = sanitizeMultilinePlainText(spaceBarLabel, maxLen = 56, maxLines = 3),
            spaceBarTicker = sanitizePlainText(spaceBarTicker, maxLen = 14),
            spaceBarFontSizeSp = spaceBarFontSizeSp.takeIf { it.isFinite() && it > 0f }?.coerceIn(7.5f, 16f) ?: 0f,
            spaceBarMaxLines = spaceBarMaxLines.coerceIn(1, 3),
            keyAccents = keyAccents.entries
                .take(12)
                .mapNotNull { (rawKey, ov) ->
                    val key = rawKey.trim().lowercase()
                        .replace(Regex("[^a-z0-9_]"), "")
                        .take(16)
                    // Only the first 12 raw entries are considered, so rejected entries still use
                    // slots. Keys are lowercased and stripped, so "Enter-Key" becomes "enterkey",
                    // and a later entry wins on collision. A raw bg of 0 drops the entry.
                    // Otherwise alpha is forced opaque, so 0x80123456 becomes 0xFF123456, and an
                    // fg of 0 stays 0.
                    if (key.isEmpty() || ov.bg == 0L) null
                    else key to KeyAccentOverride(
                        bg = (ov.bg and 0xFFFFFFL) or 0xFF000000L,
                        fg = if (ov.fg != 0L) (ov.fg and 0xFFFFFFL) or 0xFF000000L else 0L,
                    )
                }
                .toMap(),
            hapticScale = hapticScale.takeIf { it.isFinite() }?.coerceIn(0.4f, 1.6f) ?: 1f,
            appPackageRules = appPackageRules.entries.take(24).associate { (pkg, mode) ->
                sanitizePlainText(pkg, maxLen = 80) to sanitizePlainText(mode, maxLen = 64)
            }.filterKeys { it.isNotEmpty() }.filterValues { it.isNotEmpty() },
        )
    }

    companion object {
        /**
         * Null or blank input gives "". Tag-like spans, "javascript:" in any case and all control
         * characters, newline and tab included, are removed. Trimming happens before the length
         * cut, so "<b>Hi</b>\n" gives "Hi".
         */
        fun sanitizePlainText(raw: String?, maxLen: Int): String =
            raw
                ?.takeIf { it.isNotBlank() }
                ?.replace(Regex("<[^>]*>"), "")
                ?.replace(Regex("(?i)javascript:"), "")
                ?.replace(Regex("[\\u0000-\\u001F\\u007F]"), "")
                ?.trim()
                ?.take(maxLen)
                ?: ""

        fun sanitizeMultilinePlainText(raw: String?, maxLen: Int, maxLines: Int = 3): String {
            if (raw.isNullOrBlank()) return ""
            val normalized = raw.replace("\r\n", "\n").replace('\r', '\n')
                .replace(Regex("<[^>]*>"), "")
                .replace(Regex("(?i)javascript:"), "")
                .replace(Regex("[\\u0000-\\u0009\\u000B-\\u001F\\u007F]"), "")
            // Only the blank lines at the start and end are dropped. Interior blank lines count
            // toward maxLines, and the newlines count toward maxLen. For example, "\n a \n\n b \n
            // c" gives "a\n\nb".
            return normalized.split('\n')
                .map { it.trim() }
                .dropWhile { it.isEmpty() }
                .dropLastWhile { it.isEmpty() }
                .take(maxLines)
                .joinToString("\n")
                .take(maxLen)
        }
    }
}
