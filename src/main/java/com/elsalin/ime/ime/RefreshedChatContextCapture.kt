/*
 * Captures chat context again for the snapshot's target app through the controller's capture
 * provider, using the settings snapshot.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.bubble.CapturedChatContext
import com.elsalin.ime.data.AppSettings

internal suspend fun VoiceController.captureRefreshedChatContext(
    stateSnap: ImeUiState,
    settingsSnap: AppSettings,
    isPassword: Boolean
): CapturedChatContext {
    // The sixth argument is the snapshot's ignoreChatContextForThisTurn, where the other two
    // capture helpers pass false.
    return jevChatContextCaptureProvider(
        stateSnap.targetPackage,
        stateSnap.targetAppName,
        settingsSnap,
        stateSnap.isIncognitoMode,
        isPassword,
        stateSnap.ignoreChatContextForThisTurn,
        false
    )
}
