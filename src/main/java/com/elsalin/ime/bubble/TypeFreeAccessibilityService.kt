package com.elsalin.ime.bubble

import android.os.Handler
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Runs polished text insertion on [handler] and suspends until it finishes, falling back to
 * [BubbleInsertOutcome.COPIED_FALLBACK] when the insertion throws.
 */
suspend fun TypeFreeAccessibilityService.insertPolishedTextAsync(
    handler: Handler,
    polishedText: String,
    expectedFingerprint: InputTargetFingerprint?,
    expectedTargetKind: BubbleTargetKind?,
): BubbleInsertOutcome = suspendCancellableCoroutine { cont ->
    val runnable =
        Runnable {
            val outcome =
                runCatching {
                    insertPolishedTextWithOutcome(
                        polishedText = polishedText,
                        expectedFingerprint = expectedFingerprint,
                        expectedTargetKind = expectedTargetKind,
                    )
                }.getOrElse { BubbleInsertOutcome.COPIED_FALLBACK }
            // The cancellation handler may not remove the runnable in time, so this check keeps a
            // cancelled caller from being resumed.
            if (cont.isActive) {
                cont.resume(outcome)
            }
        }
    handler.post(runnable)
    // This only drops a runnable that has not started yet. A runnable that is already running
    // still finishes, and the check above discards its result.
    cont.invokeOnCancellation { handler.removeCallbacks(runnable) }
}

/**
 * Runs the refresh on the handler's thread. If the refresh throws, it returns the last published
 * snapshot.
 */
suspend fun TypeFreeAccessibilityService.refreshFocusedInputStateAsync(
    handler: Handler,
    allowMultiWindowScan: Boolean,
): FocusedInputSnapshot = suspendCancellableCoroutine { cont ->
    val runnable =
        Runnable {
            val snapshot =
                runCatching { refreshFocusedInputState(allowMultiWindowScan = allowMultiWindowScan) }
                    .getOrElse { TypeFreeBubbleController.focusedInput.value }
            if (cont.isActive) {
                cont.resume(snapshot)
            }
        }
    handler.post(runnable)
    cont.invokeOnCancellation { handler.removeCallbacks(runnable) }
}
