/*
 * Runs the touch handling for one character key: each gesture marks the key pressed, plays touch
 * feedback and opens a preview bubble, then ends in at most one of a click, a swipe-up action or a
 * long-press action, or is cancelled when the finger leaves the key plus slop. A launched
 * long-press timer and the pointer loop share the moved and swipedUp flags and the active bubble
 * id, so whichever claims the gesture first blocks the others.
 */
package com.elsalin.ime.ime

import android.view.View
import android.view.ViewConfiguration
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Each State parameter is read through .value at the moment of use, so a gesture acts on the
 * callbacks and labels current at that instant.
 */
suspend fun PointerInputScope.qwertyCharKeyGestures(
    keyFeedback: KeyFeedbackTrigger,
    hostView: View,
    swipeUpThresholdPx: Float,
    touchSlopPx: Float,
    isPressed: MutableState<Boolean>,
    currentOnPreviewStart: State<((String, Offset, IntSize) -> Long)?>,
    currentLabel: State<String>,
    keyCapOriginInWindow: MutableState<Offset>,
    keyCapSizePx: MutableState<IntSize>,
    currentOnLongPress: State<(() -> Unit)?>,
    currentOnPreviewEnd: State<((Long) -> Unit)?>,
    currentLongPressBadge: State<String>,
    currentOnSwipeUp: State<(() -> Unit)?>,
    currentSwipeUpBadge: State<String?>,
    currentOnClick: State<() -> Unit>,
) {
    // coroutineScope supplies the scope that launch uses to run the long-press timer next to the
    // pointer loop.
    coroutineScope {
        awaitEachGesture {
            // With requireUnconsumed = false, a down already consumed by another handler still
            // starts a press.
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
            val downPos = down.position
            isPressed.value = true
            keyFeedback.onTouchFeedback(
                tier = HapticTier.ALPHA_KEY,
                view = hostView,
                soundType = KeySoundType.STANDARD,
                markAsTouchDown = true,
            )
            // The id returned by the preview callback is the handle later passed to the
            // preview-end callback; 0L stands in when no preview callback is set.
            var activeBubble = currentOnPreviewStart.value?.invoke(
                currentLabel.value,
                keyCapOriginInWindow.value,
                keyCapSizePx.value,
            ) ?: 0L
            var swipedUp = false
            var moved = false

            // Long press runs on the outer scope; it shares the gesture flags and the active preview bubble
            val longPressJob = currentOnLongPress.value?.let {
                launch {
                    delay(ViewConfiguration.getLongPressTimeout().toLong())
                    // A cancel or a swipe has already claimed the gesture.
                    if (moved || swipedUp) return@launch
                    // Setting swipedUp makes the loop skip its swipe and out-of-bounds checks and
                    // stops the final click.
                    swipedUp = true
                    keyFeedback.onTouchFeedback(
                        tier = HapticTier.GESTURE_CONFIRM,
                        view = hostView,
                        soundType = KeySoundType.NONE,
                        markAsTouchDown = false,
                    )
                    // Closes the key-label bubble before the badge bubble, if any, replaces it.
                    currentOnPreviewEnd.value?.invoke(activeBubble)
                    val badge = currentLongPressBadge.value
                    if (badge.isNotEmpty()) {
                        activeBubble = currentOnPreviewStart.value?.invoke(
                            badge,
                            keyCapOriginInWindow.value,
                            keyCapSizePx.value,
                        ) ?: 0L
                    }
                    currentOnLongPress.value?.invoke()
                }
            }
            try {
                while (true) {
                    val event = awaitPointerEvent()
                    // A pointer missing from the event counts as a cancel, so no click fires.
                    val change = event.changes.find { it.id == down.id }

                    if (change == null) {
                        moved = true
                        break
                    }

                    val currentPos = change.position
                    val dx = currentPos.x - downPos.x
                    // sy is negative for upward motion because y grows downward; with a threshold
                    // of 40, dx = 10 and sy = -50 is a swipe, while dx = -60 is not, since
                    // horizontal motion dominates.
                    val sy = currentPos.y - downPos.y

                    // Swipe-up → fire action
                    if (!swipedUp && !moved && currentOnSwipeUp.value != null && sy <= -swipeUpThresholdPx && abs(sy) > abs(dx)) {
                        swipedUp = true
                        longPressJob?.cancel()
                        change.consume()
                        keyFeedback.onTouchFeedback(
                            tier = HapticTier.GESTURE_CONFIRM,
                            view = hostView,
                            soundType = KeySoundType.NONE,
                            markAsTouchDown = false,
                        )
                        currentOnPreviewEnd.value?.invoke(activeBubble)
                        val swipeLabel = currentSwipeUpBadge.value
                        if (!swipeLabel.isNullOrEmpty()) {
                            activeBubble = currentOnPreviewStart.value?.invoke(
                                swipeLabel,
                                keyCapOriginInWindow.value,
                                keyCapSizePx.value,
                            ) ?: 0L
                        }
                        currentOnSwipeUp.value?.invoke()
                        // Don't break — keep tracking until finger up
                    } else
                    // Finger left the key bounds plus slop → cancel the press
                    if (!swipedUp && (
                            currentPos.x < -touchSlopPx || currentPos.x > size.width + touchSlopPx ||
                                currentPos.y < -touchSlopPx || currentPos.y > size.height + touchSlopPx
                            )
                    ) {
                        moved = true
                        longPressJob?.cancel()
                        isPressed.value = false
                        currentOnPreviewEnd.value?.invoke(activeBubble)
                    }
                    // Release ends the loop whether or not the press was cancelled.
                    if (!change.pressed) {
                        change.consume()
                        break
                    }
                }
            } finally {
                // Runs on release, on pointer loss and when the gesture coroutine is cancelled, so
                // the pressed state and the active bubble are cleared on every path.
                isPressed.value = false
                longPressJob?.cancel()
                currentOnPreviewEnd.value?.invoke(activeBubble)
            }
            // Sits outside the finally block, so a cancelled gesture never clicks.
            if (!moved && !swipedUp) currentOnClick.value()
        }
    }
}
