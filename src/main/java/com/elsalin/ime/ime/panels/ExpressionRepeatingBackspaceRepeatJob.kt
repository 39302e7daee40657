/*
 * Auto-repeat loop for a held backspace that runs until handleBackspaceGesture cancels it. After
 * 320 ms it deletes every 52 ms, so a two-second hold gives 33 deletions.
 */
package com.elsalin.ime.ime.panels

import android.view.View
import androidx.compose.runtime.State
import com.elsalin.ime.ime.HapticTier
import com.elsalin.ime.ime.KeyFeedbackTrigger
import com.elsalin.ime.ime.KeySoundType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.repeatBackspace(
    repeatStarted: Ref.BooleanRef,
    feedback: KeyFeedbackTrigger,
    view: View,
    currentOnBackspace: State<() -> Unit>
) {
    // Hold delay before auto-repeat starts, then repeat at a fixed interval.
    delay(320)
    // Set before the first repeat delete, so the release path does not add a tap delete.
    repeatStarted.element = true
    while (isActive) {
        feedback.onTouchFeedback(
            tier = HapticTier.CURSOR_TICK,
            view = view,
            soundType = KeySoundType.DELETE,
            markAsTouchDown = true
        )
        currentOnBackspace.value.invoke()
        delay(52)
    }
}
