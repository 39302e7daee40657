/*
 * Toggle callback for one style's manual selection. It reads the current settings snapshot and
 * picks either this style's id or "auto", then writes that choice through the repository's update
 * function.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.State
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ToneStyle

internal class ManualStyleToggle(
    private val style: ToneStyle,
    private val repository: AppRepository,
    private val settingsState: State<AppSettings>,
) : () -> Unit {
    override fun invoke() {
        val style = style
        val repository = repository
        val settings = settingsState.value
        // Tapping the already selected style falls back to automatic tone selection.
        val next = if (settings.selectedManualStyleId == style.id) "auto" else { style.id }
        repository.updateSettings { current ->
            current.copy(
                appAwareToneEnabled = if (next == "auto") {
                    true
                } else {
                    current.appAwareToneEnabled
                },
                selectedManualStyleId = next,
            )
        }
    }
}
