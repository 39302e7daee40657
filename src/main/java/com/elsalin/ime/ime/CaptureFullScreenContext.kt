/*
 * Builds the captured chat context for the current target app from the UI state, the settings
 * snapshot and the password flag, always passing false and true as the final two arguments.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.bubble.CapturedChatContext
import com.elsalin.ime.data.AppSettings

internal fun VoiceController.captureFullScreenContext(
    curr: ImeUiState,
    settingsSnap: AppSettings,
    isPassword: Boolean
): CapturedChatContext =
    jevChatContextCaptureProvider(
        curr.targetPackage,
        curr.targetAppName,
        settingsSnap,
        curr.isIncognitoMode,
        isPassword,
        false,
        true
    )
