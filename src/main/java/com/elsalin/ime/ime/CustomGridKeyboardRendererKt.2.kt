package com.elsalin.ime.ime

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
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
import com.elsalin.ime.ui.theme.LocalThemeVisualEffectBus
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.SpacebarMascotContent
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope

/**
 * 共用空格键：轻点、左右滑动移光标；长按按设置触发语音输入、光标板或语言切换。
 */
@Composable
private fun SharedSmartSpaceCell(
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
    val touchSlopPx = with(density) { 28.dp.toPx() }
    val slideActivatePx = with(density) { 10.dp.toPx() }
    val slideStepPx = with(density) { 11.dp.toPx() }
    // pointerInput(Unit) never restarts, so callbacks and the action are read through updated
    // state to pick up the latest values.
    val tap = rememberUpdatedState(onTap)
    val move = rememberUpdatedState(onSlideDx)
    val lang = rememberUpdatedState(onLanguageLongPress)
    val beginVoice = rememberUpdatedState(onBeginVoiceHold)
    val endVoice = rememberUpdatedState(onEndVoiceHold)
    val myAction = rememberUpdatedState(longPressAction)
    val isPressed = remember { mutableStateOf(false) }
    val isSliding = remember { mutableStateOf(false) }
    val isVoiceHold = remember { mutableStateOf(false) }

    Box(
        modifier
            .pointerInput(Unit) {
                coroutineScope {
                    awaitEachGesture {
                        // The press registers even if another handler already consumed the down.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        onPressAt()
                        trigger.tryPerform(view, TypeFreeHapticRole.Key, down.position)
                        isPressed.value = true
                        isSliding.value = false
                        isVoiceHold.value = false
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
                                    // The wait shrinks as events arrive, so the long press still
                                    // fires a fixed time after the down. For example, with a 400
                                    // ms timeout, a down at 1000 and a move at 1250 leave a 150 ms
                                    // wait. A non-positive wait returns null at once.
                                    withTimeoutOrNull(longPressAt - lastUptime) { awaitPointerEvent() }
                                }
                                if (event == null) {
                                    // A null event means the timer ran out. After this, waits have
                                    // no timeout, so the long-press action runs at most once per
                                    // gesture.
                                    longPressed = true
                                    when (myAction.value) {
                                        SpaceLongPressAction.VoiceHold -> {
                                            isVoiceHold.value = true
                                            beginVoice.value()
                                        }
                                        // Cursor-pad mode starts sliding without any sideways
                                        // movement.
                                        SpaceLongPressAction.CursorPad -> isSliding.value = true
                                        else -> lang.value()
                                    }
                                    continue
                                }
                                // If the original pointer is no longer in the event, the gesture
                                // ends without a tap.
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                lastUptime = change.uptimeMillis
                                if (change.pressed) {
                                    if (!isSliding.value && !isVoiceHold.value &&
                                        abs(change.position.x - down.position.x) > slideActivatePx
                                    ) {
                                        isSliding.value = true
                                        // The anchor resets at activation, so the first cursor
                                        // step needs a full step beyond the 10 dp threshold.
                                        anchorX = change.position.x
                                    }
                                    if (isSliding.value) {
                                        // 每移过一个步长，光标移动一格
                                        val steps = ((change.position.x - anchorX) / slideStepPx).toInt()
                                        if (steps != 0) {
                                            move.value(steps)
                                            // Only whole steps are taken from the anchor. The 3 px
                                            // left over in the example above carries into the next
                                            // move.
                                            anchorX += steps * slideStepPx
                                            trigger.tryPerform(view, TypeFreeHapticRole.SlideTick, change.position)
                                        }
                                        // Moves are consumed only while sliding, which keeps other
                                        // handlers from reacting to the drag.
                                        change.consume()
                                    }
                                    continue
                                }
                                // Horizontal moves past 10 dp have already become a slide, so the
                                // 28 dp slop only limits other directions.
                                val isTap = !longPressed && !isSliding.value &&
                                    (change.position - down.position).getDistance() < touchSlopPx
                                if (isVoiceHold.value) {
                                    endVoice.value()
                                    isVoiceHold.value = false
                                } else if (isTap) {
                                    tap.value()
                                }
                                break
                            }
                        } finally {
                            // This covers cancellation and the lost-pointer break, so a started
                            // voice hold always gets its end call. The normal release path clears
                            // the flag first, so the end call is not made twice.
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
        // The listening look needs both the local hold and the caller's voice-active flag.
        val activeVoice = isVoiceHold.value && isVoiceActive
        // Unspecified means the theme gives no spacebar colour, so the key cap colour is used.
        val baseFill = if (palette.spaceBarBg != Color.Unspecified) palette.spaceBarBg else palette.keyCapBg
        val fillColor = when {
            activeVoice -> TypeFreeEmerald.copy(alpha = 0.22f)
            isPressed.value -> palette.keyCapPressedBg
            else -> baseFill
        }
        val textCol = when {
            activeVoice -> TypeFreeEmerald
            palette.spaceBarText != Color.Unspecified -> palette.spaceBarText
            // The muted colour is used only when disabled and not sliding.
            !enabled && !isSliding.value -> palette.keyTextMuted
            else -> palette.keyTextPrimary
        }
        val appLang = LocalAppLanguage.current
        val schemeLabel = when {
            activeVoice -> tr("🎙 聆听中", "🎙 Listening", "🎙 聆聽中")
            isSliding.value -> tr("‹ 滑动移光标 ›", "‹ Slide ›", "‹ 移游標 ›")
            showSchemeLabel -> schemeName?.takeIf { it.isNotBlank() }
                ?: AppStrings.inputSchemeLabel(scheme, appLang, doublePinyinLayout)
            else -> "English"
        }
        ThemedKeycapSurface(
            isPressed.value,
            true,
            fillColor = fillColor,
            borderColor = palette.keyBorder.copy(alpha = 0.58f),
            glowColor = palette.keyShadow,
        ) {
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
