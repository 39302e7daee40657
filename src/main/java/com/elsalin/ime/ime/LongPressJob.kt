/*
 * Shares Ref holders with the touch handler, so cancellation, the fired flag and the preview token
 * are visible to both sides. Callbacks are read through State, so the lambdas current when the
 * delay ends are the ones invoked.
 */
package com.elsalin.ime.ime

import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Fires the long-press action of a character cell after a fixed delay,
 * unless the press was cancelled or already handled.
 */
private class LongPressJob(
    private val cancelled: Ref.BooleanRef,
    private val fired: Ref.BooleanRef,
    private val keyFeedback: KeyFeedbackTrigger,
    private val hostView: View,
    private val token: Ref.LongRef,
    private val currentPreviewEnd: State<((Long) -> Unit)?>,
    private val currentPreviewLong: State<String?>,
    private val currentPreviewStart: State<((String, Offset, IntSize) -> Long)?>,
    private val originInWin: MutableState<Offset>,
    private val capSizePx: MutableState<IntSize>,
    private val currentLong: State<(() -> Unit)?>,
) {
    suspend fun run() {
        // Cancelling the coroutine during this delay ends run with no effect.
        delay(250L)
        // Checked after the delay because either flag may change while suspended.
        if (cancelled.element || fired.element) return
        fired.element = true
        keyFeedback.onTouchFeedback(HapticTier.GESTURE_CONFIRM, hostView, KeySoundType.NONE, false)
        // Closes any preview under the current token before a long-press preview replaces it.
        currentPreviewEnd.value?.invoke(token.element)
        val previewLong = currentPreviewLong.value
        // Null or empty text skips the new preview, and token keeps its old value.
        if (!previewLong.isNullOrEmpty()) {
            // A null start callback stores 0 as the token.
            token.element = currentPreviewStart.value?.invoke(
                previewLong,
                originInWin.value,
                capSizePx.value,
            ) ?: 0L
        }
        // Runs even if no preview was opened.
        currentLong.value?.invoke()
    }
}
