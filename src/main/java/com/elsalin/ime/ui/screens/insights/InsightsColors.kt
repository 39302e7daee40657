/*
 * Holds the colour choices of the insights screens as pure functions: one maps a voice intent to a
 * chart colour, and the other maps a share-poster skin to a full PosterPalette. Both are
 * exhaustive when expressions over enums with no else branch, so a new enum entry fails to compile
 * until it is given colours here.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.ui.graphics.Color
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.data.stats.SharePosterSkin
import com.elsalin.ime.ui.theme.PosterBrass
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/** Dot / bar colour of one intent in the scenes and intents card. */
internal fun scenesAndIntentsCardIntentColor(emerald: Color, helpWrite: Color, mode: VoiceIntentMode): Color = when (mode) {
    // Only DICTATE and the help-write pair use the caller's colours. TRANSLATE and JEV_COPILOT
    // always get fixed colours.
    VoiceIntentMode.DICTATE -> emerald
    // HELP_ME_WRITE and SPEAK_TO_EDIT share one colour, so the card cannot tell them apart by
    // colour.
    VoiceIntentMode.HELP_ME_WRITE, VoiceIntentMode.SPEAK_TO_EDIT -> helpWrite
    VoiceIntentMode.TRANSLATE -> Color(0xFF3B82F6)
    VoiceIntentMode.JEV_COPILOT -> TypeFreeAmber
}

/** The poster colours of each skin. */
internal fun paletteForSkin(skin: SharePosterSkin): PosterPalette = when (skin) {
    // In the dark skin, accent and heatPeak are both TypeFreeEmerald, and accentSoft is the same
    // colour at 22% alpha.
    SharePosterSkin.OBSIDIAN_DARK -> PosterPalette(
        bgTop = Color(0xFF17181C), bgBottom = Color(0xFF0B0C0F), cardBg = Color(0xFF1F2126), chipBg = Color(0xFF2A2D33),
        textPrimary = Color(0xFFF4F4F5), textSecondary = Color(0xFFA1A1AA), accent = TypeFreeEmerald,
        accentSoft = TypeFreeEmerald.copy(alpha = 0.22f), keyBar = Color(0xFF64748B), amberAccent = TypeFreeAmber,
        hairline = Color.White.copy(alpha = 0.10f), heatEmpty = Color(0xFF26282E), heatPeak = TypeFreeEmerald,
        swatchFill = Color(0xFF17181C), swatchRing = Color(0xFF3F3F46),
    )
    // Only the paper skin uses PosterBrass for amberAccent, and its hairline is black at 8% alpha
    // instead of white.
    SharePosterSkin.PAPER_LIGHT -> PosterPalette(
        bgTop = Color(0xFFFBF8F1), bgBottom = Color(0xFFF2EDE2), cardBg = Color.White, chipBg = Color(0xFFF1ECE0),
        textPrimary = Color(0xFF1C1917), textSecondary = Color(0xFF78716C), accent = Color(0xFF047857),
        accentSoft = Color(0xFF047857).copy(alpha = 0.14f), keyBar = Color(0xFF94A3B8), amberAccent = PosterBrass,
        hairline = Color.Black.copy(alpha = 0.08f), heatEmpty = Color(0xFFEDE7DA), heatPeak = Color(0xFF047857),
        swatchFill = Color(0xFFFBF8F1), swatchRing = Color(0xFFD6D3D1),
    )
    // In each of the three skins, swatchFill equals bgTop, so a skin's swatch shows that skin's
    // top background colour.
    SharePosterSkin.EMERALD_NIGHT -> PosterPalette(
        bgTop = Color(0xFF062A22), bgBottom = Color(0xFF03140F), cardBg = Color(0xFF0B3A2F), chipBg = Color(0xFF0F4A3C),
        textPrimary = Color(0xFFECFDF5), textSecondary = Color(0xFF9CCFBC), accent = Color(0xFF34D399),
        accentSoft = Color(0xFF34D399).copy(alpha = 0.20f), keyBar = Color(0xFF5EA98F), amberAccent = TypeFreeAmber,
        hairline = Color.White.copy(alpha = 0.10f), heatEmpty = Color(0xFF0D3B30), heatPeak = Color(0xFF34D399),
        swatchFill = Color(0xFF062A22), swatchRing = Color(0xFF1F6B55),
    )
}
