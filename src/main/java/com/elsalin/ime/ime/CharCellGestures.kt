/*
 * Runs the press, long-press, swipe-up and click state machine for one character cell on top of
 * Compose pointer input. Each gesture starts at the first down, which sets the pressed state,
 * gives feedback and opens a key preview whose id is kept in `previewId`. A separate coroutine
 * waits for the long press while the event loop tracks one pointer for a swipe up, leaving the
 * cell, or release. The `finally` block always clears the pressed state and ends the preview. The
 * click fires only if none of the other outcomes happened.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Cell 内的 suspend 手势状态机(按下 → 长按 → 滑动 → 抬起)。
 * 所有 Compose 状态 / hot 回调通过参数传入。
 * 整体包在 CoroutineScope 内以便 launch 长按协程。
 */
internal suspend fun CoroutineScope.charCellGestures(
    pointerInputScope: PointerInputScope,
    onPressAt: () -> Unit,
    keyFeedback: KeyFeedbackTrigger,
    hostView: View,
    swipeUpThresholdPx: Float,
    touchSlopPx: Float,
    isPressed: MutableState<Boolean>,
    currentPreviewStart: State<((String, Offset, IntSize) -> Long)?>,
    currentLabel: State<String>,
    originInWin: MutableState<Offset>,
    capSizePx: MutableState<IntSize>,
    currentLong: State<(() -> Unit)?>,
    currentPreviewEnd: State<((Long) -> Unit)?>,
    currentPreviewLong: State<String>,
    currentSwipe: State<(() -> Unit)?>,
    currentPreviewSwipe: State<String?>,
    currentClick: State<() -> Unit>,
) {
    // The block restarts for every new gesture, so the flags below are fresh for each touch.
    pointerInputScope.awaitEachGesture {
        // `requireUnconsumed = false` still accepts a down that a parent has already consumed.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        val origin = down.position
        isPressed.value = true
        onPressAt()
        keyFeedback.onTouchFeedback(HapticTier.ALPHA_KEY, hostView, KeySoundType.STANDARD, true)
        // Show the key preview and remember its id so release can end it.
        var previewId = currentPreviewStart.value?.invoke(
            currentLabel.value,
            originInWin.value,
            capSizePx.value,
        ) ?: 0L
        var swipedTriggered = false
        var aborted = false
        var longFired = false

        // The job runs concurrently with the event loop below, and it exists only when a
        // long-press action is set. Its lambdas write `previewId` and `longFired`, which the loop
        // and the `finally` block then read.
        val longPressJob = if (currentLong.value != null) launch {
            awaitLongPress(
                keyFeedback,
                hostView,
                onTick = { if (previewId != 0L) currentPreviewEnd.value?.invoke(previewId) },
                previewStart = { previewId = currentPreviewStart.value?.invoke(currentPreviewLong.value, originInWin.value, capSizePx.value) ?: 0L },
                onFire = { longFired = true; currentLong.value?.invoke() },
            )
        } else null

        try {
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                // If the tracked pointer is missing from the event, the gesture counts as aborted,
                // so it cannot become a click.
                if (change == null) { aborted = true; break }
                val dx = change.position.x - origin.x
                val dy = change.position.y - origin.y
                // Example: with a threshold of 40, dx = 10 and dy = -50 count as a swipe, but dx =
                // 60 and dy = -50 do not. The swipe fires at most once per gesture.
                if (!swipedTriggered && !aborted && currentSwipe.value != null && dy <= -swipeUpThresholdPx && abs(dy) > abs(dx)) {
                    swipedTriggered = true
                    longPressJob?.cancel()
                    change.consume()
                    keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, hostView, KeySoundType.NONE, false)
                    currentPreviewEnd.value?.invoke(previewId)
                    val swipePreview = currentPreviewSwipe.value
                    // The swipe badge replaces the press preview only when its text is non-empty.
                    if (!swipePreview.isNullOrEmpty()) previewId = currentPreviewStart.value?.invoke(swipePreview, originInWin.value, capSizePx.value) ?: 0L
                    currentSwipe.value?.invoke()
                } else if (!swipedTriggered && (
                        change.position.x < -touchSlopPx || change.position.x > size.width + touchSlopPx ||
                            change.position.y < -touchSlopPx || change.position.y > size.height + touchSlopPx
                        )
                ) {
                    // Positions are local to the cell, so with width 100 and slop 8, x = 109
                    // aborts. Returning inside does not clear `aborted`.
                    aborted = true
                    longPressJob?.cancel()
                    // 移出格外时立即清除按压态与预览(不等到整手指抬起)。
                    isPressed.value = false
                    currentPreviewEnd.value?.invoke(previewId)
                }
                // The loop ends only on release or a missing pointer, so a swipe still waits for
                // the finger to lift.
                if (!change.pressed) {
                    change.consume()
                    break
                }
            }
        } finally {
            // 手指已抬(或被取消):立即清除按压态并结束按键预览,不带延迟。
            isPressed.value = false
            longPressJob?.cancel()
            currentPreviewEnd.value?.invoke(previewId)
        }

        // Only a gesture that was neither aborted, swiped nor long-pressed counts as a click.
        if (!aborted && !swipedTriggered && !longFired) {
            currentClick.value.invoke()
        }
    }
}

/**
 * Long-press step of [charCellGestures]: after the 250ms hold (the caller cancels the job on
 * release or movement) it confirms with a haptic, ends the press preview, starts the long-press
 * badge preview and runs the long-press action.
 */
private suspend fun awaitLongPress(
    keyFeedback: KeyFeedbackTrigger,
    hostView: View,
    onTick: () -> Unit,
    previewStart: () -> Unit,
    onFire: () -> Unit,
) {
    // If the job is cancelled during this delay, none of the steps below run.
    kotlinx.coroutines.delay(250)
    keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, hostView, KeySoundType.NONE, false)
    onTick()
    previewStart()
    onFire()
}
