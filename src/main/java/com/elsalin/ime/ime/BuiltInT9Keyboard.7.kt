package com.elsalin.ime.ime

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.LocalThemeVisualEffectBus
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import kotlinx.coroutines.coroutineScope

private val T9_CELL_PAD = 1.8.dp

// Keycap with an optional top badge: a tap runs onTap, a swipe up opens the emoji panel.
@Composable
private fun T9SymbolEmojiKey(
    label: String,
    topBadge: String,
    background: Color,
    contentColor: Color,
    onTap: () -> Unit,
    onOpenEmoji: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val visuals = LocalThemeVisualEffectBus.current
    val metrics = LocalKeyboardMetrics.current
    val density = LocalDensity.current
    val trigger = LocalKeyFeedbackTrigger.current
    val view = LocalView.current
    val gestureSwipePx = with(density) { 18.dp.toPx() }
    // pointerInput(Unit) never restarts its block, so the callbacks are read through updated
    // state; otherwise the gesture would keep calling the lambdas from the first composition.
    val latestOnTap by rememberUpdatedState(onTap)
    val latestOnOpenEmoji by rememberUpdatedState(onOpenEmoji)
    var pressed by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .pointerInput(Unit) {
                coroutineScope {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the key react even when another handler
                        // has already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        var swipedUp = false
                        pressed = true
                        // Press feedback is sent on down. The matching release feedback is sent
                        // only for a tap, after onTap runs.
                        trigger.perform(actionId = "symbol", pressed = true, isEdit = true, hostView = view)
                        while (true) {
                            val event = awaitPointerEvent()
                            // If this pointer drops out of the event, the loop ends as a release,
                            // so the tap still runs unless a swipe already happened.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            val drag = change.position - down.position
                            // Screen y grows downward, so an upward swipe gives a negative drag.y.
                            // With a density of 2.75, the 18dp threshold is 49.5px. The swipedUp
                            // flag makes the emoji panel open at most once per gesture.
                            if (!swipedUp && drag.y < -gestureSwipePx) {
                                // Swiping up past the threshold opens the emoji panel instead of tapping.
                                swipedUp = true
                                // Clear the pressed look at once, while the finger may still be
                                // down.
                                pressed = false
                                change.consume()
                                trigger.perform(actionId = "emoji", pressed = false, isEdit = false, hostView = view)
                                latestOnOpenEmoji()
                            }
                        }
                        // The loop only ends on release. A swipe therefore never also fires a tap.
                        pressed = false
                        if (!swipedUp) {
                            latestOnTap()
                            trigger.perform(actionId = "symbol", pressed = false, isEdit = true, hostView = view)
                        }
                    }
                }
            }
            .padding(T9_CELL_PAD),
        contentAlignment = Alignment.TopStart,
    ) {
        ThemedKeycapSurface(
            pressed = pressed,
            enabled = true,
            false,
            backgroundColor = if (pressed) palette.keyCapPressedBg else background,
            borderColor = palette.keyBorder.copy(alpha = 0.7f),
            shadowColor = palette.keyShadow,
        ) {
            if (topBadge.isNotEmpty()) {
                Text(
                    text = topBadge,
                    color = palette.keyTextMuted.copy(alpha = 0.8f),
                    fontSize = (9f * metrics.widthScale).sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = palette.fontFamily,
                    lineHeight = (10.5f * metrics.widthScale).sp,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 2.5.dp),
                )
            }
            // When a badge is shown, the label moves down 3.5dp so it does not overlap the badge.
            Text(
                text = label,
                color = contentColor,
                fontSize = (14.2f * metrics.keyFontScale).sp,
                fontWeight = FontWeight.Medium,
                fontFamily = palette.fontFamily,
                maxLines = 1,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = if (topBadge.isNotEmpty()) 3.5.dp else 0.dp),
            )
        }
    }
}
