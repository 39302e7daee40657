/*
 * Turns one press into either a hold or a tap. A coroutine launched on the down waits 220 ms, then
 * sets the shared holdTriggered flag and isHoldingMic, gives a long-press haptic and calls start.
 * Meanwhile the loop waits for the finger to lift, and the flag then picks stop for a hold, or a
 * tap haptic and the tap callback.
 */
package com.elsalin.ime.ime.chrome

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.holdVoiceCapsuleGesture(
    scope: CoroutineScope,
    view: View,
    isHoldingMic: MutableState<Boolean>,
    currentOnStart: State<() -> Unit>,
    currentOnStop: State<() -> Unit>,
    currentOnTap: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var holdTriggered = false
    val holdJob = scope.launch {
        delay(220)
        holdTriggered = true
        isHoldingMic.value = true
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        currentOnStart.value()
    }
    try {
        while (true) {
            val event = awaitPointerEvent()
            // Prefers the pointer that went down, else any change; an event with no changes ends
            // the wait.
            val trackedChange = event.changes.firstOrNull { it.id == down.id } ?: event.changes.firstOrNull() ?: break
            if (!trackedChange.pressed) {
                trackedChange.consume()
                break
            }
        }
    } catch (e: CancellationException) {
        // An interrupted gesture still reports stop if recording had started, before the
        // cancellation is rethrown.
        if (holdTriggered) {
            currentOnStop.value()
        }
        throw e
    } finally {
        // Runs on release and on cancellation, so a release before 220 ms cancels the pending hold
        // and isHoldingMic is always cleared.
        holdJob.cancel()
        isHoldingMic.value = false
    }
    if (holdTriggered) {
        currentOnStop.value()
    } else {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        currentOnTap.value()
    }
}
