package com.elsalin.ime.ime

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Its default trigger ignores all four arguments, so a lookup with no provider does nothing.
 */
val LocalKeyFeedbackTrigger: ProvidableCompositionLocal<KeyFeedbackTrigger> =
    staticCompositionLocalOf { KeyFeedbackTrigger { _, _, _, _ -> } }
