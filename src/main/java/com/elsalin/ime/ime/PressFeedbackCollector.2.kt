package com.elsalin.ime.ime

import android.view.View

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction

import kotlinx.coroutines.flow.FlowCollector

private class PressFeedbackCollector(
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
