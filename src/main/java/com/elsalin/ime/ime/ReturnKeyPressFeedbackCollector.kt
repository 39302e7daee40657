/*
 * Collects a key's Compose interaction flow and, on each press-down, asks the shared feedback
 * trigger for function-key haptics with the return-key sound, passing the host view along.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.FlowCollector

/** Plays function-key haptic feedback with the return-key sound on press-down. */
internal class ReturnKeyPressFeedbackCollector(
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View?,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Release and cancel interactions are ignored, so feedback happens once per press.
        if (value is PressInteraction.Press) {
            keyFeedback.onTouchFeedback(HapticTier.FUNCTION_KEY, hostView, KeySoundType.RETURN, true)
        }
    }
}
