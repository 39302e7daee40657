/*
 * Runs one loop per space-key gesture inside a Compose pointer-input scope. Each gesture sets the
 * pressed state, plays feedback and may start a delayed voice-hold coroutine, then reads pointer
 * events until the finger lifts. Horizontal travel past slideActivatePx switches the gesture to
 * cursor-slide mode, cancels the voice job and sends step counts to latestMove. A finally block
 * clears the three shared flags and releases voice if it started. A tap is reported only when the
 * gesture neither slid nor held. Callbacks and settings are read through State holders when used,
 * so their current values apply.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.ui.theme.ThemeVisualEffectBus
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * T9 空格键手势循环：点击、横向滑动移动光标、长按触发语音。
 */
internal suspend fun CoroutineScope.t9SpaceKeyPointerInput(
    pointerInput: PointerInputScope,
    keyFeedback: KeyFeedbackTrigger,
    view: View,
    slideActivatePx: Float,
    stepPx: Float,
    effectBus: ThemeVisualEffectBus,
    pressed: MutableState<Boolean>,
    isCursorSliding: MutableState<Boolean>,
    isVoiceHolding: MutableState<Boolean>,
    latestComposing: State<Boolean>,
    latestSpaceAction: State<SpaceLongPressAction>,
    latestOnHoldStartVoice: State<(() -> Unit)?>,
    latestMove: State<(Int) -> Unit>,
    latestOnHoldReleaseVoice: State<(() -> Unit)?>,
    latestTap: State<() -> Unit>,
) {
    pointerInput.awaitEachGesture {
        // With requireUnconsumed = false the key still reacts when another handler has already
        // consumed the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        pressed.value = true
        keyFeedback.onTouchFeedback(HapticTier.FUNCTION_KEY, view, KeySoundType.SPACEBAR, true)
        isCursorSliding.value = false
        isVoiceHolding.value = false

        val startX = down.position.x
        var prevX = startX
        var didSlide = false
        var holdTriggered = false
        var voiceHoldStarted = false
        // 长按 240ms 未滑动则开始语音输入
        val holdVoiceJob = if (
            !latestComposing.value &&
            latestSpaceAction.value == SpaceLongPressAction.VOICE_HOLD &&
            latestOnHoldStartVoice.value != null
        ) {
            // The job runs in the enclosing scope alongside the event loop. It re-checks the
            // slide, hold and composing flags when it fires because they may have changed during
            // the delay.
            launch {
                delay(240L)
                if (!didSlide && !holdTriggered && !latestComposing.value) {
                    holdTriggered = true
                    voiceHoldStarted = true
                    isVoiceHolding.value = true
                    keyFeedback.onTouchFeedback(HapticTier.MIC_STRONG, view, KeySoundType.NONE, false)
                    latestOnHoldStartVoice.value?.invoke()
                }
            }
        } else {
            null
        }

        var accumulatedX = 0f
        try {
            while (true) {
                val event = awaitPointerEvent()
                // Only the first pointer is tracked, and the loop ends as if released when its id
                // disappears from the event.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) {
                    change.consume()
                    break
                }
                // While composing, or after a voice hold has begun, movement is ignored, so no
                // cursor moves happen.
                if (!latestComposing.value && !holdTriggered) {
                    val x = change.position.x
                    val totalDx = x - startX
                    val incDx = x - prevX
                    prevX = x
                    if (!didSlide && abs(totalDx) >= slideActivatePx) {
                        didSlide = true
                        isCursorSliding.value = true
                        holdVoiceJob?.cancel()
                        // Seeding with totalDx keeps the distance travelled before activation; for
                        // example, reaching 30px against a 24px threshold counts all 30px.
                        accumulatedX = totalDx
                    } else if (didSlide) {
                        accumulatedX += incDx
                    }
                    if (didSlide) {
                        // The returned remainder replaces the accumulator only when at least one
                        // step is sent; otherwise the whole distance carries over to later events.
                        val (steps, rem) = ImeLogic.computeSpaceCursorSlideSteps(accumulatedX, stepPx)
                        if (steps != 0) {
                            latestMove.value(steps)
                            accumulatedX = rem
                        }
                    }
                }
                change.consume()
            }
        } finally {
            // This runs in finally, so the flags reset and voice is released even if the gesture
            // coroutine is cancelled.
            pressed.value = false
            isCursorSliding.value = false
            isVoiceHolding.value = false
            holdVoiceJob?.cancel()
            if (voiceHoldStarted) {
                latestOnHoldReleaseVoice.value?.invoke()
            }
        }

        // Only a release without slide or voice hold counts as a tap.
        if (!didSlide && !holdTriggered) {
            effectBus.notifyKeyTap()
            latestTap.value()
        }
    }
}
