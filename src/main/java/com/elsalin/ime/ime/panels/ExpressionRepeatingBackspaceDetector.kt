/*
 * Runs the backspace press handling once for every gesture. Each pointer down hands control to
 * handleBackspaceGesture until release, and the caller's coroutine scope is passed along so the
 * auto-repeat job can run alongside the pointer-event waiting.
 */
package com.elsalin.ime.ime.panels

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.elsalin.ime.ime.KeyFeedbackTrigger
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.detectBackspaceGestures(
    pointerInput: PointerInputScope,
    feedback: KeyFeedbackTrigger,
    view: View,
    pressed: MutableState<Boolean>,
    currentOnBackspace: State<() -> Unit>
) {
    pointerInput.awaitEachGesture {
        handleBackspaceGesture(
            feedback = feedback,
            view = view,
            outerScope = this@detectBackspaceGestures,
            pressed = pressed,
            currentOnBackspace = currentOnBackspace
        )
    }
}
