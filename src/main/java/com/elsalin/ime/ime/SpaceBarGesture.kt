/*
 * Runs one space-bar touch from first down to release inside a Compose pointer-input scope, and
 * settles it as a tap, a horizontal cursor slide, an upward swipe, or a delayed long-press action.
 * The event loop and a coroutine launched on outerScope share the local flags fired, slideActive,
 * swipeUpFired and cancelled, and each path checks the others so at most one outcome takes effect.
 * The MutableState flags drive the key's visuals and are reset in finally. Callbacks are read
 * through State at the moment of use, so the latest lambdas run. The tap callback runs only after
 * the loop has ended with no other outcome.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.ui.theme.ThemeVisualEffectBus
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 空格键手势：轻点输入空格；水平滑动时光标随手指位移移动；
 * 上滑或长按可切换语言，长按也可按住说话。
 */
internal suspend fun AwaitPointerEventScope.handleSpaceBarGesture(
    keyFeedback: KeyFeedbackTrigger,
    view: View,
    outerScope: CoroutineScope,
    swipeUpThresholdPx: Float,
    slideActivatePx: Float,
    slideStepPx: Float,
    touchSlopPx: Float,
    effectBus: ThemeVisualEffectBus,
    isPressed: MutableState<Boolean>,
    isCursorSliding: MutableState<Boolean>,
    isVoiceHolding: MutableState<Boolean>,
    currentSpaceAction: State<SpaceLongPressAction>,
    currentOnHoldStartVoice: State<(() -> Unit)?>,
    currentOnLongPressToggleLanguage: State<(() -> Unit)?>,
    currentFiveKeyBottomRow: State<Boolean>,
    currentOnMoveCursor: State<(Int) -> Unit>,
    currentOnHoldReleaseVoice: State<(() -> Unit)?>,
    currentOnTap: State<() -> Unit>
) {
    // With requireUnconsumed = false, the press is accepted even if another pointer handler has
    // already consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    // 消费 down，阻止外层 scrollable / drag 手势抢走
    down.consume()
    val startX = down.position.x
    val startY = down.position.y
    var lastX = startX
    var accumulatedSteps = 0f
    var fired = false
    var slideActive = false
    var swipeUpFired = false
    var voiceHeld = false
    // 手指离开按键范围或指针丢失：本次手势不再算作点击
    var cancelled = false

    // 按下状态
    isPressed.value = true
    isCursorSliding.value = false
    isVoiceHolding.value = false
    keyFeedback.onTouchFeedback(HapticTier.FUNCTION_KEY, view, KeySoundType.SPACEBAR, true)

    // 长按任务：按住说话或切换语言
    val initialAction = currentSpaceAction.value
    // The long-press setting is read once at down, so changing it mid-press does not switch jobs.
    // Voice waits 500 ms and language toggle waits 350 ms. After the delay the job rechecks every
    // flag, because the loop may have started a slide, fired a swipe or cancelled in the meantime.
    val holdJob: Job? =
        if (initialAction == SpaceLongPressAction.VOICE_HOLD && currentOnHoldStartVoice.value != null) {
            outerScope.launch {
                delay(500)
                if (!cancelled && !fired && !slideActive && !swipeUpFired) {
                    fired = true
                    // Records that voice started, so that finally invokes the release callback
                    // when the gesture ends by lift, lost pointer or coroutine cancellation.
                    voiceHeld = true
                    isVoiceHolding.value = true
                    keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, view, KeySoundType.NONE, false)
                    currentOnHoldStartVoice.value?.invoke()
                }
            }
        } else if (initialAction == SpaceLongPressAction.TOGGLE_LANGUAGE && currentOnLongPressToggleLanguage.value != null) {
            outerScope.launch {
                // 切换语言长按
                delay(350)
                if (!cancelled && !fired && !slideActive && !swipeUpFired) {
                    fired = true
                    keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, view, KeySoundType.NONE, false)
                    currentOnLongPressToggleLanguage.value?.invoke()
                }
            }
        } else {
            null
        }
    val voiceReleaseHandled = false

    try {
        while (true) {
            val pointerEvent = awaitPointerEvent()
            // Only the pointer that pressed the key is followed. If its change is missing from an
            // event, the gesture is treated as cancelled, which also suppresses the tap.
            val change = pointerEvent.changes.firstOrNull { it.id == down.id }
            if (change == null) {
                cancelled = true
                holdJob?.cancel()
                break
            }
            val x = change.position.x
            val y = change.position.y
            val absoluteDx = x - startX
            val absoluteDy = y - startY
            // Movement since the previous event. It is added to accumulatedSteps only after slide
            // mode has begun.
            val frameDx = x - lastX
            lastX = x

            // 优先判定上滑切换语言。
            if (
                !fired &&
                !slideActive &&
                !swipeUpFired &&
                !cancelled &&
                currentOnLongPressToggleLanguage.value != null &&
                ImeLogic.shouldSwipeUpSpaceToggleLanguage(
                    fiveKeyBottomRow = currentFiveKeyBottomRow.value,
                    spaceLongPressAction = initialAction,
                    dxPx = absoluteDx,
                    dyPx = absoluteDy,
                    thresholdPx = swipeUpThresholdPx
                )
            ) {
                // The swipe is tested before the slide threshold, so an upward move that qualifies
                // toggles the language instead of starting a slide. swipeUpFired makes it fire at
                // most once per gesture.
                swipeUpFired = true
                holdJob?.cancel()
                change.consume()
                keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, view, KeySoundType.NONE, false)
                currentOnLongPressToggleLanguage.value?.invoke()
            } else if (!fired && !swipeUpFired && !slideActive && abs(absoluteDx) >= slideActivatePx) {
                // 跨过光标滑动阈值 → 长按任务立即取消
                slideActive = true
                isCursorSliding.value = true
                holdJob?.cancel()
                // Seeded with the whole offset from the start instead of zero, so the distance
                // moved before crossing slideActivatePx also counts toward cursor steps.
                accumulatedSteps = absoluteDx
            } else if (slideActive) {
                accumulatedSteps += frameDx
            }

            if (slideActive) {
                // 一旦进入滑动模式：阻止外层滚动/长按，完全由本手势接管。
                change.consume()
                // Whatever is left after whole steps is carried into the next event, so slow drags
                // still add up. accumulatedSteps is replaced only when at least one step moved.
                val (steps, leftover) = ImeLogic.computeSpaceCursorSlideSteps(accumulatedSteps, slideStepPx)
                if (steps != 0) {
                    currentOnMoveCursor.value(steps)
                    accumulatedSteps = leftover
                }
            } else if (!fired && !swipeUpFired) {
                // 手指移出按键的纵向范围即取消本次点击。
                if (y < -touchSlopPx || y > size.height.toFloat() + touchSlopPx) {
                    // Coordinates are local to the key, with touchSlopPx of margin above and
                    // below. The loop keeps running until lift, but the tap and any long-press are
                    // now suppressed. This check is skipped while sliding, so vertical drift
                    // during a slide does not cancel it.
                    cancelled = true
                    holdJob?.cancel()
                    isPressed.value = false
                }
            }
            if (!change.pressed) {
                // 抬起：消费事件防止外层 scrollable / 父级拖拽抢走这次手势
                change.consume()
                // The lift event is processed before the loop exits, so a slide's final movement
                // is still applied.
                break
            }
        }
    } finally {
        // Also runs if the pointer-input coroutine is cancelled, so pressed visuals never stay set
        // and the delayed job cannot fire later.
        isPressed.value = false
        isCursorSliding.value = false
        isVoiceHolding.value = false
        holdJob?.cancel()
        if (voiceHeld && !voiceReleaseHandled) {
            currentOnHoldReleaseVoice.value?.invoke()
        }
    }

    // 纯轻点（未取消、未触发长按/上滑/滑动）→ onTap（空格字符）
    if (!cancelled && !slideActive && !swipeUpFired && !fired) {
        // The tap's visual effect is sent before onTap inserts the space.
        effectBus.notifyKeyTap()
        currentOnTap.value()
    }
}
