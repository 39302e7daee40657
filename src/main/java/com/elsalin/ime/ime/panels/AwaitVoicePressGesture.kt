/*
 * Handles one press of the voice button. It reads the voice phase at touch-down, then starts
 * recording or treats the press as a hands-free stop, waits for the lift, and calls finish or
 * release.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.elsalin.ime.ime.VoicePhase

internal suspend fun AwaitPointerEventScope.awaitVoicePressGesture(
    currentPhaseState: State<VoicePhase>,
    currentOnStart: State<() -> Unit>,
    currentOnFinish: State<() -> Unit>,
    currentOnRelease: State<() -> Unit>,
) {
    // Accepts the down even if another handler consumed it, and consumes it so others skip it.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()

    val phaseNow = currentPhaseState.value
    // While processing, the press is ignored and no callback runs.
    if (phaseNow is VoicePhase.Processing) return
    // During hands-free recording, the press means stop, so onStart is skipped.
    val handsFreeStop = phaseNow is VoicePhase.Recording && phaseNow.isHandsFree
    if (!handsFreeStop) {
        currentOnStart.value()
    }
    val downAt = System.currentTimeMillis()

    // Loops until the tracked pointer lifts or drops out of the event.
    while (true) {
        val ev = awaitPointerEvent()
        val ch = ev.changes.firstOrNull { it.id == down.id }
        if (ch == null || !ch.pressed) {
            ch?.consume()
            break
        }
    }
    val held = System.currentTimeMillis() - downAt
    if (handsFreeStop) {
        currentOnFinish.value()
    } else {
        // Both branches call onRelease, so hold time never changes the outcome.
        if (held >= 200L) {
            currentOnRelease.value()
        } else {
            // 按住未满 200ms：同样调用 onRelease
            currentOnRelease.value()
        }
    }
}
