package com.elsalin.ime.ime

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Waits 250ms on a held QWERTY char key, then, unless cancelled or already handled, confirms the
 * gesture, ends the current preview, shows the long-press badge preview and runs the long-press action.
 */
internal suspend fun runQwertyCharKeyLongPress(
    cancelled: Ref.BooleanRef,
    gestureFired: Ref.BooleanRef,
    keyFeedback: KeyFeedbackTrigger,
    hostView: View?,
    previewToken: Ref.LongRef,
    currentOnPreviewEnd: State<((Long) -> Unit)?>,
    currentLongPressBadge: State<String?>,
    currentOnPreviewStart: State<((String, Offset, IntSize) -> Long)?>,
    keyCapOriginInWindow: MutableState<Offset>,
    keyCapSizePx: MutableState<IntSize>,
    currentOnLongPress: State<(() -> Unit)?>,
) {
    // Both flags are read only after the 250ms hold, so any change to them during the wait still
    // counts.
    delay(250)
    if (!cancelled.element && !gestureFired.element) {
        // Set before any callback runs, so a repeated check treats the gesture as already handled.
        gestureFired.element = true
        keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, hostView, KeySoundType.NONE, false)
        // End the press-down preview before the badge preview starts.
        currentOnPreviewEnd.value?.invoke(previewToken.element)
        val badge = currentLongPressBadge.value
        // A badge preview is only started when the key has a badge.
        if (!badge.isNullOrEmpty()) {
            // The badge preview's token replaces the ended one, and is 0L when no start callback
            // is set.
            previewToken.element =
                currentOnPreviewStart.value?.invoke(
                    badge,
                    keyCapOriginInWindow.value,
                    keyCapSizePx.value,
                ) ?: 0L
        }
        // Runs whether or not a badge preview was shown.
        currentOnLongPress.value?.invoke()
    }
}
