/*
 * Reads backspace gestures one after another from the pointer input, handing each to
 * backspaceGesture until the pointer-input coroutine is cancelled.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/** Backspace: tap deletes; hold repeats; swipe up triggers undo. */
internal suspend fun CoroutineScope.backspacePointerInput(
    pointerInput: PointerInputScope,
    keyFeedback: KeyFeedbackTrigger,
    hostView: View,
    swipeUpPx: Float,
    pressed: MutableState<Boolean>,
    latestBackspace: State<() -> Unit>,
    latestUndo: State<() -> Unit>,
) = pointerInput.awaitEachGesture {
    // The repeat job is launched in the receiver CoroutineScope, not in the pointer-event scope.
    backspaceGesture(
        scope = this@backspacePointerInput,
        keyFeedback = keyFeedback,
        hostView = hostView,
        swipeUpPx = swipeUpPx,
        pressed = pressed,
        latestBackspace = latestBackspace,
        latestUndo = latestUndo,
    )
}
