/*
 * Gives function-key feedback with the standard key sound each time the shift key's interaction
 * flow reports a press.
 */
package com.elsalin.ime.ime

import android.view.View

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

private class ShiftKeyCollector(
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View,
    private val currentClearCode: State<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Releases and cancels produce nothing. currentClearCode is read at each press, so later
        // changes to the State apply without a new collector.
        if (value is PressInteraction.Press) {
            keyFeedback.onTouchFeedback(
                HapticTier.FUNCTION_KEY,
                hostView,
                KeySoundType.STANDARD,
                currentClearCode.value,
            )
        }
    }
}
