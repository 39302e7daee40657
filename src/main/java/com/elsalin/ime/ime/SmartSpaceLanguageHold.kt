/*
 * Waits 420 ms, then switches language only if the caller has not marked the touch cancelled,
 * sliding or already fired. The flags are Ref.BooleanRef objects shared with the caller.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** 長押し (420ms) で言語を切り替える。 */
internal suspend fun smartSpaceLanguageHold(
    cancelled: Ref.BooleanRef,
    sliding: Ref.BooleanRef,
    holdFired: Ref.BooleanRef,
    keyFeedback: KeyFeedbackTrigger,
    view: View,
    curLang: State<() -> Unit>,
) {
    // If the coroutine is cancelled during this wait, nothing below runs.
    delay(420)
    // Checked after the delay, so a release or slide during the wait suppresses the switch.
    if (!cancelled.element && !sliding.element && !holdFired.element) {
        holdFired.element = true
        keyFeedback.onTouchFeedback(
            tier = HapticTier.GESTURE_CONFIRM,
            view = view,
            soundType = KeySoundType.NONE,
            markAsTouchDown = false,
        )
        // The value is read now, so the callback current at 420 ms is used.
        curLang.value.invoke()
    }
}
