/*
 * Lays out one filter chip for each value in NATURAL_CONTINUATION_LIMIT_OPTIONS, highlights the
 * one equal to customNatLimit, and saves a tapped value through the repository as
 * xiaoheNaturalContinuationLimit.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.NATURAL_CONTINUATION_LIMIT_OPTIONS

internal class NaturalLimitChips(
    private val customNatLimit: Int,
    private val repository: AppRepository,
) {
    @Composable
    fun FlowRowScope.Content() {
        NATURAL_CONTINUATION_LIMIT_OPTIONS.forEach { nv ->
            val isSelected = customNatLimit == nv
            FilterChip(
                selected = isSelected, onClick = {
                    repository.updateSettings {
                        it.copy(
                            xiaoheNaturalContinuationLimit = nv,
                        )
                    }
                },
                label = {
                    NaturalLimitLabel(
                        limit = nv, isSelected = isSelected
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.primary,
                    selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                )
            )
        }
    }
}
