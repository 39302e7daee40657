/*
 * Renders one selectable filter chip per cloud provider spec inside a flow row, and the chip whose
 * id equals selectedCloudProviderId is drawn selected. Selection is not held here: a tap only
 * reports the spec id upward, so a chip's look changes only after the caller passes a new selected
 * id back in.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.elsalin.ime.data.UnifiedProviderSpec

@Composable
fun FlowRowScope.CloudProviderChips(
    cloudSpecs: List<UnifiedProviderSpec>,
    selectedCloudProviderId: String?,
    onSelectCloudProvider: (String) -> Unit,
) {
    // A null selectedCloudProviderId matches no spec, so no chip is shown as selected.
    cloudSpecs.forEach { spec ->
        val selected = spec.id == selectedCloudProviderId
        FilterChip(
            selected = selected,
            onClick = { onSelectCloudProvider(spec.id) },
            label = {
                Text(
                    spec.name,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                )
            },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
            ),
        )
    }
}
