/*
 * Collects a cell's interaction flow and reacts only to presses. Each press first calls onPressAt,
 * then plays function-key haptics with the standard sound. isClearCodeMode, fixed at construction,
 * decides the touch-down marking.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.FlowCollector

/** 押下時に onPressAt を呼び、タッチフィードバックを鳴らす。 */
internal class SharedShiftOrClearCellCollector<T>(
    private val onPressAt: () -> Unit,
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View,
    private val isClearCodeMode: Boolean,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Release, cancel and other interactions are ignored, so feedback fires once per touch.
        if (interaction is PressInteraction.Press) {
            onPressAt()
            // Runs after onPressAt, so the press callback always comes before the sound and
            // haptics.
            keyFeedback.onTouchFeedback(
                tier = HapticTier.FUNCTION_KEY,
                view = hostView,
                soundType = KeySoundType.STANDARD,
                markAsTouchDown = isClearCodeMode,
            )
        }
    }
}
