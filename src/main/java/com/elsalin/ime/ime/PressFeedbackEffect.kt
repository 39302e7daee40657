package com.elsalin.ime.ime

import android.view.View

import androidx.compose.foundation.interaction.MutableInteractionSource

import com.elsalin.ime.ui.theme.ThemeVisualEffectBus
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

/**
 * Collects the key's interactions and, on each press, fires the theme visual effect
 * together with the return-key sound and function-key haptics.
 */
suspend fun pressFeedbackEffect(
    interaction: MutableInteractionSource,
    effectBus: ThemeVisualEffectBus,
    centerInRootX: Float,
    centerInRootY: Float,
    palette: TypeFreeKeyboardPalette,
    keyFeedback: KeyFeedbackTrigger,
    hostView: View,
) = interaction.interactions.collect(
    PressFeedbackCollector(
        effectBus = effectBus,
        centerInRootX = centerInRootX,
        centerInRootY = centerInRootY,
        palette = palette,
        keyFeedback = keyFeedback,
        hostView = hostView,
    ),
)
