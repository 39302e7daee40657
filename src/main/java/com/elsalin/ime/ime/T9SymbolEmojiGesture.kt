/*
 * Sorts each touch on the symbol/emoji key into one of two outcomes: a 250 ms hold or an upward
 * swipe of at least swipeUpPx opens emoji once, and any other release counts as a tap. A
 * hold-timer coroutine and the move loop share gestureFired, so only the first trigger acts.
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs

/** 符号/表情键：长按或上滑打开表情，否则视为点击。 */
private class T9SymbolEmojiGesture(
    private val pointerInput: PointerInputScope,
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View,
    private val swipeUpPx: Float,
    private val pressed: MutableState<Boolean>,
    private val latestOnOpenEmoji: State<() -> Unit>,
    private val latestOnTap: State<() -> Unit>,
) {
    /**
     * Needs a CoroutineScope receiver so the hold timer can run alongside the pointer loop.
     */
    suspend fun CoroutineScope.handleGestures() {
        pointerInput.awaitEachGesture {
            // requireUnconsumed = false still starts a gesture when another handler has already
            // consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()

            pressed.value = true
            keyFeedback.onTouchFeedback(HapticTier.FUNCTION_KEY, hostView, KeySoundType.STANDARD, true)

            var gestureFired = false
            val holdJob = launch {
                delay(250L)
                // Skips if a swipe has already fired, since gestureFired is shared with the loop
                // below.
                if (isActive && !gestureFired) {
                    gestureFired = true
                    keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, hostView, KeySoundType.NONE, false)
                    latestOnOpenEmoji.value.invoke()
                }
            }

            try {
                var event = awaitPointerEvent()
                while (true) {
                    // The loop ends when the original pointer no longer appears in the event.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    val dx = change.position.x - down.position.x
                    val dy = change.position.y - down.position.y
                    val vertical = abs(dy) > abs(dx)
                    // With swipeUpPx 40, a move to dx 10, dy -50 fires. A move to dx 60, dy -50
                    // does not, because it is mostly horizontal.
                    if (!gestureFired && dy <= -swipeUpPx && vertical) {
                        gestureFired = true
                        holdJob.cancel()
                        change.consume()
                        keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, hostView, KeySoundType.NONE, false)
                        latestOnOpenEmoji.value.invoke()
                    }
                    if (change.pressed) {
                        event = awaitPointerEvent()
                    } else {
                        change.consume()
                        break
                    }
                }
            } finally {
                // Runs even when the gesture is cancelled, so the key never stays drawn as pressed
                // and no late hold fires.
                pressed.value = false
                holdJob.cancel()
            }

            // A release after emoji has opened produces no tap.
            if (!gestureFired) {
                latestOnTap.value.invoke()
            }
        }
    }
}
