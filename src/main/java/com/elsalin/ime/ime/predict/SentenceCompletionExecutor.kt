/*
 * Suspending contract that turns the settings, tone style, text before the cursor and app name
 * into a Result holding the completion.
 */
package com.elsalin.ime.ime.predict

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ToneStyle

interface SentenceCompletionExecutor {
    suspend fun complete(
        settings: AppSettings,
        activeStyle: ToneStyle,
        contextBeforeCursor: String,
        targetAppName: String,
    ): Result<String>
}
