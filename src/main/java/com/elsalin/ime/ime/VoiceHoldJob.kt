/*
 * After 240 ms, unless the touch was cancelled, slid, swiped up or already fired a hold, marks the
 * hold, shows the voice-holding state, plays strong mic haptics and calls the current start-voice
 * callback.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** 240ms hold → start voice input. */
private suspend fun voiceHoldJob(
    cancelled: Ref.BooleanRef,
    slidingActive: Ref.BooleanRef,
    swipedUp: Ref.BooleanRef,
    holdTriggered: Ref.BooleanRef,
    voiceHoldStarted: Ref.BooleanRef,
    keyFeedback: KeyFeedbackTrigger,
    view: View,
    isVoiceHolding: MutableState<Boolean>,
    currentOnHoldStartVoice: State<(() -> Unit)?>
) {
    delay(240L)
    if (cancelled.element || slidingActive.element || swipedUp.element || holdTriggered.element) return
    holdTriggered.element = true
    // Only this job sets this flag, which tells a voice hold apart from the language-toggle hold.
    voiceHoldStarted.element = true
    isVoiceHolding.value = true
    keyFeedback.onTouchFeedback(HapticTier.MIC_STRONG, view, KeySoundType.NONE, false)
    currentOnHoldStartVoice.value?.invoke()
}
