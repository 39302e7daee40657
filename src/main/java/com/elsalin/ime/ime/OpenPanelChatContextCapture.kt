/*
 * Captures chat context for the snapshot's target app through the controller's capture provider,
 * using the settings snapshot and password flag.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.bubble.CapturedChatContext
import com.elsalin.ime.data.AppSettings

internal suspend fun VoiceController.captureOpenPanelChatContext(
    stateSnap: ImeUiState,
    settingsSnap: AppSettings,
    isPassword: Boolean
): CapturedChatContext {
    // Takes the same arguments as the disclosure capture, and both trailing flags stay false.
    return jevChatContextCaptureProvider(
        stateSnap.targetPackage,
        stateSnap.targetAppName,
        settingsSnap,
        stateSnap.isIncognitoMode,
        isPassword,
        false,
        false
    )
}
