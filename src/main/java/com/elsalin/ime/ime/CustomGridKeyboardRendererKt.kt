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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Backspace keycap that repeats while held and fires a separate action on an upward swipe.
@Composable
private fun SharedRepeatingBackspaceCell(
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
    // Pointer positions are in pixels, so the 24 dp threshold is converted once here.
    val swipeUpThresholdPx = with(density) { 24.dp.toPx() }
    // Wrapped so the pointerInput(Unit) block, which is never restarted, still calls the latest
    // lambdas passed in.
    val currentBs by rememberUpdatedState(onBackspace)
    val currentSwipe by rememberUpdatedState(onSwipeUp)
    var isHolding by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .pointerInput(Unit) {
                // Gives launch a scope inside the gesture handler; the repeat job is a child and
                // ends with this input block.
                coroutineScope {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        onPressAt()
                        keyFeedback.onKeyPress(hostView)
                        isHolding = true
                        // One deletion fires at once, then after 400 ms one every 50 ms; a 1 s
                        // hold gives 1 + 13 = 14 deletions.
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
                            // No change for the first finger means its stream has ended, so the
                            // gesture stops.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            // An upward drag past the threshold switches from repeating backspace to the swipe action.
                            if (!swipedUp && down.position.y - change.position.y > swipeUpThresholdPx) {
                                // The flag makes the swipe action fire at most once per gesture.
                                swipedUp = true
                                repeatJob.cancel()
                                currentSwipe()
                            }
                            // Checked after the swipe test so a release that crosses the threshold
                            // still triggers it.
                            if (!change.pressed) break
                        }
                        // Cancelled on every exit; cancelling again after a swipe does nothing.
                        repeatJob.cancel()
                        isHolding = false
                    }
                }
            }
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
    ) {
        ThemedKeycapSurface(
            isHolding,
            true,
            backgroundColor = if (isHolding) palette.keyCapPressedBg else palette.keyCapSecondaryBg,
            borderColor = palette.keyBorder.copy(alpha = 0.65f),
            shadowColor = palette.keyShadow,
        ) {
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
                imageVector = TypeFreeIcons.Backspace,
                contentDescription = "Backspace",
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(18.dp),
                tint = palette.keyCapSecondaryText,
            )
        }
    }
}
