/*
 * Waits briefly, then captures the base Full-Screen context and stores it in the shared Ref before
 * any further step. runPeekCapture can fall back on that stored context if its timeout fires
 * later. When a screenshot is enabled or custom-canvas OCR is needed, it also attempts a viewport
 * capture and merges the result into the base context. A viewport capture that fails or returns
 * null leaves the base context as the result.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.bubble.CapturedChatContext
import com.elsalin.ime.bubble.ChatScreenContextExtractor
import com.elsalin.ime.bubble.TypeFreeAccessibilityService
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Peek/lookup: re-runs the Full-Screen capture after a short delay and stores the resulting base
 * [CapturedChatContext] in [baseFullScreenCtx]. When a screenshot is to be sent or custom-canvas OCR is
 * needed, it also tries an on-demand viewport capture and merges that outcome into the Full-Screen context.
 */
internal suspend fun peekOutcomeContext(controller: VoiceController, baseFullScreenCtx: Ref.ObjectRef<CapturedChatContext>): CapturedChatContext {
            delay(240)
            // State and settings are read after the delay, so they reflect values at that moment,
            // not at the call.
            val s = controller.host.stateFlow.value
            val cfg = controller.host.repository.settings.value
            val isPwd = ImeLogic.isPasswordEditorInputType(s.currentInputType)
            // With simulated nodes present, the capture provider runs directly on the caller's
            // dispatcher.
            val peekCtx = if (TypeFreeAccessibilityService.debugSimulatedNodesForTest != null) {
                controller.jevChatContextCaptureProvider(
                    s.targetPackage,
                    s.targetAppName,
                    cfg,
                    s.isIncognitoMode,
                    isPwd,
                    false,
                    true,
                )
            } else {
                // The real capture runs on the Default dispatcher, off the caller's thread.
                withContext(Dispatchers.Default) {
                    fullScreenCapture(controller, s, cfg, isPwd)
                }
            }
            // Stored before the viewport step, so a timeout during that step still yields this
            // context.
            baseFullScreenCtx.element = peekCtx
            if (cfg.chatContextSendScreenshot ||
                ChatScreenContextExtractor.shouldTriggerOcrForCustomCanvas(peekCtx)
            ) {
                val ec = try {
                    controller.jevViewportOutcomeCaptureProvider(
                        s.targetPackage,
                        cfg,
                        s.isIncognitoMode,
                        isPwd,
                        false,
                        peekCtx.formattedMessages,
                        peekCtx.redactionSession,
                        true,
                        )
                } catch (ce: CancellationException) {
                    throw ce
                } catch (_: Throwable) {
                    null
                }
                if (ec != null) {
                    // Merges the viewport outcome into the base context instead of replacing it.
                    return peekCtx.withViewportOutcome(ec, s.targetPackage, s.targetAppName)
                }
            }
    return peekCtx
}
