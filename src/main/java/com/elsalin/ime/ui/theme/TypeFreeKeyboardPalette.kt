package com.elsalin.ime.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import com.elsalin.core.theme.BackdropPatternKind
import com.elsalin.core.theme.CandidateBoxStyle
import com.elsalin.core.theme.CustomSoundPackId
import com.elsalin.core.theme.KeycapCornerSticker
import com.elsalin.core.theme.KeycapShapeKind
import com.elsalin.core.theme.OverhangMascotKind
import com.elsalin.core.theme.ParticleEffectKind
import java.util.Locale

/**
 * Defaults that refer to earlier parameters, such as keyboardCanvasBottom = keyboardCanvas, are
 * fixed at construction, so a copy() that changes only keyboardCanvas keeps the old bottom color.
 * A default may only refer to parameters declared above it, so reordering them can break
 * compilation.
 */
data class TypeFreeKeyboardPalette(
    val isDark: Boolean,
    /** Background behind keys — gradient start. */
    val keyboardCanvas: Color,
    val keyCapBg: Color,
    /** Secondary key fill. */
    val keyCapSecondaryBg: Color,
    val keyBorder: Color,
    val keyShadow: Color,
    /** Long-press preview popup fill. */
    val keyPopupBg: Color,
    val keyTextPrimary: Color,
    val keyTextMuted: Color,
    /** Candidate bar track behind selected capsule. */
    val capsuleTrackBg: Color,
    /** Selected candidate chip fill. */
    val capsuleSelectedBg: Color,
    /** Mic / primary accent brush. */
    val primaryMicBrush: Brush,
    /** Solid accent color. */
    val primaryMicSolid: Color,
    /** Content color on top of [primaryMicBrush]. */
    val onPrimaryMic: Color,
    /** Pulsing halo around mic when listening. */
    val pulseHaloColor: Color,
    /** Settings cards, sheets elevated surface. */
    val cardElevatedBg: Color,
    /** Background behind keys — gradient end. Default = same as [keyboardCanvas] (solid). */
    val keyboardCanvasBottom: Color = keyboardCanvas,
    /** Pressed key fill; defaults to [keyCapSecondaryBg]. */
    val keyCapPressedBg: Color = keyCapSecondaryBg,
    /** Secondary key labels (e.g. alt characters). */
    val keyCapSecondaryText: Color = keyTextPrimary,
    /** Muted key labels. */
    val keyCapSecondaryMuted: Color = keyTextMuted,
    /** Space bar fill. */
    val spaceBarBg: Color = Color.Unspecified,
    /** Space bar label color. */
    val spaceBarText: Color = Color.Unspecified,
    /** Top highlight stripe on keys. */
    val keyTopHighlight: Color = Color.Unspecified,
    val shapeKind: KeycapShapeKind = KeycapShapeKind.ROUNDED,
    val cornerRadiusDp: Float = 6.5f,
    val funcCornerRadiusDp: Float = 7.5f,
    val bottomRimDp: Float = 1.25f,
    val borderWidthDp: Float = 0.65f,
    val pressDepthDp: Float = 1f,
    val cornerSticker: KeycapCornerSticker = KeycapCornerSticker.NONE,
    val customStickerPath: String = "",
    val customStickerFill: Boolean = false,
    /** Keyboard-specific typeface; [FontFamily.Default] keeps system font. */
    val fontFamily: FontFamily = FontFamily.Default,
    /** Badge alpha. */
    val badgeAlpha: Float = 0.85f,
    // --- Candidate bar style ---
    val candidateStyle: CandidateBoxStyle = CandidateBoxStyle.CHIP_ALL,
    val candidateCornerDp: Float = 8f,
    val candidateBorderWidthDp: Float = 1f,
    val candidateChipBg: Color = keyCapBg,
    val candidateChipBorder: Color = keyBorder,
    val candidateHighlightBg: Color = capsuleSelectedBg,
    val candidateHighlightBorder: Color = keyTextPrimary.copy(alpha = 0.28f),
    val candidateText: Color = keyTextPrimary,
    val candidateHighlightText: Color = keyTextPrimary,
    /** Main key face alpha; 1 = opaque. */
    val keyCapAlpha: Float = 1f,
    val backdropPattern: BackdropPatternKind = BackdropPatternKind.NONE,
    val backdropPatternColor: Color = Color.Unspecified,
    val backdropPatternAlpha: Float = 0.22f,
    /** Path to a user-imported background image. */
    val customBackdropPath: String = "",
    val customBackdropMode: String = "tile",
    val customBackdropFill: Boolean = false,
    val wallpaperLocalPath: String = "",
    val wallpaperDimAlpha: Float = 0.35f,
    val particleEffect: ParticleEffectKind = ParticleEffectKind.NONE,
    val particleColor: Color = Color.Unspecified,
    val maxParticles: Int = 32,
    val overhangMascot: OverhangMascotKind = OverhangMascotKind.NONE,
    /** Hide space bar text / ticker entirely. */
    val hideSpaceBarText: Boolean = false,
    /**
     * 自定义空格主行文案。
     */
    val spaceBarLabel: String = "",
    /**
     * 空格条滚动副标语。
     */
    val spaceBarTicker: String = "",
    /** 空格主文案字号 sp。 */
    val spaceBarFontSizeSp: Float = 0f,
    /** 空格文案最大行数。 */
    val spaceBarMaxLines: Int = 1,
    /** 逐键主题调色 — key.id(lowercase)或 "rowN".  */
    val keyAccents: Map<String, Pair<Color, Color>> = emptyMap(),
    /** 按键声音包。 */
    val soundPackId: CustomSoundPackId = CustomSoundPackId.SYSTEM,
    /** 震动强度缩放, 1 = 预设基准。  */
    val hapticScale: Float = 1f,
) {
    /** Resolved accent for a key id (lowercase) or the `rowN` entry. */
    fun resolveKeyAccent(keyId: String?, rowIdx: Int = -1): Pair<Color, Color>? {
        // Returning early skips the lowercase copy for themes that have no accents.
        if (keyAccents.isEmpty()) return null
        // A null or blank id skips the key lookup and falls through to the row entry.
        if (!keyId.isNullOrBlank()) {
            // Locale.ROOT keeps the lookup the same on every device locale, since Turkish
            // lowercasing would map "I" to a dotless i. Map keys are not lowercased here, so
            // entries must already be stored lowercase. For example, keyId "Q" looks up "q".
            keyAccents[keyId.lowercase(Locale.ROOT)]?.let { return it }
        }
        if (rowIdx >= 0) {
            // Only reached when the key id has no entry, so a per-key accent always wins over its
            // row. With rowIdx 2 the lookup is "row2". The default of -1 skips the row lookup
            // entirely.
            keyAccents["row$rowIdx"]?.let { return it }
        }
        // Null means neither lookup matched, so the caller keeps the palette's normal key colors.
        return null
    }
}
