/*
 * Switches keyboard tabs on a horizontal swipe. Each gesture follows the pointer that went down
 * until it lifts, then passes the total dx and dy and the threshold to ImeLogic, and only a
 * non-null next tab reaches the select callback, read through State so the latest lambda runs.
 */
package com.elsalin.ime.ime.chrome

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ime.KeyboardTabMode

internal class TabSwipeHandler(
    private val swipeThresholdPx: Float,
    private val currentTab: State<KeyboardTabMode>,
    private val currentOnSelectTab: State<(KeyboardTabMode) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            var last = down.position
            while (true) {
                val event = awaitPointerEvent()
                // If the first pointer is missing from an event, the gesture ends early and is
                // measured from its last known position.
                val trackedChange = event.changes.firstOrNull { it.id == down.id } ?: break
                last = trackedChange.position
                if (!trackedChange.pressed) break
            }
            // For example, a down at x 100 and a lift at x 20 gives dx of -80, which ImeLogic
            // compares against swipeThresholdPx.
            val dx = last.x - down.position.x
            val dy = last.y - down.position.y
            ImeLogic.resolveNextTabByHorizontalSwipe(currentTab.value, dx, dy, swipeThresholdPx)
                ?.let { currentOnSelectTab.value(it) }
        }
    }
}
