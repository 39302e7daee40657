/*
 * Auto-repeat for a held backspace: waits 320 ms, then deletes with feedback every 48 ms until it
 * is cancelled or a swipe-up is flagged.
 */
package com.elsalin.ime.ime

import android.view.View

import androidx.compose.runtime.State

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.repeatBackspaceWhileHeld(
    swipedUp: Ref.BooleanRef,
    repeatStarted: Ref.BooleanRef,
    keyFeedback: KeyFeedbackTrigger,
    hostView: View,
    currentOnBackspace: State<() -> Unit>,
) {
    delay(320L)
    if (swipedUp.element) return
    // Once this is set, the gesture loop ignores swipes and skips its delete on release.
    repeatStarted.element = true
    while (isActive && !swipedUp.element) {
        keyFeedback.onTouchFeedback(
            HapticTier.CURSOR_TICK,
            hostView,
            KeySoundType.DELETE,
            true,
        )
        currentOnBackspace.value()
        delay(48L)
    }
}
