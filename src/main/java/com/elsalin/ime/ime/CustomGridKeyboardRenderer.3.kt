package com.elsalin.ime.ime

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Draws one interactive character cell.
 * It reads the palette, metrics, density, feedback trigger and host view,
 * keeps the press state, and routes touch input to the callbacks.
 */
@Composable
private fun GridInteractiveCharCell(
    label: String,
    previewLabel: String?,
    swipeLabel: String,
    previewLongPressLabel: String,
    showHint: Boolean = false,
    letterFontSizeSp: Long,
    letterFontWeight: FontWeight,
    isMicKey: Boolean = false,
    isUtilityKey: Boolean = false,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    onFirstTouch: () -> Unit,
    onCharPreviewStart: (String?, Offset, IntSize) -> Long,
    onCharPreviewEnd: (Long) -> Unit,
    onClick: () -> Unit,
    onSwipeUp: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val gridHaptic = LocalKeyFeedbackTrigger.current
    val view = LocalView.current
    val density = LocalDensity.current
    val swipeUpPx = with(density) { 18.dp.toPx() }
    val touchSlopPx = with(density) { 28.dp.toPx() }
    // These rememberUpdatedState reads let the remembered handler see the latest label, labels and
    // callbacks without restarting a gesture in progress.
    val label by rememberUpdatedState(label)
    val onClick by rememberUpdatedState(onClick)
    val onSwipeUp by rememberUpdatedState(onSwipeUp)
    val onLongPress by rememberUpdatedState(onLongPress)
    val currentOnCharPreviewStart by rememberUpdatedState(onCharPreviewStart)
    val currentOnCharPreviewEnd by rememberUpdatedState(onCharPreviewEnd)
    val previewSwipeLabel by rememberUpdatedState(swipeLabel)
    val previewLongPressLabel by rememberUpdatedState(previewLongPressLabel)
    val previewPress = remember { mutableStateOf(false) }
    val boundsInWindow = remember { mutableStateOf(Offset.Zero) }
    val sizePx = remember { mutableStateOf(IntSize.Zero) }
    // A tap commits the label, an upward swipe the swipe action, a hold the long-press action.
    val inputHandler = remember(gridHaptic, view, swipeUpPx, touchSlopPx, onFirstTouch) {
        PointerInputEventHandler {
            coroutineScope {
                awaitPointerEventScope {
                    while (true) {
                        val down = awaitFirstDown()
                        // Feedback and the preview start on the first down, before the gesture is
                        // known to be a tap, swipe or hold.
                        onFirstTouch()
                        gridHaptic.trigger(view)
                        previewPress.value = true
                        // The start callback returns a token that must be passed back to the end
                        // callback. It is reassigned whenever the preview label changes, so the
                        // finally block always closes the preview that is currently open.
                        var previewToken = currentOnCharPreviewStart(
                            label,
                            boundsInWindow.value,
                            sizePx.value,
                        )
                        var committedLongPress = false
                        var committedSwipeUp = false
                        var dragTriggered = false
                        var accumulatedDrag = Offset.Zero
                        // The hold timer runs beside the event loop in the same scope. A hold
                        // fires only if no drag passed the slop and no swipe-up was committed
                        // first.
                        val longPressJob = launch {
                            delay(viewConfiguration.longPressTimeoutMillis)
                            if (!dragTriggered && !committedSwipeUp) {
                                committedLongPress = true
                                // Closes the tap preview before opening the long-press preview, so
                                // only one preview is open at a time.
                                currentOnCharPreviewEnd(previewToken)
                                previewToken = currentOnCharPreviewStart(
                                    previewLongPressLabel,
                                    boundsInWindow.value,
                                    sizePx.value,
                                )
                                onLongPress()
                            }
                        }
                        try {
                            down.consume()
                            while (true) {
                                val event = awaitPointerEvent()
                                val change = event.changes.firstOrNull { it.id == down.id }
                                    ?: break
                                if (!change.pressed) {
                                    change.consume()
                                    break
                                }
                                accumulatedDrag += change.positionChange()
                                // The slop (28dp) is larger than the swipe threshold (18dp). An
                                // 20dp upward move therefore commits a swipe-up while the slop is
                                // not yet passed.
                                if (!dragTriggered &&
                                    (abs(accumulatedDrag.y) > touchSlopPx || abs(accumulatedDrag.x) > touchSlopPx)
                                ) {
                                    dragTriggered = true
                                    longPressJob.cancel()
                                }
                                // Y grows downward, so upward travel is negative. This check
                                // ignores dragTriggered, so a drag past the slop can still commit
                                // a swipe-up later.
                                if (!committedLongPress && !committedSwipeUp && -accumulatedDrag.y > swipeUpPx) {
                                    committedSwipeUp = true
                                    longPressJob.cancel()
                                    currentOnCharPreviewEnd(previewToken)
                                    previewToken = currentOnCharPreviewStart(
                                        previewSwipeLabel,
                                        boundsInWindow.value,
                                        sizePx.value,
                                    )
                                }
                                change.consume()
                            }
                        } finally {
                            longPressJob.cancel()
                            previewPress.value = false
                            currentOnCharPreviewEnd(previewToken)
                        }
                        when {
                            committedLongPress -> Unit
                            committedSwipeUp -> onSwipeUp()
                            !dragTriggered -> onClick()
                        }
                    }
                }
            }
        }
    }
    val lowercaseLabel = label.lowercase()
    val row = when {
        // The row index is only set for single characters in these sets. Everything else gets -1.
        lowercaseLabel.length == 1 && lowercaseLabel[0] in "qwertyuiop" -> 0
        lowercaseLabel.length == 1 && lowercaseLabel[0] in "asdfghjkl;" -> 1
        lowercaseLabel.length == 1 && lowercaseLabel[0] in "zxcvbnm" -> 2
        else -> -1
    }
    // Mic and utility keys take no accent. Otherwise the pair's first value is the container
    // color, the second the text color, with palette defaults when the accent is null.
    val keyAccent = if (isMicKey || isUtilityKey) null else palette.resolveKeyAccent(
        lowercaseLabel,
        row,
    )
    val containerColor = when {
        isMicKey -> palette.primaryMicSolid
        isUtilityKey -> palette.keyCapSecondaryBg
        else -> keyAccent?.first ?: palette.keyCapBg
    }
    val pressedColor = if (isMicKey) {
        palette.primaryMicSolid.copy(alpha = 0.85f)
    } else {
        palette.keyCapPressedBg
    }
    val textColor = when {
        isMicKey -> palette.onPrimaryMic
        isUtilityKey -> palette.keyCapSecondaryText
        else -> keyAccent?.second ?: palette.keyTextPrimary
    }
    // The input modifier comes before padding, so the touch area includes the padding. The
    // position and size are measured inside it and anchor the preview to the visible keycap.
    Box(
        modifier = modifier
            .pointerInput(Unit, inputHandler)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding)
            .onGloballyPositioned { coordinates ->
                boundsInWindow.value = coordinates.positionInWindow()
                sizePx.value = coordinates.size
            },
    ) {
        ThemedKeycapSurface(
            enabled = previewPress.value,
            secondary = isUtilityKey || isMicKey,
            primary = !isUtilityKey && !isMicKey,
            containerColor = if (previewPress.value) pressedColor else containerColor,
            borderColor = palette.keyBorder.copy(alpha = if (palette.isDark) 0.58f else 0.50f),
            shadowColor = palette.keyShadow,
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                BasicText(
                    text = label,
                    modifier = Modifier.align(Alignment.Center),
                    style = TextStyle(
                        color = textColor,
                        fontSize = letterFontSizeSp.toFloat().sp,
                        fontWeight = letterFontWeight,
                    ),
                )
                // The hint shows only when it is requested and there is a non-empty label.
                if (showHint && !previewLabel.isNullOrEmpty()) {
                    BasicText(
                        text = previewLabel,
                        modifier = Modifier.align(Alignment.TopEnd),
                        style = TextStyle(color = textColor),
                    )
                }
            }
        }
    }
}
