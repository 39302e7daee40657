/*
 * Plays function-key haptic and standard sound feedback each time a collected interaction flow
 * emits a press; releases, cancels and all other interactions are ignored, and the feedback is not
 * marked as a touch-down.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.FlowCollector

internal class QwertyFunctionKeyPressCollector(
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Press) {
            keyFeedback.onTouchFeedback(
                HapticTier.FUNCTION_KEY,
                hostView,
                KeySoundType.STANDARD,
                markAsTouchDown = false,
            )
        }
    }
}
