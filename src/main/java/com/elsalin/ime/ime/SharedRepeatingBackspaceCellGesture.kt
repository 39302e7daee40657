/*
 * For each pointer gesture on the backspace cell, builds a fresh SharedRepeatingBackspaceGesture
 * from the given callbacks, feedback, view and swipe threshold, and runs its invoke. The isHolding
 * and State holders are passed through, so every per-gesture instance uses the same objects.
 */
package com.elsalin.ime.ime

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * バックスペースセルのジェスチャーを1回ずつ待ち受け、呼び出し元のスコープと共に処理する。
 */
internal suspend fun CoroutineScope.sharedRepeatingBackspaceCellGesture(
    pointerInput: PointerInputScope,
    onPressAt: () -> Unit,
    keyFeedback: KeyFeedbackTrigger,
    hostView: View,
    swipeUpThresholdPx: Float,
    isHolding: MutableState<Boolean>,
    currentBs: State<() -> Unit>,
    currentSwipe: State<() -> Unit>,
) {
    // Saved here because inside the awaitEachGesture block the receiver is the gesture scope, not
    // this CoroutineScope.
    val scope = this
    // Repeats the block once per gesture until the pointer-input coroutine is cancelled.
    pointerInput.awaitEachGesture {
        with(
            SharedRepeatingBackspaceGesture(
                onPressAt = onPressAt,
                keyFeedback = keyFeedback,
                hostView = hostView,
                outer = scope,
                swipeUpThresholdPx = swipeUpThresholdPx,
                isHolding = isHolding,
                currentBs = currentBs,
                currentSwipe = currentSwipe,
            ),
        ) { invoke() }
    }
}
