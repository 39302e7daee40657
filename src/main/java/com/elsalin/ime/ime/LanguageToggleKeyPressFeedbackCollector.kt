package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.FlowCollector

/** Plays function-key haptic feedback with the standard key sound when the language toggle key is pressed. */
internal class LanguageToggleKeyPressFeedbackCollector(
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View?,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Press) {
            // Uses the standard sound like ordinary function keys but passes true as the last
            // argument, as the return key does.
            keyFeedback.onTouchFeedback(HapticTier.FUNCTION_KEY, hostView, KeySoundType.STANDARD, true)
        }
    }
}
