/*
 * Lays out a chip for each entry in NATURAL_CONTINUATION_LIMIT_OPTIONS and highlights the one that
 * matches currentNatLimit. A click stores that limit as xiaoheNaturalContinuationLimit through the
 * repository. The highlight moves once a recomposition passes in the new value.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.NATURAL_CONTINUATION_LIMIT_OPTIONS

internal class NaturalLimitOptions(
    private val currentNatLimit: Int,
    private val repository: AppRepository
) {
    @Composable
    fun FlowRowScope.Content() {
        NATURAL_CONTINUATION_LIMIT_OPTIONS.forEach { option ->
            val limit = option.toInt()
            // When currentNatLimit matches none of the options, every chip shows as unselected.
            val selected = currentNatLimit == limit
            // Keying on limit instead of option makes the cached lambda depend only on the value
            // that gets saved.
            val onClick = remember(repository, limit) {
                {
                    repository.updateSettings {
                        // copy changes only this limit and leaves the rest of the settings as they
                        // are.
                        it.copy(xiaoheNaturalContinuationLimit = limit)
                    }
                }
            }
            FilterChip(
                selected = selected,
                onClick = onClick,
                label = { NaturalLimitChipLabel(limit, selected).Content() },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.primary,
                    selectedLabelColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    }
}
