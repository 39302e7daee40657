/*
 * Decides when the picker may be shown while the setup flow is on step 0, and shows it, first
 * moving focus to an anchor view when one is available. The gate functions check a snapshot of the
 * state. A Session applies them: the auto path waits a settle delay and checks again through
 * callbacks, and the manual path checks once. Both paths end in dispatchFocusHandshake, which
 * keeps timing state across calls to drop repeat dispatches. It asks the anchor for focus and
 * shows the picker after a short posted delay, or shows it at once when there is no attached
 * anchor or posting fails.
 */
package com.elsalin.ime.ui.screens

import kotlin.math.max
import kotlinx.coroutines.delay

object ImePickerFocusCoordinator {
    const val FOCUS_HANDSHAKE_DELAY_MS = 80L
    const val DEDUPE_COOLDOWN_MS = 500L
    const val AUTO_TRIGGER_SETTLE_DELAY_MS = 320L

    enum class DispatchOutcome {
        DISPATCHED_WITH_FOCUS_HANDSHAKE,
        DISPATCHED_FALLBACK_DIRECT,
        BLOCKED_BY_GATE,
        DEDUPLICATED
    }

    data class GateState(
        val currentStep: Int,
        val autoTriggerPending: Boolean,
        val isWindowFocused: Boolean,
        val isResumed: Boolean,
        val isImeEnabled: Boolean,
        val isImeSelected: Boolean
    )

    /**
     * Every condition must hold, so a window without focus or an activity that is not resumed
     * blocks the trigger just as an unselected step does.
     */
    fun canAutoTrigger(state: GateState): Boolean {
        return state.currentStep == 0 &&
            state.autoTriggerPending &&
            state.isWindowFocused &&
            state.isResumed &&
            state.isImeEnabled &&
            !state.isImeSelected
    }

    /**
     * Unlike the auto gate, this ignores the pending flag, window focus and resume state.
     */
    fun canManualTrigger(currentStep: Int, isImeEnabled: Boolean, isImeSelected: Boolean): Boolean {
        return currentStep == 0 && isImeEnabled && !isImeSelected
    }

    fun shouldMountHiddenFocusAnchor(currentStep: Int, isImeSelected: Boolean): Boolean {
        return currentStep == 0 && !isImeSelected
    }

    interface FocusAnchor {
        fun requestFocus(): Boolean
        fun postDelayed(delayMs: Long, action: () -> Unit): Boolean
        /**
         * Anchors that do not override this are always treated as attached.
         */
        fun isAttached(): Boolean = true
    }

    /**
     * The default clock is based on System.nanoTime, which is monotonic, so changes to the wall
     * clock do not shorten or stretch the cooldowns.
     */
    class Session(
        val settleDelayMs: Long = AUTO_TRIGGER_SETTLE_DELAY_MS,
        val focusHandshakeDelayMs: Long = FOCUS_HANDSHAKE_DELAY_MS,
        val dedupeCooldownMs: Long = DEDUPE_COOLDOWN_MS,
        private val clockMs: () -> Long = { System.nanoTime() / 1_000_000L }
    ) {
        private var lastDispatchAtMs: Long = 0L
        private var hasDispatchedOnce: Boolean = false
        private var handshakeInFlight: Boolean = false

        val isHandshakeInFlight: Boolean
            get() = handshakeInFlight

        suspend fun runAutoTriggerWhenSettled(
            initialState: GateState,
            recheckState: () -> GateState,
            onConsumePending: () -> Unit,
            anchorProvider: () -> FocusAnchor?,
            shouldStillShowPicker: () -> Boolean = { true },
            showPicker: () -> Unit,
            delayFn: suspend (Long) -> Unit = { delay(it) }
        ): DispatchOutcome {
            if (!canAutoTrigger(initialState)) {
                // The pending flag is consumed only when the failure is lasting (IME already
                // selected, or no longer on step 0). A failure caused by lost focus or a paused
                // activity leaves it pending for a later attempt.
                if (
                    initialState.autoTriggerPending &&
                    (initialState.isImeSelected || initialState.currentStep != 0)
                ) {
                    onConsumePending()
                }
                return DispatchOutcome.BLOCKED_BY_GATE
            }

            delayFn(settleDelayMs)

            // The state may change during the settle delay, so the gate is checked again on fresh
            // state.
            val recheckedState = recheckState()
            if (!canAutoTrigger(recheckedState)) {
                if (
                    recheckedState.autoTriggerPending &&
                    (recheckedState.isImeSelected || recheckedState.currentStep != 0)
                ) {
                    onConsumePending()
                }
                return DispatchOutcome.BLOCKED_BY_GATE
            }

            // The flag is consumed before dispatch, so even a DEDUPLICATED result clears it.
            onConsumePending()
            return dispatchFocusHandshake(
                anchor = anchorProvider(),
                shouldStillShowPicker = shouldStillShowPicker,
                showPicker = showPicker
            )
        }

        fun triggerManual(
            currentStep: Int,
            isImeEnabled: Boolean,
            isImeSelected: Boolean,
            onClearPendingAuto: () -> Unit = {},
            anchor: FocusAnchor?,
            shouldStillShowPicker: () -> Boolean = { true },
            showPicker: () -> Unit
        ): DispatchOutcome {
            if (!canManualTrigger(currentStep, isImeEnabled, isImeSelected)) {
                return DispatchOutcome.BLOCKED_BY_GATE
            }
            onClearPendingAuto()
            return dispatchFocusHandshake(
                anchor = anchor,
                shouldStillShowPicker = shouldStillShowPicker,
                showPicker = showPicker
            )
        }

        fun dispatchFocusHandshake(
            anchor: FocusAnchor?,
            shouldStillShowPicker: () -> Boolean = { true },
            showPicker: () -> Unit
        ): DispatchOutcome {
            val now = clockMs()
            // With the defaults this is max(500, 80 * 4 = 320) = 500 ms.
            val handshakeTimeoutMs = max(dedupeCooldownMs, focusHandshakeDelayMs * 4)
            if (handshakeInFlight) {
                val elapsed = now - lastDispatchAtMs
                // An in-flight handshake older than the timeout is treated as stale and cleared. A
                // negative elapsed time also falls outside the range.
                if (elapsed in 0..<handshakeTimeoutMs) {
                    return DispatchOutcome.DEDUPLICATED
                }
                handshakeInFlight = false
            }
            if (hasDispatchedOnce) {
                val elapsed = now - lastDispatchAtMs
                // Example: with a dispatch at 1000 ms, a call at 1300 ms gives an elapsed time of
                // 300, which lies in 0..<500, so the call is dropped. A call at 1500 ms goes
                // ahead.
                if (elapsed in 0..<dedupeCooldownMs) {
                    return DispatchOutcome.DEDUPLICATED
                }
            }

            // These are recorded before either path runs, so the direct fallback also starts the
            // cooldown.
            hasDispatchedOnce = true
            lastDispatchAtMs = now

            if (anchor == null || !anchor.isAttached()) {
                if (shouldStillShowPicker()) {
                    showPicker()
                }
                return DispatchOutcome.DISPATCHED_FALLBACK_DIRECT
            }

            val hasRequestedAnchorFocus = anchor.requestFocus()
            // This is set before posting so that calls made during the delay are deduplicated. The
            // posted action clears it.
            handshakeInFlight = true
            val scheduled = anchor.postDelayed(focusHandshakeDelayMs) {
                handshakeInFlight = false
                if (!shouldStillShowPicker()) {
                    return@postDelayed
                }
                // Focus is asked for again only if the first request failed and the anchor is
                // still attached.
                if (!hasRequestedAnchorFocus && anchor.isAttached()) {
                    anchor.requestFocus()
                }
                showPicker()
            }

            // If posting fails, the flag is reset and the picker is shown directly.
            if (!scheduled) {
                handshakeInFlight = false
                if (shouldStillShowPicker()) {
                    showPicker()
                }
                return DispatchOutcome.DISPATCHED_FALLBACK_DIRECT
            }

            return DispatchOutcome.DISPATCHED_WITH_FOCUS_HANDSHAKE
        }
    }
}
