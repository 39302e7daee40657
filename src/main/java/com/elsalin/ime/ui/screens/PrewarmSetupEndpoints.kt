/*
 * Asks the AI engine to prewarm its endpoints using the settings value read at call time.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.State

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.network.AiPipelineEngine

internal suspend fun prewarmSetupEndpoints(
    aiEngine: AiPipelineEngine,
    settingsState: State<AppSettings>
) {
    aiEngine.prewarmEndpoints(settingsState.value)
}
