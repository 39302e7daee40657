package com.elsalin.core.theme

/**
 * Color palette of a keyboard theme.
 */
public data class ThemeColorTokens(
    val isDark: Boolean,
    val keyboardCanvas: Long,
    val keyboardCanvasBottom: Long = keyboardCanvas,
    val keyCapBg: Long,
    val keyCapSecondaryBg: Long,
    val keyCapPressedBg: Long = keyCapSecondaryBg,
    val accentKeyBg: Long,
    val accentKeyText: Long,
    val spaceBarBg: Long = 0L,
    val spaceBarText: Long = 0L,
    val keyBorder: Long,
    val keyTopHighlight: Long = 0L,
    val keyShadow: Long,
    val keyPopupBg: Long,
    val keyTextPrimary: Long,
    val keyTextMuted: Long,
    val capsuleTrackBg: Long,
    val capsuleSelectedBg: Long,
    val pulseHaloColor: Long,
    val cardElevatedBg: Long,
    val candidateChipBg: Long = 0L,
    val candidateChipBorder: Long = 0L,
    val candidateHighlightBg: Long = 0L,
    val candidateHighlightBorder: Long = 0L,
    val candidateText: Long = 0L,
    val candidateHighlightText: Long = 0L,
    val keyCapSecondaryText: Long = 0L,
)
