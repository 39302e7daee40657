/*
 * Turns touches on one key into a tap or an emoji-panel opening. Each gesture marks the key
 * pressed, gives touch feedback, and launches a 500 ms timer in the receiver scope that opens
 * emoji when it expires. Following the first pointer, an upward swipe opens emoji at once,
 * straying outside the key cancels, and release taps only if neither happened.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.qwertySymbolEmojiGestures(
    pointerInput: PointerInputScope,
    keyFeedback: KeyFeedbackTrigger,
    hostView: View,
    swipeUpThresholdPx: Float,
    touchSlopPx: Float,
    isPressed: MutableState<Boolean>,
    currentOnOpenEmoji: State<() -> Unit>,
    currentOnTap: State<() -> Unit>,
) {
    pointerInput.awaitEachGesture {
        // With requireUnconsumed = false the key still reacts when another handler has already
        // consumed the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        val downPos = down.position
        isPressed.value = true
        keyFeedback.onTouchFeedback(
            tier = HapticTier.FUNCTION_KEY,
            view = hostView,
            soundType = KeySoundType.STANDARD,
            markAsTouchDown = false,
        )
        var longTriggered = false
        var suppressTap = false
        // Long press on the key opens the emoji panel as well.
        val longJob = launch {
            delay(500)
            longTriggered = true
            keyFeedback.onTouchFeedback(
                tier = HapticTier.GESTURE_CONFIRM,
                view = hostView,
                soundType = KeySoundType.NONE,
            )
            currentOnOpenEmoji.value()
        }
        try {
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                if (change == null) {
                    // The tracked pointer vanished; treat the gesture as cancelled.
                    suppressTap = true
                    break
                }
                val pos = change.position
                val dx = pos.x - downPos.x
                val dy = pos.y - downPos.y
                // The swipe must go upward and be mostly vertical: with a 40 px threshold, dy =
                // -50 and dx = 10 opens emoji, while dy = -50 and dx = 60 does not.
                if (!longTriggered &&
                    dy <= -swipeUpThresholdPx && kotlin.math.abs(dy) > kotlin.math.abs(dx)
                ) {
                    longTriggered = true
                    longJob.cancel()
                    change.consume()
                    keyFeedback.onTouchFeedback(
                        tier = HapticTier.GESTURE_CONFIRM,
                        view = hostView,
                        soundType = KeySoundType.NONE,
                        markAsTouchDown = true,
                    )
                    currentOnOpenEmoji.value()
                } else if (!longTriggered && (
                        pos.x < -touchSlopPx || pos.x > size.width + touchSlopPx ||
                            pos.y < -touchSlopPx || pos.y > size.height + touchSlopPx
                        )
                ) {
                    // Leaving the key area by more than the slop drops both the tap and the timer,
                    // but the swipe check above still runs on later events.
                    suppressTap = true
                    longJob.cancel()
                    isPressed.value = false
                }
                if (!change.pressed) {
                    change.consume()
                    break
                }
            }
        } catch (e: Throwable) {
            // The timer runs in the outer scope, not the gesture scope, so on cancellation or
            // error it has to be stopped here before rethrowing.
            isPressed.value = false
            longJob.cancel()
            throw e
        }
        isPressed.value = false
        longJob.cancel()
        // A tap fires only on a release that was not cancelled and did not open emoji.
        if (!suppressTap && !longTriggered) {
            currentOnTap.value()
        }
    }
}
