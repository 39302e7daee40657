/*
 * Plays function-key touch feedback with the standard sound whenever a Compose interaction flow
 * reports a press; releases, cancels and other interactions pass through with no effect.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class T9ActionKeyFeedbackCollector(
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View,
    private val latestConsumeUpAck: State<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Press) {
            // markAsTouchDown is read from the State at each press, so it follows the newest value
            // rather than the one captured at construction.
            keyFeedback.onTouchFeedback(
                tier = HapticTier.FUNCTION_KEY,
                view = hostView,
                soundType = KeySoundType.STANDARD,
                markAsTouchDown = latestConsumeUpAck.value,
            )
        }
    }
}
