/*
 * Runs one backspace gesture from press to release, with a delayed repeat coroutine running beside
 * the pointer loop. The loop follows only the first pointer, and an upward swipe before any repeat
 * sets a flag and cancels the repeat. After release, the flags choose whether undo or a single
 * delete runs.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Tap deletes; hold repeats; swipe up triggers undo (single gesture stream). */
internal suspend fun AwaitPointerEventScope.backspaceGesture(
    scope: CoroutineScope,
    keyFeedback: KeyFeedbackTrigger,
    hostView: View,
    swipeUpPx: Float,
    pressed: MutableState<Boolean>,
    latestBackspace: State<() -> Unit>,
    latestUndo: State<() -> Unit>,
) {
    // With requireUnconsumed set to false, a down already consumed elsewhere still starts this
    // gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    pressed.value = true
    keyFeedback.onTouchFeedback(HapticTier.FUNCTION_KEY, hostView, KeySoundType.DELETE, true)

    var didRepeat = false
    var didSwipeUpUndo = false
    val repeatJob =
        scope.launch {
            // Repeating starts after 350 ms, then deletes every 50 ms, so a one-second hold gives
            // about 14 deletes.
            delay(350)
            while (isActive && !didSwipeUpUndo) {
                didRepeat = true
                keyFeedback.onTouchFeedback(HapticTier.CURSOR_TICK, hostView, KeySoundType.DELETE, true)
                latestBackspace.value.invoke()
                delay(50)
            }
        }
    try {
        while (true) {
            val event = awaitPointerEvent()
            // If the tracked pointer is missing from an event, the gesture ends as though it were
            // released.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                change.consume()
                break
            }
            val dragDx = change.position.x - down.position.x
            val dragDy = change.position.y - down.position.y
            // Since y grows downward, the swipe needs dy at or below -swipeUpPx with mostly
            // vertical motion; with swipeUpPx 40, dx 10 and dy -45 it qualifies.
            if (!didRepeat && !didSwipeUpUndo && dragDy <= -swipeUpPx && abs(dragDy) > abs(dragDx)) {
                didSwipeUpUndo = true
                repeatJob.cancel()
                keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, hostView, KeySoundType.NONE, false)
            }
            change.consume()
        }
    } finally {
        // The finally block also runs on cancellation, so the repeat cannot outlive the gesture
        // and pressed is always reset.
        repeatJob.cancel()
        pressed.value = false
    }
    when {
        // A plain tap deletes once here on release, but a hold that already repeated adds no extra
        // delete.
        didSwipeUpUndo -> latestUndo.value.invoke()
        !didRepeat -> latestBackspace.value.invoke()
    }
}
