/*
 * Runs the backspace key's gesture handling on one pointer input scope, passing each gesture in
 * turn to handleBackspaceGesture along with the key's feedback, thresholds and state holders.
 */
package com.elsalin.ime.ime

import android.view.View

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.awaitBackspaceGestures(
    pointerInput: PointerInputScope,
    keyFeedback: KeyFeedbackTrigger,
    hostView: View,
    swipeUpThresholdPx: Float,
    isHolding: MutableState<Boolean>,
    currentOnBackspace: State<() -> Unit>,
    currentOnSwipeUpAction: State<() -> Unit>,
) {
    // awaitEachGesture restarts the block after every gesture ends, so each press starts with
    // fresh flags; the receiver CoroutineScope is passed on because the pointer-event block cannot
    // itself launch the repeat coroutine.
    pointerInput.awaitEachGesture {
        handleBackspaceGesture(
            keyFeedback,
            hostView,
            this@awaitBackspaceGestures,
            swipeUpThresholdPx,
            isHolding,
            currentOnBackspace,
            currentOnSwipeUpAction,
        )
    }
}
