/*
 * Handles each spacebar touch on the given pointer scope and sorts it into a tap, a long press or
 * a horizontal cursor slide. On touch down it sets the pressed state, fires feedback and launches
 * a timed long-press coroutine in the receiver scope, while the event loop follows the same
 * pointer until release. The local flags sliding, longPressed and cancelled are shared between
 * that coroutine and the loop, so the path taken first blocks the others. The mutable states
 * mirror the gesture for the UI and are reset in finally.
 */
package com.elsalin.ime.ime

import android.view.View

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputScope

import com.elsalin.ime.data.SpaceLongPressAction

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 空白鍵的手勢邏輯。
 *
 * 支援三種情境：
 *  1) 單次點按 → [curTap]
 *  2) 長按未移動 → [curStartV] / [curEndV]（VOICE_HOLD）或 [curLang]（其他長按動作）
 *  3) 水平拖曳超過 [slideActivatePx] → [curMove] 驅動游標
 *
 * 透過 [curAction] 動態讀取當前長按動作。
 */
internal suspend fun CoroutineScope.sharedSmartSpaceCellGesture(
    pointerScope: PointerInputScope,
    onPressAt: () -> Unit,
    keyFeedback: KeyFeedbackTrigger,
    view: View,
    slideActivatePx: Float,
    slideStepPx: Float,
    touchSlopPx: Float,
    isPressed: MutableState<Boolean>,
    isSliding: MutableState<Boolean>,
    isVoiceHold: MutableState<Boolean>,
    curAction: State<SpaceLongPressAction>,
    curStartV: State<() -> Unit>,
    curLang: State<() -> Unit>,
    curMove: State<(Int) -> Unit>,
    curEndV: State<() -> Unit>,
    curTap: State<() -> Unit>
) {
    pointerScope.awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // Consuming the down stops other handlers from claiming it, and awaitFirstDown accepts a
        // down that is already consumed.
        down.consume()
        val downX = down.position.x
        var lastX = downX
        var sliding = false
        var longPressed = false
        var voiceStarted = false
        var cancelled = false
        var accumX = 0f

        isPressed.value = true
        isSliding.value = false
        isVoiceHold.value = false
        onPressAt()
        keyFeedback.onTouchFeedback(HapticTier.FUNCTION_KEY, view, KeySoundType.SPACEBAR, markAsTouchDown = true)

        // 根据当前长按动作选择不同的长按协程
        val longPressJob = if (curAction.value == SpaceLongPressAction.VOICE_HOLD) {
            // The branch is chosen once from the action at touch down, while the delay reads the
            // action again when the coroutine starts.
            launch {
                delay(ImeLogic.resolveSpaceHoldDelayMs(curAction.value))
                if (!cancelled && !sliding) {
                    longPressed = true
                    isVoiceHold.value = true
                    keyFeedback.onTouchFeedback(HapticTier.FUNCTION_KEY, view, KeySoundType.SPACEBAR, markAsTouchDown = true)
                    curStartV.value()
                    // This flag is set only after the start callback has run, so finally calls the
                    // end callback only for a voice hold that actually began.
                    voiceStarted = true
                }
            }
        } else {
            launch {
                delay(ImeLogic.resolveSpaceHoldDelayMs(curAction.value))
                if (!cancelled && !sliding) {
                    longPressed = true
                    keyFeedback.onTouchFeedback(HapticTier.FUNCTION_KEY, view, KeySoundType.SPACEBAR, markAsTouchDown = true)
                    curLang.value()
                }
            }
        }

        try {
            while (true) {
                val event: PointerEvent = awaitPointerEvent()
                // If the tracked pointer is no longer in the event, the loop ends as if it had
                // been released.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                val x = change.position.x
                val dx = x - downX
                val stepDx = x - lastX
                lastX = x

                // 未長按且水平位移達門檻時進入滑動狀態
                if (!cancelled && !longPressed && !sliding && abs(dx) >= slideActivatePx) {
                    sliding = true
                    isSliding.value = true
                    longPressJob.cancel()
                    // accumX starts at the full offset from the down point, not at zero: a down at
                    // x=100 with a 20 px threshold and a move to 125 gives 25, and a later move to
                    // 130 adds 5.
                    accumX = dx
                } else if (sliding) {
                    accumX += stepDx
                }

                if (sliding) {
                    change.consume()
                    val (steps, remainder) = ImeLogic.computeSpaceCursorSlideSteps(accumX, slideStepPx)
                    if (steps != 0) {
                        curMove.value(steps)
                        // accumX is replaced by the returned remainder only when a step was taken;
                        // otherwise it keeps growing with each move.
                        accumX = remainder
                    }
                } else if (!longPressed) {
                    // 未触發長按之前，縱向脱離空白格則取消此次手勢
                    if (change.position.y < -touchSlopPx || change.position.y > size.height + touchSlopPx) {
                        // Only a vertical exit cancels. The pointer is still tracked until
                        // release, but neither a tap nor a long press follows.
                        cancelled = true
                        longPressJob.cancel()
                        isPressed.value = false
                    }
                }
                if (!change.pressed) {
                    change.consume()
                    break
                }
            }
        } finally {
            // finally also runs when the gesture coroutine is cancelled, so the flags and any
            // started voice hold are cleared.
            isPressed.value = false
            isSliding.value = false
            isVoiceHold.value = false
            longPressJob.cancel()
            if (voiceStarted) {
                curEndV.value()
            }
        }
        // A tap fires only after release, and only when the gesture did not slide, long-press or
        // leave the key vertically.
        if (!cancelled && !sliding && !longPressed) {
            curTap.value()
        }
    }
}
