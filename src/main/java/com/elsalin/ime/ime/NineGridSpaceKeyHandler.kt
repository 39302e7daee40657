/*
 * Turns each touch gesture on the space key into either a tap or a series of cursor moves. Only
 * the first finger down is followed. The handler updates the shared pressed and isSliding states
 * and sends feedback through keyFeedback. Once horizontal travel reaches slideActivatePx, the
 * gesture becomes a slide: ImeLogic.computeSpaceCursorSlideSteps turns the gathered distance into
 * cursor steps, which go to the latest move callback. A release with no slide that never left the
 * key area plus the touch slop calls the latest tap callback instead.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlin.math.abs

/**
 * 空格键手势：未滑动且未移出触摸范围时松手触发点击；水平滑动超过阈值后按步长移动光标。
 */
internal class NineGridSpaceKeyHandler(
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View,
    private val slideActivatePx: Float,
    private val stepPx: Float,
    private val touchSlopPx: Float,
    private val pressed: MutableState<Boolean>,
    private val isSliding: MutableState<Boolean>,
    private val latestMove: State<((Int) -> Unit)?>,
    private val latestTap: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        coroutineScope {
            awaitEachGesture {
                // requireUnconsumed = false lets the gesture start even if another handler has
                // already consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                var startX = down.position.x
                var lastX = startX
                var sliding = false
                var leftTouchSlop = false
                // Holds the distance not yet turned into steps; after each emitted step it is set
                // back to the remainder.
                var accumulatedDx = 0f
                down.consume()
                pressed.value = true
                isSliding.value = false
                keyFeedback.onTouchFeedback(
                    tier = HapticTier.FUNCTION_KEY,
                    view = hostView,
                    soundType = KeySoundType.SPACEBAR,
                    markAsTouchDown = true,
                )
                try {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the pointer that started the gesture is tracked; if it is missing
                        // from an event, the loop ends just as on release.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) {
                            change.consume()
                            break
                        }
                        val x = change.position.x
                        // The callback is read again on every event, so a newer lambda takes
                        // effect mid-gesture; while it is null the gesture never slides.
                        val move = latestMove.value
                        if (move != null) {
                            val totalDx = x - startX
                            val deltaForStep = x - lastX
                            lastX = x
                            // For example, with slideActivatePx 20 and a down at x 100, a move to
                            // x 121 gives totalDx 21, so sliding starts with all 21 px counted,
                            // not just the last step.
                            if (!sliding && abs(totalDx) >= slideActivatePx) {
                                sliding = true
                                isSliding.value = true
                                accumulatedDx = totalDx
                            } else if (sliding) {
                                accumulatedDx += deltaForStep
                            }
                            if (sliding) {
                                val (steps, remainingDx) = ImeLogic.computeSpaceCursorSlideSteps(
                                    accumulatedDxPx = accumulatedDx,
                                    stepPx = stepPx,
                                )
                                // One cursor tick of feedback is sent per event that yields steps,
                                // whatever the step count.
                                if (steps != 0) {
                                    keyFeedback.onTouchFeedback(
                                        tier = HapticTier.CURSOR_TICK,
                                        view = hostView,
                                        soundType = KeySoundType.NONE,
                                        markAsTouchDown = false,
                                    )
                                    move(steps)
                                    accumulatedDx = remainingDx
                                }
                            }
                        }
                        // This check runs only before sliding starts. Once it fires, leftTouchSlop
                        // stays true even if the finger comes back, so the release cannot count as
                        // a tap.
                        if (!sliding &&
                            (x < -touchSlopPx || x > size.width + touchSlopPx || change.position.y < -touchSlopPx || change.position.y > size.height + touchSlopPx)
                        ) {
                            leftTouchSlop = true
                            pressed.value = false
                        }
                        change.consume()
                    }
                } finally {
                    // The finally block clears the visual state even when the gesture coroutine is
                    // cancelled mid-press.
                    pressed.value = false
                    isSliding.value = false
                }
                if (!sliding && !leftTouchSlop) {
                    latestTap.value.invoke()
                }
            }
        }
    }
}
