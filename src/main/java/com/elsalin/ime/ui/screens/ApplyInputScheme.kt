/*
 * Switches input to the chosen scheme: a scheme the enhanced engine handles is activated there
 * first, then the app-wide input engine receives it with the current double-pinyin layout.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.State

import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.ime.engine.RimeDataManager

internal suspend fun applyInputScheme(
    manager: RimeDataManager,
    scheme: InputScheme,
    settings: State<AppSettings>,
) {
    // An exception from either step skips any later step and is swallowed, so callers never see an
    // error.
    try {
        if (manager.isSchemeHandledByEnhancedEngine(scheme)) {
            manager.activateEnhancedSchemeSync(scheme)
        }
        TypeFreeApp.instance.rimeInputEngine.setInputScheme(
            scheme = scheme,
            layout = settings.value.doublePinyinLayout,
        )
    } catch (_: Throwable) {
        // Scheme activation is best-effort; failures are ignored.
    }
}
