/*
 * Waits 240 ms, then starts voice input if the hold is still valid. It marks the shared flags and
 * the isVoiceHold state, gives a strong mic haptic, and calls the current start callback.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** スペース長押し (240ms) で音声入力を開始する。 */
internal suspend fun smartSpaceVoiceHold(
    cancelled: Ref.BooleanRef,
    sliding: Ref.BooleanRef,
    holdFired: Ref.BooleanRef,
    voiceStarted: Ref.BooleanRef,
    keyFeedback: KeyFeedbackTrigger,
    view: View,
    isVoiceHold: MutableState<Boolean>,
    curStartV: State<() -> Unit>,
) {
    delay(240)
    // A cancel, slide or earlier firing during the wait blocks this.
    if (!cancelled.element && !sliding.element && !holdFired.element) {
        holdFired.element = true
        voiceStarted.element = true
        // Set before the callback, so observers see the hold state before voice input starts.
        isVoiceHold.value = true
        keyFeedback.onTouchFeedback(
            tier = HapticTier.MIC_STRONG,
            view = view,
            soundType = KeySoundType.NONE,
            markAsTouchDown = false,
        )
        curStartV.value.invoke()
    }
}
