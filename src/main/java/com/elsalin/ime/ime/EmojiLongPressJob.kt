/*
 * Waits 250 ms, then opens the emoji panel with a gesture-confirm haptic unless the press was
 * cancelled or a gesture already fired; both flags are shared Ref objects the caller also reads
 * and writes.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class EmojiLongPressJob(
    private val cancelled: Ref.BooleanRef,
    private val gestureFired: Ref.BooleanRef,
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View,
    private val currentOnOpenEmojiState: State<() -> Unit>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(250L)
        if (!cancelled.element && !gestureFired.element) {
            // Setting the flag before the feedback and the callback stops any other gesture check
            // on this press from firing as well.
            gestureFired.element = true
            keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, hostView, KeySoundType.NONE, markAsTouchDown = true)
            currentOnOpenEmojiState.value.invoke()
        }
    }
}
