package com.elsalin.ime.ime

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalView
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.LocalThemeVisualEffectBus
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.SpacebarMascotContent
import com.elsalin.ime.ui.theme.TypeFreeEmerald

private val T9_CELL_PAD = 1.8f.dp

private fun readT9DigitCharPressed(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeT9DigitCharPressed(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readT9DigitCharFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeT9DigitCharFlag(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Offset and IntSize pass through their packed Long form. Writing back a value that was read
 * restores the same state.
 */
private fun readT9DigitCharOffset(state: androidx.compose.runtime.MutableState<Offset>): Long {
    return state.value.packedValue
}

private fun writeT9DigitCharOffset(
    state: androidx.compose.runtime.MutableState<Offset>,
    value: Long,
) {
    state.value = Offset(value)
}

private fun readT9DigitCharSize(state: androidx.compose.runtime.MutableState<IntSize>): Long {
    return state.value.packedValue
}

private fun writeT9DigitCharSize(
    state: androidx.compose.runtime.MutableState<IntSize>,
    value: Long,
) {
    state.value = IntSize(value)
}

/** 读取空格键按下状态。 */
private fun readT9SpacePressed(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

/** 读取空格键滑动状态。 */
private fun readT9SpaceSliding(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

/** 读取空格长按语音状态。 */
private fun readT9SpaceVoiceActive(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * 绘制空格键。
 */
@Composable
private fun T9SpaceKey(
    label: String,
    isComposing: Boolean,
    action: SpaceLongPressAction = SpaceLongPressAction.VOICE_HOLD,
    /** 是否允许显示长按语音状态。 */
    voiceEnabled: Boolean = false,
    onTap: (() -> Unit)?,
    onCursor: (Int) -> Unit,
    onLongPress: (() -> Unit)? = null,
    onRelease: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val bus = LocalThemeVisualEffectBus.current
    val metrics = LocalKeyboardMetrics.current
    val haptic = LocalView.current
    val triggerKeyFeedback = LocalKeyFeedbackTrigger.current
    val density = LocalDensity.current
    // Both slops are converted with the current density, so a density change gives new pixel
    // values and a new handler. Release slop is 1dp wider than press slop.
    val tapSlopPressPx = with(density) { 10.dp.toPx() }
    val tapSlopReleasePx = with(density) { 11.dp.toPx() }
    // The handler is long-lived. Wrapping these values lets it read the latest callbacks and flags
    // without being rebuilt on each recomposition.
    val currentOnTap = rememberUpdatedState(onTap)
    val currentOnCursor = rememberUpdatedState(onCursor)
    val currentIsComposing = rememberUpdatedState(isComposing)
    val currentAction = rememberUpdatedState(action)
    val currentOnLongPress = rememberUpdatedState(onLongPress)
    val currentOnRelease = rememberUpdatedState(onRelease)

    // These states are owned here and written by the pointer handler. Reading them below makes the
    // key redraw when a gesture changes them.
    val pressed = remember { mutableStateOf(false) }
    val isCursorMode = remember { mutableStateOf(false) }
    val isVoiceActive = remember { mutableStateOf(false) }

    // State holders are stable across recompositions. The handler is rebuilt only when the
    // feedback trigger, view, slop pixels or bus change.
    val pointerHandler = remember(
        triggerKeyFeedback,
        haptic,
        currentIsComposing,
        currentAction,
        currentOnLongPress,
        tapSlopPressPx,
        tapSlopReleasePx,
        currentOnCursor,
        currentOnRelease,
        bus,
        currentOnTap,
    ) {
        spaceKeyPointerHandler(
            triggerKeyFeedback = triggerKeyFeedback,
            haptic = haptic,
            tapSlopPressPx = tapSlopPressPx,
            tapSlopReleasePx = tapSlopReleasePx,
            bus = bus,
            pressed = pressed,
            isCursorMode = isCursorMode,
            isVoiceActive = isVoiceActive,
            currentIsComposing = currentIsComposing,
            currentAction = currentAction,
            currentOnLongPress = currentOnLongPress,
            currentOnCursor = currentOnCursor,
            currentOnRelease = currentOnRelease,
            currentOnTap = currentOnTap,
        )
    }

    Box(
        modifier = modifier
            .pointerInput(Unit, pointerHandler)
            .padding(T9_CELL_PAD),
    ) {
        // 语音状态只在允许语音时显示
        val voiceActive = readT9SpaceVoiceActive(isVoiceActive) && voiceEnabled
        // Voice state wins over pressed, then a theme spacebar colour, then the default keycap
        // colour. Unspecified means the theme sets no spacebar colour.
        val bg = when {
            voiceActive -> TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.22f else 0.14f)
            readT9SpacePressed(pressed) -> palette.keyCapPressedBg
            palette.spaceBarBg != androidx.compose.ui.graphics.Color.Unspecified -> palette.spaceBarBg
            else -> palette.keyCapBg
        }
        val border = when {
            voiceActive -> TypeFreeEmerald.copy(alpha = 0.68f)
            else -> palette.keyBorder.copy(alpha = 0.7f)
        }
        val shownLabel = when {
            voiceActive -> tr("🎙 松手上屏", "🎙 Release", "🎙 放開上屏")
            readT9SpaceSliding(isCursorMode) -> tr("‹ 滑动 ›", "‹ Slide ›", "‹ 滑動 ›")
            else -> label
        }
        val labelColor = when {
            voiceActive -> if (palette.isDark) {
                Color(0xFF6EE7B7)
            } else {
                Color(0xFF047857)
            }
            isComposing || readT9SpaceSliding(isCursorMode) -> palette.primaryMicSolid
            palette.spaceBarText != androidx.compose.ui.graphics.Color.Unspecified -> palette.spaceBarText
            else -> palette.keyTextMuted
        }
        // Touch input comes from the Box's pointerInput, not from this surface.
        ThemedKeycapSurface(
            pressed = readT9SpacePressed(pressed),
            gestureActive = true,
            enabled = false,
            backgroundColor = bg,
            borderColor = border,
            shadowColor = palette.keyShadow,
        ) {
            SpacebarMascotContent(
                label = shownLabel,
                color = labelColor,
                fontSize = ((if (voiceActive) 12f else 13.5f) * metrics.keyFontScale).sp,
                fontWeight = if (voiceActive || isComposing) FontWeight.SemiBold else FontWeight.Medium,
                bold = voiceActive || readT9SpaceSliding(isCursorMode),
                palette = palette,
                keystrokeCounter = bus.keystrokeCounter,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}
