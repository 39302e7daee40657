/*
 * Follows one touch on the voice panel until it lifts. It then turns the net movement from start
 * to last position into a possible keyboard tab switch, ignoring the path in between.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ime.KeyboardTabMode
import com.elsalin.ime.ime.VoicePhase

internal suspend fun AwaitPointerEventScope.detectVoiceSwipeToTab(
    swipeThresholdPx: Float,
    currentPhaseState: State<VoicePhase>,
    currentOnSwipeToTab: State<(KeyboardTabMode) -> Unit>,
) {
    // Downs already consumed, such as presses taken by the mic detector, are skipped.
    val down = awaitFirstDown(requireUnconsumed = true)
    val startPos = down.position
    var lastPos = startPos
    while (true) {
        val event = awaitPointerEvent()
        val ptr = event.changes.firstOrNull { it.id == down.id }
        if (ptr != null) {
            lastPos = ptr.position
            if (!ptr.pressed) break
        } else {
            break
        }
    }
    // The phase is checked only after release, so a swipe that ends during recording or processing
    // is dropped.
    if (currentPhaseState.value is VoicePhase.Recording ||
        currentPhaseState.value is VoicePhase.Processing
    ) {
        return
    }
    val dx = lastPos.x - startPos.x
    val dy = lastPos.y - startPos.y
    val nextTab = ImeLogic.resolveNextTabByHorizontalSwipe(
        KeyboardTabMode.VOICE,
        dx,
        dy,
        swipeThresholdPx,
    )
    // A null result means no switch.
    if (nextTab != null) {
        currentOnSwipeToTab.value.invoke(nextTab)
    }
}
