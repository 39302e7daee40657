/*
 * Collects a key's interaction flow and plays haptic and key sound feedback when a press starts.
 * Every other interaction, including releases and cancels, is ignored.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * 按键按下时触发触感与按键音反馈。
 */
internal class NineGridTactileKeyCollector(
    private val keyFeedback: KeyFeedbackTrigger,
    private val hapticTier: HapticTier,
    private val hostView: View,
    private val soundType: KeySoundType,
    private val latestConsumeAck: State<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Press) {
            keyFeedback.onTouchFeedback(
                tier = hapticTier,
                view = hostView,
                soundType = soundType,
                markAsTouchDown = latestConsumeAck.value,
            )
        }
    }
}
