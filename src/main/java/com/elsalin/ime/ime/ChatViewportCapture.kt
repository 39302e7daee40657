/*
 * Requests a chat viewport capture from the accessibility service and returns the service's
 * outcome unchanged. It passes along the editor's privacy flags, the client's messages, an
 * optional redaction session and the stable-offset flag.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.bubble.TypeFreeAccessibilityService
import com.elsalin.ime.bubble.ViewportCaptureOutcome
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.privacy.RedactionSession

internal suspend fun VoiceController.captureChatViewport(
    packageName: String?,
    settings: AppSettings,
    isIncognitoMode: Boolean,
    hasSensitiveEditorContext: Boolean,
    ignoreChatContextForThisTurn: Boolean,
    clientMessages: List<String>,
    redactionSession: RedactionSession?,
    hasStableOffsets: Boolean
): ViewportCaptureOutcome {
    // Unlike the screenshot capture, this call sets allowLivePermissionPrompt to true. Any further
    // handling of these inputs happens inside the service.
    return TypeFreeAccessibilityService.captureChatViewportOutcomeIfAvailable(
        packageName = packageName,
        settings = settings,
        isIncognitoMode = isIncognitoMode,
        hasSensitiveEditorContext = hasSensitiveEditorContext,
        ignoreChatContextForThisTurn = ignoreChatContextForThisTurn,
        allowLivePermissionPrompt = true,
        clientMessages = clientMessages,
        redactionSession = redactionSession,
        hasStableOffsets = hasStableOffsets
    )
}
