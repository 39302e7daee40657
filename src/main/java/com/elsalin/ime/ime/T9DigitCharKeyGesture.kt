/*
 * Handles one pointer gesture on a T9 character key, from first touch to release, and turns it
 * into a primary tap, a secondary action, or nothing. On press it sets the pressed state, gives
 * feedback, fires a particle effect and shows a letter preview. A 250 ms coroutine or an upward
 * swipe then swaps that preview for the digit. The loop follows the first pointer until it lifts
 * or vanishes. On release, latestOnTap or latestOnSecondary runs unless the long press already ran
 * or a wide sideways drag cancelled the commit.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize
import com.elsalin.ime.ui.theme.ThemeVisualEffectBus
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 方案 T9 字符键（主键盘共用键）：抬起时提交。长按 ≥250ms 触发 [latestOnSecondary] 锁定次面（上滑也可）；未达阈值抬起走主击发 [latestOnTap]；横向滑出超过 1.4 倍键宽则不提交。
 */
internal suspend fun AwaitPointerEventScope.t9DigitCharKeyGesture(
    keyFeedback: KeyFeedbackTrigger,
    hostView: View,
    effectBus: ThemeVisualEffectBus,
    palette: TypeFreeKeyboardPalette,
    spec: T9KeySpec,
    coroutineScope: CoroutineScope,
    swipeUpThresholdPx: Float,
    pressed: MutableState<Boolean>,
    swipeUpArmed: MutableState<Boolean>,
    keyOriginInWindow: MutableState<Offset>,
    latestRootOrigin: State<Offset>,
    keySizePx: MutableState<IntSize>,
    latestShowPreview: State<(String, Float, Float) -> Long>,
    latestHidePreview: State<(Long) -> Unit>,
    latestOnSecondary: State<() -> Unit>,
    latestOnTap: State<() -> Unit>,
) {
    val first =
        awaitFirstDown(requireUnconsumed = false)
    // Consuming the down claims this touch for the key, even though it was accepted while already
    // consumed.
    first.consume()
    pressed.value = true
    keyFeedback.onTouchFeedback(HapticTier.ALPHA_KEY, hostView, KeySoundType.STANDARD, true)
    swipeUpArmed.value = false
    // gx is the key's horizontal centre relative to the root. For example, key x 300, root x 20
    // and width 80 give 320.
    val gx =
        keyOriginInWindow.value.x -
            latestRootOrigin.value.x +
            keySizePx.value.width / 2f
    // 预览锚点取键的上边缘，粒子效果取键中心
    val gy =
        keyOriginInWindow.value.y -
            latestRootOrigin.value.y
    effectBus.onKeyPressAt(gx, gy + keySizePx.value.height / 2f, palette.particleEffect, palette.maxParticles)

    var previewToken: Long
    // Delimiter keys preview "1" instead of their letters. The digit preview shown later uses
    // spec.digit.
    val showCenter = if (spec.isDelimiterKey) "1" else spec.letters
    previewToken =
        latestShowPreview.value(showCenter, gx, gy)

    // The long-press coroutine sets these flags and the loop reads them; together they decide the
    // outcome on release.
    var longPressFired = false
    var swipeUpSwipeFired = false
    val longPressJob =
        coroutineScope.launch {
            delay(250L)
            if (!isActive) return@launch
            longPressFired = true
            keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, hostView, KeySoundType.NONE, false)
            // The letter preview is hidden through its own token first. Reassigning previewToken
            // makes later hides target the digit preview.
            latestHidePreview.value(previewToken)
            previewToken = latestShowPreview.value(spec.digit, gx, gy)
            latestOnSecondary.value()
        }

    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer is missing from the event, the loop ends as if it were released.
        val down = event.changes.firstOrNull { it.id == first.id } ?: break
        if (!down.pressed) {
            down.consume()
            break
        }
        val totalDx = down.position.x - first.position.x
        val totalDy = down.position.y - first.position.y
        val swipeUpArmedNow =
            totalDy <= -swipeUpThresholdPx && kotlin.math.abs(totalDy) > kotlin.math.abs(totalDx)
        // Once the long press has fired, swipe state is frozen. Before that, sliding back down
        // disarms it, so release taps instead.
        if (swipeUpArmedNow != swipeUpArmed.value && !longPressFired) {
            swipeUpArmed.value = swipeUpArmedNow
            if (swipeUpArmedNow) {
                longPressJob.cancel()
                keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, hostView, KeySoundType.NONE, false)
                latestHidePreview.value(previewToken)
                previewToken = latestShowPreview.value(spec.digit, gx, gy)
            }
        }
        // A sideways drag beyond 1.4 widths (112 px for an 80 px key) cancels the commit. The flag
        // stays set even if the finger returns.
        if (kotlin.math.abs(totalDx) > keySizePx.value.width * 1.4f &&
            !swipeUpArmedNow
        ) {
            swipeUpSwipeFired = true
        }
        down.consume()
    }
    longPressJob.cancel()
    pressed.value = false
    // The swipe enters the secondary action only if still armed at release and the long press has
    // not already called it.
    val swipeUpEnterSecondary = swipeUpArmed.value && !longPressFired
    swipeUpArmed.value = false
    val tapAlreadyFired = longPressFired || swipeUpSwipeFired
    if (!tapAlreadyFired) {
        if (swipeUpEnterSecondary) {
            latestOnSecondary.value()
        } else {
            latestOnTap.value()
        }
    }
    // The delayed hide uses the final token, so whichever preview is current gets removed.
    coroutineScope.launch {
        delay(KeyRoleResolver.CHAR_PREVIEW_VISIBLE_MS)
        latestHidePreview.value(previewToken)
    }
}
