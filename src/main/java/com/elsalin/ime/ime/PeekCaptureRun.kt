/*
 * Runs the peek capture from peekOutcomeContext under a time limit, then publishes what it got and
 * starts the copilot inference. The Ref is shared state: peekOutcomeContext fills it as soon as
 * the base Full-Screen capture is done, so a timeout during the later viewport step can still use
 * that context. Whatever happens, the finally block clears the peek phase flag, updates the UI
 * state, requests an insets recompute and logs the outcome. Inference then runs unless the
 * coroutine was cancelled.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.bubble.CapturedChatContext
import com.elsalin.ime.diagnostics.ImeDiagnosticLogger
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the Full-Screen peek capture: [peekOutcomeContext] guarded by [withTimeoutOrNull] (falling back to
 * the base Full-Screen context on timeout), resets the UI state on cancellation, logs errors, publishes the
 * result to the UI state and the diagnostics log, and then runs the copilot inference.
 */
internal suspend fun runPeekCapture(controller: VoiceController, timeoutMs: Long, peekStartMs: Long, onRequestComputeInsets: () -> Unit) {
                // Stays unset if the timeout hits before the base capture finishes; peekRan is
                // then still null after the fallback.
                val baseFullScreenRef = Ref.ObjectRef<CapturedChatContext>()
                var peekRan: CapturedChatContext? = null
                var timedOut = false
                try {
                    // peekOutcomeContext always returns a non-null context, so null here can only
                    // mean the limit was reached.
                    peekRan = withTimeoutOrNull(timeoutMs) {
                        peekOutcomeContext(controller, baseFullScreenRef)
                    }
                    if (peekRan == null) {
                        // Timed out: use whatever base Full-Screen context was captured so far.
                        timedOut = true
                        peekRan = baseFullScreenRef.element
                    }
                } catch (ce: CancellationException) {
                    // Cancellation clears only the capturing flag and is rethrown, so the
                    // inference call at the end is skipped.
                    controller.host.stateFlow.update { s ->
                        s.copy(isFullScreenPeekCapturing = false)
                    }
                    throw ce
                } catch (t: Throwable) {
                    ImeDiagnosticLogger.record(
                        "JEV_PEEK",
                        "peek_error",
                        "err=" + ImeDiagnosticLogger.sanitizeThrowable(t),
                    )
                } finally {
                    controller.isPeekCapturePhaseActive = false
                    // Clamped so a wall clock that moved backwards logs 0 instead of a negative
                    // duration.
                    val durMs = (System.currentTimeMillis() - peekStartMs).coerceAtLeast(0L)
                    controller.host.stateFlow.update { s ->
                        if (peekRan != null) {
                            s.copy(
                                capturedChatContext = peekRan,
                                ignoreChatContextForThisTurn = false,
                                isFullScreenPeekCapturing = false,
                            )
                        } else {
                            s.copy(isFullScreenPeekCapturing = false)
                        }
                    }
                    onRequestComputeInsets()
                    // msgCount is -1 when nothing was captured.
                    ImeDiagnosticLogger.record(
                        "JEV_PEEK",
                        if (timedOut) "peek_timeout_reset" else "peek_end",
                        "durMs=$durMs timedOut=$timedOut msgCount=${peekRan?.messageCount ?: -1}",
                    )
                }
                controller.executeJevCopilotInferenceSuspend(false, fromFullScreenPeek = true)
}
