/*
 * Handles one press on the mic button inside a pointer-input scope. Recording starts on touch-down
 * unless a hands-free recording is already running. Drag offsets then open and steer an arc of
 * translation targets, and release fires one end callback. Callbacks and settings arrive as State,
 * so each use reads the latest value.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ime.VoicePhase

internal suspend fun AwaitPointerEventScope.detectVoiceMicGesture(
    arcTriggerPx: Float,
    arcStepPx: Float,
    arcCancelPx: Float,
    currentPhaseState: State<VoicePhase>,
    currentOnMicDown: State<() -> Unit>,
    currentSettingsState: State<AppSettings>,
    currentOnEnterArc: State<(Boolean) -> Unit>,
    currentOnUpdateArc: State<(String, Boolean) -> Unit>,
    currentOnReleaseArc: State<() -> Unit>,
    currentOnFinishHandsFree: State<() -> Unit>,
    currentOnMicUp: State<() -> Unit>,
) {
    // 不延迟触发录音：检测到麦克风按下立即开始录音
    val down = awaitFirstDown(requireUnconsumed = false)
    // Consuming the down marks it as handled for other pointer handlers that only react to
    // unconsumed downs.
    down.consume()

    val phase = currentPhaseState.value
    // While processing, the press is swallowed and no callback fires at all.
    if (phase is VoicePhase.Processing) return
    val isHandsFree = phase is VoicePhase.Recording && phase.isHandsFree

    // In hands-free recording the recorder is already running, so a second mic-down is not sent.
    if (!isHandsFree) {
        currentOnMicDown.value.invoke()
    }

    val startPos = down.position
    var arcEntered = false
    val settings = currentSettingsState.value
    val targets = settings.translationTargets
        .takeIf { it.isNotEmpty() }
        ?: DefaultPresets.defaultTranslationTargets()
    // An empty target list falls back to the defaults. An active target missing from the list
    // starts the wheel at index 0.
    val activeIndex = targets.indexOf(settings.activeTranslateTarget).let { if (it < 0) 0 else it }

    while (true) {
        val event = awaitPointerEvent()
        // If the original pointer id is gone, any other change is tracked instead. An event with
        // no changes ends the loop like a release.
        val ptr = event.changes.firstOrNull { it.id == down.id } ?: event.changes.firstOrNull()
        if (ptr != null) {
            val dx = ptr.position.x - startPos.x
            val dy = ptr.position.y - startPos.y

            // Only vertical movement opens the arc. It opens once and stays open even if the
            // finger moves back.
            if (!arcEntered && ImeLogic.shouldEnterArcTranslate(dy, arcTriggerPx)) {
                arcEntered = true
                currentOnEnterArc.value.invoke(isHandsFree)
            }

            if (arcEntered) {
                val wheelIndex = ImeLogic.computeArcWheelIndex(
                    activeIndex,
                    targets.size,
                    dx,
                    arcStepPx,
                )
                // The index comes from activeIndex shifted by horizontal movement in arcStepPx
                // steps, and it is used directly to pick the target.
                val selectedTarget = targets[wheelIndex]
                val inCancelZone = ImeLogic.isInArcCancelZone(dy, arcCancelPx)
                currentOnUpdateArc.value.invoke(selectedTarget, inCancelZone)
            }

            // Tracking continues while any pointer is still pressed. On the final release, all
            // changes are consumed.
            if (event.changes.any { it.pressed }) continue
            event.changes.forEach { it.consume() }
            break
        } else {
            break
        }
    }

    // Arc release takes precedence, then hands-free finish, then a plain mic-up.
    if (arcEntered) {
        currentOnReleaseArc.value.invoke()
    } else if (isHandsFree) {
        currentOnFinishHandsFree.value.invoke()
    } else {
        currentOnMicUp.value.invoke()
    }
}
