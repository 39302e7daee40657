package com.elsalin.ime.ime

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import kotlinx.coroutines.coroutineScope

// This part of the T9 keyboard file holds the padding constant and the
// backspace key composable with its press handling.

private val T9_CELL_PAD = 1.8.dp

@Composable
private fun T9BackspaceKey(
    onBackspace: () -> Unit,
    onUndo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val density = LocalDensity.current
    val trigger = LocalKeyFeedbackTrigger.current
    val view = LocalView.current
    // Upward drag distance that turns a backspace press into an undo.
    val swipeUpThresholdPx = with(density) { 18.dp.toPx() }
    // The running gesture reads these holders, so it always calls the latest lambdas without
    // restarting.
    val currentOnBackspace = rememberUpdatedState(onBackspace)
    val currentOnUndo = rememberUpdatedState(onUndo)
    // Drives both the keycap's pressed state and its background colour.
    var pressed by remember { mutableStateOf(false) }

    // Keyed on the State holders, which stay the same across recompositions, so new callbacks
    // never rebuild the handler; only a new trigger, view or threshold does.
    val handleGesture = remember(trigger, view, swipeUpThresholdPx, currentOnBackspace, currentOnUndo) {
        PointerInputEventHandler {
            // Child coroutines the gesture starts finish or cancel together with this pointer
            // input.
            coroutineScope {
                t9BackspaceGesture(
                    trigger = trigger,
                    view = view,
                    swipeUpThresholdPx = swipeUpThresholdPx,
                    setPressed = { pressed = it },
                    onBackspace = currentOnBackspace,
                    onUndo = currentOnUndo,
                )
            }
        }
    }

    // pointerInput comes before padding, so touches on the padded gap between cells still reach
    // this key.
    Box(
        modifier = modifier
            .pointerInput(Unit, handleGesture)
            .padding(T9_CELL_PAD),
        contentAlignment = Alignment.TopStart,
    ) {
        ThemedKeycapSurface(
            pressed = pressed,
            enabled = true,
            lockedLayer = false,
            surfaceColor = if (pressed) palette.keyCapPressedBg else palette.keyCapSecondaryBg,
            borderColor = palette.keyBorder.copy(alpha = 0.7f),
            shadowColor = palette.keyShadow,
        ) {
            Icon(TypeFreeIcons.Backspace, "删除", Modifier.size(19.dp).align(Alignment.Center), palette.keyTextPrimary)
        }
    }
}
