package com.elsalin.ime.ime

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private suspend fun PointerInputScope.clipboardRepeatingBackspaceGestures(
    pressed: MutableState<Boolean>,
    currentOnBackspace: State<() -> Unit>,
) {
    // Gives a scope to launch the repeat beside the pointer loop.
    coroutineScope {
        awaitEachGesture {
            // Accepts a down already consumed elsewhere, so backspace still fires.
            val down = awaitFirstDown(requireUnconsumed = false)
            pressed.value = true
            currentOnBackspace.value()
            val repeatJob = launch { repeatBackspace(currentOnBackspace) }
            try {
                // Keep repeating until the pointer that started the gesture is released or gone.
                do {
                    val event = awaitPointerEvent()
                    val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
                } while (pointer.pressed)
            } finally {
                // Runs even if the gesture is cancelled, so the repeat never outlives the press
                // and pressed never stays true.
                repeatJob.cancel()
                pressed.value = false
            }
        }
    }
}
