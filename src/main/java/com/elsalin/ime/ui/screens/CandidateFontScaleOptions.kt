/*
 * Lays out one FilterChip per CandidateFontScale entry inside a FlowRow. The chip whose scale
 * equals settings.candidateFontScale is marked selected. A click writes that scale through the
 * repository's updateSettings, and the highlight moves only after a recomposition passes in
 * settings that hold the new value.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.CandidateFontScale
import com.elsalin.ime.i18n.AppLang

class CandidateFontScaleOptions(
    private val settings: AppSettings,
    private val repository: AppRepository,
    private val cardLang: AppLang
) {
    @Composable
    fun FlowRowScope.Content() {
        // Chips follow the declaration order of the enum, so adding an entry adds a chip.
        CandidateFontScale.entries.forEach { scale ->
            val selected = settings.candidateFontScale == scale
            // Keying remember on repository and scale reuses one click lambda across
            // recompositions and builds a new one only when either key changes.
            val onClick = remember(repository, scale) {
                {
                    // copy replaces only candidateFontScale and keeps every other field of the
                    // current settings.
                    repository.updateSettings {
                        it.copy(candidateFontScale = scale)
                    }
                }
            }
            FilterChip(
                selected = selected,
                onClick = onClick,
                label = { CandidateFontScaleChipLabel(scale, cardLang, selected).Content() },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.primary,
                    selectedLabelColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    }
}
