package com.elsalin.ime.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.ClipboardEntry
import com.elsalin.ime.ime.clipboard.ClipboardFilterTab
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Backspace key for the clipboard panel that deletes once per tap and repeats while held.
 */
@Composable
private fun ClipboardRepeatingBackspaceKey(onBackspace: () -> Unit) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // pointerInput(Unit) is never restarted, so the gesture loop reads the latest callback through
    // this state instead of capturing the first one.
    val currentOnBackspace by rememberUpdatedState(onBackspace)
    var pressed by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .width(46.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(9.dp))
            .background(if (pressed) palette.capsuleSelectedBg else palette.keyCapSecondaryBg)
            .border(1.dp, palette.keyBorder, RoundedCornerShape(9.dp))
            .pointerInput(Unit) {
                // awaitEachGesture runs in a restricted scope that cannot launch coroutines, so
                // this outer scope supplies launch for the repeat job.
                coroutineScope {
                    // A short tap deletes once; holding the key keeps deleting until release.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        var isLongPress = false
                        val loopJob = launch {
                            delay(KeyLongPressDelayMs)
                            // Set before the first delete so that releasing after the delay does
                            // not also add the single tap delete.
                            isLongPress = true
                            // The highlight only appears once the long press starts; a short tap
                            // never shows it.
                            pressed = true
                            currentOnBackspace()
                            while (true) {
                                delay(RepeatIntervalMs)
                                currentOnBackspace()
                            }
                        }
                        // Both release and cancellation end the gesture, and either one stops the
                        // repeat job below.
                        waitForUpOrCancellation()
                        // Cancel before reading isLongPress so the job cannot flip it or delete
                        // again after release.
                        loopJob.cancel()
                        pressed = false
                        if (!isLongPress) {
                            currentOnBackspace()
                        }
                        down.consume()
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            TypeFreeIcons.backspace,
            contentDescription = "退格删除",
            modifier = Modifier.size(16.dp),
            tint = palette.keyTextPrimary
        )
    }
}

private fun readPressed(state: MutableState<Boolean>): Boolean =
    state.value

private fun readColor(color: State<Color>): Color =
    color.value

private fun setFilterTab(state: MutableState<ClipboardFilterTab>, value: ClipboardFilterTab) {
    state.value = value
}

fun setSelectedEntry(state: MutableState<ClipboardEntry>, value: ClipboardEntry) {
    state.value = value
}

private fun setSelectedIndices(state: MutableState<Set<Int>>, value: Set<Int>) {
    state.value = value
}

private fun readFlag(state: State<Boolean>): Boolean =
    state.value

private fun readFloat(state: State<Float>): Float =
    state.value

fun readOnBackspace(state: State<() -> Unit>): () -> Unit = state.value

fun setPressed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
