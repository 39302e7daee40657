/*
 * Runs the backspace key's pointer handling, one pass per gesture: a down marks the key pressed,
 * plays delete feedback and starts a repeat coroutine, then the loop follows that pointer until it
 * lifts or disappears. On release the gesture ends in exactly one outcome: undo if a vertical
 * swipe up was seen, nothing more if repeat already deleted, otherwise a single backspace. The
 * repeat coroutine and the pointer loop share didRepeat, which is what blocks a later swipe and
 * the tap-up delete.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.t9BackspaceKeyGestures(
    pointerInputScope: PointerInputScope,
    keyFeedback: KeyFeedbackTrigger,
    hostView: View,
    swipeUpPx: Float,
    pressed: MutableState<Boolean>,
    latestBackspace: State<() -> Unit>,
    latestUndo: State<() -> Unit>,
) {
    pointerInputScope.awaitEachGesture {
        // requireUnconsumed = false accepts a down even if another handler consumed it first.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        pressed.value = true
        keyFeedback.onTouchFeedback(
            tier = HapticTier.FUNCTION_KEY,
            view = hostView,
            soundType = KeySoundType.DELETE,
            markAsTouchDown = true,
        )
        var didRepeat = false
        // While held, repeat deletion after an initial delay; once it has repeated,
        // the normal tap-up delete is suppressed.
        val repeatJob = this@t9BackspaceKeyGestures.launch {
            // Held 500 ms, deletions fire at about 380, 434 and 488 ms, three in total.
            delay(380L)
            while (isActive) {
                didRepeat = true
                keyFeedback.onTouchFeedback(
                    tier = HapticTier.CURSOR_TICK,
                    view = hostView,
                    soundType = KeySoundType.DELETE,
                    markAsTouchDown = true,
                )
                latestBackspace.value.invoke()
                delay(54L)
            }
        }
        var swiped = false
        do {
            val event: PointerEvent = awaitPointerEvent()
            // A pointer missing from the event ends the gesture as if released.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                change.consume()
                break
            }
            val dx = change.position.x - down.position.x
            val dy = change.position.y - down.position.y
            // A mostly vertical swipe up switches to undo, but only before
            // repeat deletion has started.
            if (!didRepeat && !swiped && dy <= -swipeUpPx && abs(dy) > abs(dx)) {
                repeatJob.cancel()
                keyFeedback.onTouchFeedback(
                    tier = HapticTier.GESTURE_CONFIRM,
                    view = hostView,
                    soundType = KeySoundType.NONE,
                    markAsTouchDown = false,
                )
                swiped = true
            }
            change.consume()
        } while (true)
        // Also covers a release before 380 ms, so no repeat fires afterwards.
        repeatJob.cancel()
        pressed.value = false
        // Branch order makes a swipe win over repeat and tap.
        when {
            swiped -> latestUndo.value.invoke()
            // Repeat already performed deletions while held; suppress the normal
            // tap‑up delete to avoid an extra deletion.
            didRepeat -> Unit
            else -> latestBackspace.value.invoke()
        }
    }
}
