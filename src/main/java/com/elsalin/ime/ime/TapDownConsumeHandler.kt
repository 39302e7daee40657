/*
 * Pointer handler that marks the first down of every gesture as consumed, so other handlers see
 * that down as already handled.
 */
package com.elsalin.ime.ime

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes the first pointer-down of each gesture. */
private object TapDownConsumeHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With requireUnconsumed = false, it still catches a down that another handler has
            // already consumed.
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
        }
    }
}
