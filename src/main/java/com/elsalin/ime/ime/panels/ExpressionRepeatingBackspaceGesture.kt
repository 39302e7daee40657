/*
 * Drives one backspace press from down to release. It sets the pressed state and plays touch-down
 * feedback first, then starts a repeat coroutine, then waits for the same pointer to lift. The
 * finally block clears the pressed state and cancels repeating, even when the gesture is
 * cancelled.
 */
package com.elsalin.ime.ime.panels

import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.elsalin.ime.ime.HapticTier
import com.elsalin.ime.ime.KeyFeedbackTrigger
import com.elsalin.ime.ime.KeySoundType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.handleBackspaceGesture(
    feedback: KeyFeedbackTrigger,
    view: View,
    outerScope: CoroutineScope,
    pressed: MutableState<Boolean>,
    currentOnBackspace: State<() -> Unit>
) {
    // Passing requireUnconsumed = false lets the press start even if another handler already
    // consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    pressed.value = true
    feedback.onTouchFeedback(
        tier = HapticTier.FUNCTION_KEY,
        view = view,
        soundType = KeySoundType.DELETE,
        markAsTouchDown = true
    )
    // Shared with repeatBackspace, which sets it once the hold delay passes; it is read after
    // release to decide whether the tap still deletes.
    val repeatStarted = Ref.BooleanRef()
    val repeatJob = outerScope.launch {
        repeatBackspace(
            repeatStarted = repeatStarted,
            feedback = feedback,
            view = view,
            currentOnBackspace = currentOnBackspace
        )
    }
    try {
        var pointerEvent = awaitPointerEvent()
        while (true) {
            // If no change remains for the original pointer id, the loop treats it as a release
            // and ends.
            val change = pointerEvent.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                change.consume()
                break
            }
            pointerEvent = awaitPointerEvent()
        }
    } finally {
        pressed.value = false
        repeatJob.cancel()
    }
    // A short tap that never reached auto-repeat still deletes once.
    if (!repeatStarted.element) {
        currentOnBackspace.value.invoke()
    }
}
