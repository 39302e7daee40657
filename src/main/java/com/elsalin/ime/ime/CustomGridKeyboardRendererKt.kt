/*
 * Two keyboard keycaps, backspace and space, each driven by a pointerInput gesture loop that calls
 * onPressAt and touch feedback on every first down. Each loop keeps per-gesture state in Compose
 * mutable state, and ThemedKeycapSurface reads that state for the pressed look and label.
 * Callbacks are wrapped with rememberUpdatedState, so the long-lived pointerInput(Unit) coroutine
 * always calls the latest lambdas. Backspace runs a repeating deletion job beside the pointer
 * loop. The space key times a long press against a fixed deadline, turns horizontal drags into
 * cursor steps, and resets its state in a finally block.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalThemeVisualEffectBus
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.SpacebarMascotContent
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Backspace keycap that repeats while held and fires a separate action on an upward swipe.
@Composable
internal fun SharedRepeatingBackspaceCell(
    swipeUpBadge: String,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    onPressAt: () -> Unit,
    onBackspace: () -> Unit,
    onSwipeUp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val density = LocalDensity.current
    val keyFeedback = LocalKeyFeedbackTrigger.current
    val hostView: View = LocalView.current
    // Swipe distance is measured as down.y minus current y; screen y grows downward, so a positive
    // value means the finger moved up.
    val swipeUpThresholdPx = with(density) { 24.dp.toPx() }
    // pointerInput(Unit) never restarts, so the gesture coroutine reads these holders instead of
    // the lambdas captured at first composition.
    val currentBs by rememberUpdatedState(onBackspace)
    val currentSwipe by rememberUpdatedState(onSwipeUp)
    var isHolding by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .pointerInput(Unit) {
                // coroutineScope lets the repeat job be launched alongside the suspended pointer
                // awaits.
                coroutineScope {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        onPressAt()
                        keyFeedback.onTouchFeedback(HapticTier.FUNCTION_KEY, hostView, KeySoundType.DELETE, true)
                        isHolding = true
                        // Deletes once at once, waits 400 ms, then deletes every 50 ms until
                        // cancelled; holding for 1 s gives deletions at 0, 400, 450, …, 1000 ms,
                        // 14 in all.
                        val repeatJob = launch {
                            currentBs()
                            delay(400L)
                            while (true) {
                                currentBs()
                                delay(50L)
                            }
                        }
                        var swipedUp = false
                        while (true) {
                            // Only the pointer that started the gesture is followed; if it is
                            // missing from an event, the loop ends as if released.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            // An upward drag past the threshold switches from repeating backspace to the swipe action.
                            if (!swipedUp && down.position.y - change.position.y > swipeUpThresholdPx) {
                                // The flag makes onSwipeUp fire at most once per gesture;
                                // deletions already made before the swipe are kept.
                                swipedUp = true
                                repeatJob.cancel()
                                currentSwipe()
                            }
                            // The release check comes after the swipe check, so a release event
                            // already past the threshold still triggers the swipe action.
                            if (!change.pressed) break
                        }
                        // Cancelling again covers plain release and the break path; cancelling an
                        // already cancelled job does nothing.
                        repeatJob.cancel()
                        isHolding = false
                    }
                }
            }
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
    ) {
        ThemedKeycapSurface(
            pressed = isHolding,
            backgroundColor = if (isHolding) palette.keyCapPressedBg else palette.keyCapSecondaryBg,
            borderColor = palette.keyBorder.copy(alpha = 0.65f),
            shadowColor = palette.keyShadow,
        ) {
            // Small corner badge showing the swipe-up hint text.
            Text(
                text = swipeUpBadge,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 1.5.dp, end = 3.dp),
                color = palette.keyCapSecondaryMuted.copy(alpha = 0.68f),
                fontSize = 8.sp,
                fontFamily = palette.fontFamily,
            )
            Icon(
                imageVector = TypeFreeIcons.backspace,
                contentDescription = "Backspace",
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(18.dp),
                tint = palette.keyCapSecondaryText,
            )
        }
    }
}

/**
 * 共用空格键：轻点、左右滑动移光标；长按按设置触发语音输入、光标板或语言切换。
 */
@Composable
internal fun SharedSmartSpaceCell(
    showSchemeLabel: Boolean,
    scheme: InputScheme,
    doublePinyinLayout: DoublePinyinLayout,
    schemeName: String?,
    enabled: Boolean,
    longPressAction: SpaceLongPressAction,
    isVoiceActive: Boolean,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    onPressAt: () -> Unit,
    onTap: () -> Unit,
    onSlideDx: (Int) -> Unit,
    onLanguageLongPress: () -> Unit,
    onBeginVoiceHold: () -> Unit,
    onEndVoiceHold: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val visualBus = LocalThemeVisualEffectBus.current
    val view = LocalView.current
    val trigger = LocalKeyFeedbackTrigger.current
    val density = LocalDensity.current
    // A release within 28 dp of the down point can count as a tap; a slide starts after 10 dp of
    // horizontal travel and moves the cursor one step per 11 dp.
    val touchSlopPx = with(density) { 28.dp.toPx() }
    val slideActivatePx = with(density) { 10.dp.toPx() }
    val slideStepPx = with(density) { 11.dp.toPx() }
    val tap = rememberUpdatedState(onTap)
    val move = rememberUpdatedState(onSlideDx)
    val lang = rememberUpdatedState(onLanguageLongPress)
    val beginVoice = rememberUpdatedState(onBeginVoiceHold)
    val endVoice = rememberUpdatedState(onEndVoiceHold)
    // The long-press action is read when the timer fires, so a settings change between gestures
    // takes effect without restarting input.
    val myAction = rememberUpdatedState(longPressAction)
    val isPressed = remember { mutableStateOf(false) }
    val isSliding = remember { mutableStateOf(false) }
    val isVoiceHold = remember { mutableStateOf(false) }

    Box(
        modifier
            .pointerInput(Unit) {
                coroutineScope {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the space key start a gesture even when
                        // the down was consumed elsewhere.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        onPressAt()
                        trigger.onTouchFeedback(HapticTier.FUNCTION_KEY, view, KeySoundType.SPACEBAR, true)
                        isPressed.value = true
                        isSliding.value = false
                        isVoiceHold.value = false
                        // The deadline is absolute; with a 500 ms timeout and a move at 300 ms,
                        // the next wait is only 200 ms.
                        val longPressAt = down.uptimeMillis + viewConfiguration.longPressTimeoutMillis
                        var lastUptime = down.uptimeMillis
                        var anchorX = down.position.x
                        var longPressed = false
                        try {
                            while (true) {
                                // 长按计时从按下算起，中途的移动事件不重置计时
                                val event = if (longPressed || isSliding.value) {
                                    awaitPointerEvent()
                                } else {
                                    withTimeoutOrNull(longPressAt - lastUptime) { awaitPointerEvent() }
                                }
                                // A null event means the deadline passed with no pointer event,
                                // which counts as the long press; continue goes back to untimed
                                // waiting.
                                if (event == null) {
                                    longPressed = true
                                    // VOICE_HOLD starts voice input; every other action value goes
                                    // to the language callback.
                                    when (myAction.value) {
                                        SpaceLongPressAction.VOICE_HOLD -> {
                                            isVoiceHold.value = true
                                            beginVoice.value()
                                        }
                                        else -> lang.value()
                                    }
                                    continue
                                }
                                // A lost pointer ends the gesture with no tap and no further
                                // callbacks.
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                // Each event moves lastUptime forward, shrinking the remaining
                                // long-press wait.
                                lastUptime = change.uptimeMillis
                                if (change.pressed) {
                                    // Sliding starts only on horizontal distance from the original
                                    // down point and never during a voice hold; the anchor resets
                                    // so steps count from where the slide began.
                                    if (!isSliding.value && !isVoiceHold.value &&
                                        abs(change.position.x - down.position.x) > slideActivatePx
                                    ) {
                                        isSliding.value = true
                                        anchorX = change.position.x
                                    }
                                    if (isSliding.value) {
                                        // 每移过一个步长，光标移动一格
                                        val steps = ((change.position.x - anchorX) / slideStepPx).toInt()
                                        if (steps != 0) {
                                            move.value(steps)
                                            anchorX += steps * slideStepPx
                                            trigger.onTouchFeedback(HapticTier.CURSOR_TICK, view, KeySoundType.NONE, false)
                                        }
                                        // Consuming slide moves keeps other handlers from acting
                                        // on the drag.
                                        change.consume()
                                    }
                                    continue
                                }
                                // A tap needs no long press, no slide and a release within the
                                // touch slop.
                                val isTap = !longPressed && !isSliding.value &&
                                    (change.position - down.position).getDistance() < touchSlopPx
                                // Clearing the flag here keeps the finally block from ending voice
                                // input a second time.
                                if (isVoiceHold.value) {
                                    endVoice.value()
                                    isVoiceHold.value = false
                                } else if (isTap) {
                                    tap.value()
                                }
                                break
                            }
                        } finally {
                            if (isVoiceHold.value) endVoice.value()
                            isPressed.value = false
                            isSliding.value = false
                            isVoiceHold.value = false
                        }
                    }
                }
            }
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
    ) {
        // The listening look needs both the local hold and the external isVoiceActive flag.
        val activeVoice = isVoiceHold.value && isVoiceActive
        // An unspecified space bar colour falls back to the normal keycap fill.
        val baseFill = if (palette.spaceBarBg != Color.Unspecified) palette.spaceBarBg else palette.keyCapBg
        val fillColor = when {
            activeVoice -> TypeFreeEmerald.copy(alpha = 0.22f)
            isPressed.value -> palette.keyCapPressedBg
            else -> baseFill
        }
        // Priority order: listening, palette space text colour, muted when disabled and not
        // sliding, otherwise primary text.
        val textCol = when {
            activeVoice -> TypeFreeEmerald
            palette.spaceBarText != Color.Unspecified -> palette.spaceBarText
            !enabled && !isSliding.value -> palette.keyTextMuted
            else -> palette.keyTextPrimary
        }
        val appLang = LocalAppLanguage.current
        // A null or blank scheme name falls back to the localized scheme label; with the scheme
        // label hidden, the key shows "English".
        val schemeLabel = when {
            activeVoice -> tr("🎙 聆听中", "🎙 Listening", "🎙 聆聽中")
            isSliding.value -> tr("‹ 滑动移光标 ›", "‹ Slide ›", "‹ 移游標 ›")
            showSchemeLabel -> schemeName?.takeIf { it.isNotBlank() }
                ?: AppStrings.inputSchemeLabel(scheme, appLang, doublePinyinLayout)
            else -> "English"
        }
        ThemedKeycapSurface(
            pressed = isPressed.value,
            backgroundColor = fillColor,
            borderColor = palette.keyBorder.copy(alpha = 0.58f),
            shadowColor = palette.keyShadow,
        ) {
            // The highlight flag is true while listening or sliding, and the keystroke counter
            // comes from the visual effect bus.
            SpacebarMascotContent(
                schemeLabel,
                textCol,
                11.5.sp,
                FontWeight.Medium,
                activeVoice || isSliding.value,
                palette,
                visualBus.keystrokeCounter,
                Modifier.align(Alignment.Center),
            )
        }
    }
}
