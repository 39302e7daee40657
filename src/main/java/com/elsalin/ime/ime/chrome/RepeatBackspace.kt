package com.elsalin.ime.ime.chrome

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** 누르자마자 첫 삭제가 일어난 뒤, 반복이 시작되기까지의 대기 시간(ms). */
private const val INITIAL_HOLD_DELAY_MS = 360L

/** 반복이 시작된 뒤 삭제 사이의 간격(ms). */
private const val REPEAT_INTERVAL_MS = 50L

/**
 * 백스페이스를 길게 누르는 동안 [INITIAL_HOLD_DELAY_MS]만큼 기다린 뒤,
 * 스코프가 활성 상태인 동안 [REPEAT_INTERVAL_MS]마다 [currentOnBackspace]를 호출합니다.
 * 손가락을 떼면 [handleBackspaceHold]가 이 코루틴을 취소합니다.
 */
internal suspend fun CoroutineScope.repeatBackspace(currentOnBackspace: State<() -> Unit>) {
    // The first delete already ran on press, so a hold of 460 ms gives three deletes: one at
    // press, one at 360 ms and one at 410 ms.
    delay(INITIAL_HOLD_DELAY_MS)
    while (isActive) {
        // Reads the state on every tick, so a callback swapped in during a hold is used from the
        // next delete on.
        currentOnBackspace.value()
        delay(REPEAT_INTERVAL_MS)
    }
}
