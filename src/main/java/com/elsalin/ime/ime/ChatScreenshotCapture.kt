/*
 * Forwards its arguments to the accessibility service's screenshot capture and returns the
 * service's three nullable results unchanged.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.bubble.TypeFreeAccessibilityService
import com.elsalin.ime.data.AppSettings

internal suspend fun VoiceController.captureChatScreenshot(
    packageName: String?,
    settings: AppSettings,
    isIncognitoMode: Boolean,
    hasSensitiveEditorContext: Boolean,
    ignoreChatContextForThisTurn: Boolean
): Triple<String?, Int?, Int?> {
    // This path passes false for allowLivePermissionPrompt, while the viewport capture passes
    // true.
    return TypeFreeAccessibilityService.captureChatScreenshotIfAvailable(
        packageName = packageName,
        settings = settings,
        isIncognitoMode = isIncognitoMode,
        hasSensitiveEditorContext = hasSensitiveEditorContext,
        ignoreChatContextForThisTurn = ignoreChatContextForThisTurn,
        allowLivePermissionPrompt = false
    )
}
