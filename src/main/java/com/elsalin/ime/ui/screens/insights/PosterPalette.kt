package com.elsalin.ime.ui.screens.insights

import androidx.compose.ui.graphics.Color

/** Colors used to draw the insights poster. */
internal data class PosterPalette(
    val bgTop: Color,
    val bgBottom: Color,
    val cardBg: Color,
    val chipBg: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    val accentSoft: Color,
    val keyBar: Color,
    val amberAccent: Color,
    val hairline: Color,
    val heatEmpty: Color,
    val heatPeak: Color,
    val swatchFill: Color,
    val swatchRing: Color,
)
