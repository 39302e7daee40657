/*
 * Handles one backspace press. It deletes once on touch-down and starts a repeating deleter in the
 * outer scope. It then waits for release, clears the hold flag and cancels the repeater.
 */
package com.elsalin.ime.ime.chrome

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.handleBackspaceHold(
    outerScope: CoroutineScope,
    isHolding: MutableState<Boolean>,
    currentOnBackspace: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    isHolding.value = true
    currentOnBackspace.value() // 초기 타업
    // 반복 삭제는 제스처 스코프 밖의 바깥 스코프에서 실행합니다.
    val repeater = outerScope.launch { repeatBackspace(currentOnBackspace) }
    try {
        // 이 포인터가 올라가는 걸 기다리다가 repeater를 취소
        var event = awaitPointerEvent()
        // Keeps waiting while any pointer in the event is still pressed, so the hold ends only
        // when every finger has lifted.
        while (event.changes.any { it.pressed }) {
            event = awaitPointerEvent()
        }
        event.changes.forEach { it.consume() }
    } finally {
        isHolding.value = false
        repeater.cancel()
    }
}
