/*
 * Shows one FilterChip for each bottom-lift step option in a FlowRow, marking a chip selected when
 * its value equals effectiveBottomLiftDp. Clicking a chip writes that step into the settings
 * through the repository. Selection comes from the constructor value, not local state, so the
 * highlight changes only when the caller rebuilds this with a new value.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.elsalin.ime.data.AppRepository

class KeyboardSchemeChipLambda(
    private val effectiveBottomLiftDp: Int,
    private val repository: AppRepository,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Matching uses plain equality, so if the effective lift is not in the option list, no
        // chip is selected.
        KeyboardStudioV391Helper.BOTTOM_LIFT_STEP_OPTIONS_DP.forEach { value ->
            val isSelected = value == effectiveBottomLiftDp
            FilterChip(
                selected = isSelected,
                onClick = {
                    repository.updateSettings { current ->
                        KeyboardStudioV391Helper.applyBottomLiftDp(current, value)
                    }
                },
                label = {
                    BottomLiftChipLabel(stepDp = value, selected = isSelected).Content()
                },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.primary,
                    selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        }
    }
}
