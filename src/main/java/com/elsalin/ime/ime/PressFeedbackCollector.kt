package com.elsalin.ime.ime

import android.view.View

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction

import com.elsalin.ime.ui.theme.ThemeVisualEffectBus
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps [PressInteraction.Press] on the key's [androidx.compose.foundation.interaction.MutableInteractionSource]
 * to [ThemeVisualEffectBus.onKeyPressAt] at the key center, then delivers [KeyFeedbackTrigger.onTouchFeedback] with
 * [HapticTier.FUNCTION_KEY] and [KeySoundType.RETURN].
 */
internal class PressFeedbackCollector(
    private val effectBus: ThemeVisualEffectBus,
    private val centerInRootX: Float,
    private val centerInRootY: Float,
    private val palette: TypeFreeKeyboardPalette,
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View,
) : FlowCollector<Interaction> {
    /**
     * Only touch-down matters; Release and Cancel interactions pass through silently, so each
     * touch gives exactly one effect.
     */
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Press) {
            // The center is fixed when the collector is built, so the effect appears where the key
            // was at that moment.
            effectBus.onKeyPressAt(
                centerInRootX,
                centerInRootY,
                palette.particleEffect,
                palette.maxParticles,
            )
            // Sound and haptics fire on press rather than release.
            keyFeedback.onTouchFeedback(HapticTier.FUNCTION_KEY, hostView, KeySoundType.RETURN, true)
        }
    }
}

/** Variant used by the custom grid cells: runs [onPressAt] then function-key feedback on touch-down. */
internal class KeyPressFeedbackCollector(
    private val onPressAt: () -> Unit,
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View,
) : FlowCollector<Interaction> {
    /**
     * Only the start of a press gives feedback; release and cancel interactions do nothing.
     */
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Press) {
            onPressAt()
            keyFeedback.onTouchFeedback(HapticTier.FUNCTION_KEY, hostView, KeySoundType.STANDARD, false)
        }
    }
}
