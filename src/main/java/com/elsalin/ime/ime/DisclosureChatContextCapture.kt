/*
 * Captures chat context for the snapshot's target app through the controller's capture provider,
 * using the updated settings and password flag.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.bubble.CapturedChatContext
import com.elsalin.ime.data.AppSettings

internal suspend fun VoiceController.captureDisclosureChatContext(
    stateSnap: ImeUiState,
    updatedSettings: AppSettings,
    isPassword: Boolean
): CapturedChatContext {
    // Both trailing flags are false, so the snapshot's ignoreChatContextForThisTurn is not passed
    // here.
    return jevChatContextCaptureProvider(
        stateSnap.targetPackage,
        stateSnap.targetAppName,
        updatedSettings,
        stateSnap.isIncognitoMode,
        isPassword,
        false,
        false
    )
}
