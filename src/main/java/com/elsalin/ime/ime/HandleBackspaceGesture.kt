/*
 * Handles one backspace gesture: on press it gives delete feedback and starts a delayed
 * auto-repeat job, then follows the same pointer until release. An upward drag past the threshold
 * before repeating begins cancels the repeat and runs the swipe-up action instead, and a tap with
 * neither deletes once on release. Two shared flags coordinate this loop with the repeat job.
 */
package com.elsalin.ime.ime

import android.view.View

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.handleBackspaceGesture(
    keyFeedback: KeyFeedbackTrigger,
    hostView: View,
    outerScope: CoroutineScope,
    swipeUpThresholdPx: Float,
    isHolding: MutableState<Boolean>,
    currentOnBackspace: State<() -> Unit>,
    currentOnSwipeUpAction: State<() -> Unit>,
) {
    // requireUnconsumed = false accepts a down even if another handler already consumed it;
    // consuming it here marks it handled for other pointer handlers.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    val downY = down.position.y

    isHolding.value = true
    keyFeedback.onTouchFeedback(
        HapticTier.FUNCTION_KEY,
        hostView,
        KeySoundType.DELETE,
        true,
    )

    // Shared with the repeat coroutine: swipedUp stops that coroutine, and repeatStarted tells
    // this loop that deleting is already under way.
    val swipedUp = Ref.BooleanRef()
    val repeatStarted = Ref.BooleanRef()

    val repeatJob = outerScope.launch {
        repeatBackspaceWhileHeld(
            swipedUp,
            repeatStarted,
            keyFeedback,
            hostView,
            currentOnBackspace,
        )
    }

    try {
        while (true) {
            val event = awaitPointerEvent()
            // If the tracked pointer is missing from the event, return skips the tap delete, but
            // the finally block still clears the hold state.
            val change = event.changes.firstOrNull { it.id == down.id } ?: return
            val dy = change.position.y - downY
            // dy is negative when moving upward; with a 40 px threshold, moving from y=100 to y=60
            // gives -40 and triggers the swipe. repeatStarted blocks a swipe once repeating has
            // begun.
            if (!repeatStarted.element && !swipedUp.element && dy <= -swipeUpThresholdPx) {
                swipedUp.element = true
                repeatJob.cancel()
                change.consume()
                keyFeedback.onTouchFeedback(
                    HapticTier.GESTURE_CONFIRM,
                    hostView,
                    KeySoundType.NONE,
                    false,
                )
                currentOnSwipeUpAction.value()
            }
            if (!change.pressed) {
                change.consume()
                break
            }
        }
    } finally {
        // Runs on release, early return or cancellation, so neither the hold state nor the repeat
        // job outlasts the gesture.
        isHolding.value = false
        repeatJob.cancel()
    }

    // A plain tap (no repeat, no swipe) deletes once on release.
    if (!swipedUp.element && !repeatStarted.element) {
        currentOnBackspace.value()
    }
}
