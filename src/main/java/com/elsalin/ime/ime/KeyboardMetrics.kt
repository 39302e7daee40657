package com.elsalin.ime.ime

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Uses level 0 metrics when nothing is provided; a new value recomposes the whole provided
 * subtree.
 */
val LocalKeyboardMetrics: ProvidableCompositionLocal<KeyboardMetrics> =
    staticCompositionLocalOf { KeyboardMetrics.fromLevel(0) }
