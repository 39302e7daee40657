package com.elsalin.ime.ime.chrome

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.elsalin.ime.ime.VoicePhase

internal suspend fun AwaitPointerEventScope.voiceTriggerGesture(
    currentPhase: State<VoicePhase>,
    currentOnStart: State<() -> Unit>,
    currentOnFinish: State<() -> Unit>,
    currentOnRelease: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    // Touches are ignored while processing.
    val current = currentPhase.value
    if (current is VoicePhase.Processing) return
    // The phase is read once at press, so a change during the hold does not alter which callback
    // runs on lift.
    val handsFree = current is VoicePhase.Recording && current.isHandsFree
    // Press starts recording unless a hands-free recording is already running.
    if (!handsFree) currentOnStart.value()
    // Stay in this scope until the finger lifts, then react once.
    var event = awaitPointerEvent()
    while (event.changes.any { it.pressed }) event = awaitPointerEvent()
    event.changes.forEach { it.consume() }
    // In hands-free mode the press does nothing and the lift finishes; otherwise the press starts
    // and the lift releases.
    if (handsFree) currentOnFinish.value() else currentOnRelease.value()
}
