/*
 * Handles pointer input for a backspace key. A tap deletes once on release, and holding past 320
 * ms repeats the delete every 48 ms. An upward swipe past the threshold, made before repeating
 * starts, runs the swipe action instead. invoke waits for the first down, starts the repeat job in
 * the outer scope, then follows that pointer until it lifts or disappears. The loop and the job
 * share the swiped and holdFired flags, and isHolding is true only for the length of the press.
 */
package com.elsalin.ime.ime

import android.view.View

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The backspace and swipe actions are read through State each time they fire, so a callback
 * replaced during the gesture still takes effect.
 */
internal class SharedRepeatingBackspaceGesture(
    private val onPressAt: () -> Unit,
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View,
    private val outer: CoroutineScope,
    private val swipeUpThresholdPx: Float,
    private val isHolding: MutableState<Boolean>,
    private val currentBs: State<() -> Unit>,
    private val currentSwipe: State<() -> Unit>,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        // Accepts a down even if another handler already consumed it. Consuming it here stops
        // later handlers from reacting.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        val startY = down.position.y
        isHolding.value = true
        onPressAt()
        keyFeedback.onTouchFeedback(
            tier = HapticTier.FUNCTION_KEY,
            view = hostView,
            soundType = KeySoundType.DELETE,
            markAsTouchDown = true,
        )
        var holdFired = false
        var swiped = false
        // After an initial hold delay, backspace repeats until release or swipe.
        val holdJob = outer.launch {
            delay(320L)
            if (swiped) {
                return@launch
            }
            holdFired = true
            // For example, a 500 ms hold deletes at 320, 368, 416 and 464 ms, which is four
            // repeats.
            while (isActive && !swiped) {
                keyFeedback.onTouchFeedback(
                    tier = HapticTier.CURSOR_TICK,
                    view = hostView,
                    soundType = KeySoundType.DELETE,
                    markAsTouchDown = true,
                )
                currentBs.value.invoke()
                delay(48L)
            }
        }
        try {
            while (true) {
                val event = awaitPointerEvent()
                // If the tracked pointer is missing from an event, the gesture ends as if it were
                // released.
                val change = event.changes.find { it.id == down.id } ?: break
                val deltaY = change.position.y - startY
                // Swiping up before repeat starts runs the swipe action instead.
                if (!holdFired && !swiped && deltaY <= -swipeUpThresholdPx) {
                    swiped = true
                    holdJob.cancel()
                    change.consume()
                    keyFeedback.onTouchFeedback(
                        tier = HapticTier.GESTURE_CONFIRM,
                        view = hostView,
                        soundType = KeySoundType.NONE,
                        markAsTouchDown = false,
                    )
                    currentSwipe.value.invoke()
                }
                // After a swipe the loop keeps going until the finger lifts.
                if (!change.pressed) {
                    change.consume()
                    break
                }
            }
        } finally {
            // The finally block also runs when the pointer scope is cancelled, so isHolding is
            // reset and the repeat job stops.
            isHolding.value = false
            holdJob.cancel()
        }
        // A single delete happens only for a plain tap: no swipe and no repeat started. A press
        // released just before 320 ms still counts as a tap.
        if (!swiped && !holdFired) {
            currentBs.value.invoke()
        }
    }
}
