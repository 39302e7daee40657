/*
 * After a 420 ms delay, plays gesture-confirm haptics and calls the current language-toggle
 * callback, unless the touch was cancelled, slid, swiped up or already fired a hold action.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** 420ms hold → toggle language. */
private suspend fun longPressLanguageJob(
    cancelled: Ref.BooleanRef,
    slidingActive: Ref.BooleanRef,
    swipedUp: Ref.BooleanRef,
    holdTriggered: Ref.BooleanRef,
    keyFeedback: KeyFeedbackTrigger,
    view: View,
    currentOnLongPressToggleLanguage: State<(() -> Unit)?>
) {
    delay(420L)
    if (cancelled.element || slidingActive.element || swipedUp.element || holdTriggered.element) return
    // Set before the callback so that any other hold job sharing this flag returns without acting.
    holdTriggered.element = true
    keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, view, KeySoundType.NONE, false)
    currentOnLongPressToggleLanguage.value?.invoke()
}
