/*
 * Runs backspace hold handling on the pointer input, one gesture at a time, for as long as this
 * suspend call stays active.
 */
package com.elsalin.ime.ime.chrome

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.backspaceHoldGestures(
    pointerInput: PointerInputScope,
    isHolding: MutableState<Boolean>,
    currentOnBackspace: State<() -> Unit>,
) {
    pointerInput.awaitEachGesture {
        // The receiver coroutine scope is passed along so that the repeating deletes run as a
        // separate coroutine beside the gesture.
        handleBackspaceHold(this@backspaceHoldGestures, isHolding, currentOnBackspace)
    }
}
