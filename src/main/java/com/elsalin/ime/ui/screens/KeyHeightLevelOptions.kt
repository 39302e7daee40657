/*
 * Lays out a FilterChip for each level in KeyboardMetrics.ALL_LEVELS and selects the one equal to
 * currentKeyHeightLevel. A click passes the current settings and the tapped level to
 * KeyboardStudioV391Helper.applyKeyHeightLevel and stores the result through the repository. The
 * selection changes only when the caller recomposes with a new level.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.ime.KeyboardMetrics

class KeyHeightLevelOptions(
    private val currentKeyHeightLevel: Int,
    private val repository: AppRepository,
    private val cardLang: AppLang
) {
    @Composable
    fun FlowRowScope.Content() {
        // If currentKeyHeightLevel is not one of ALL_LEVELS, no chip shows as selected.
        KeyboardMetrics.ALL_LEVELS.forEach { level ->
            val selected = level == currentKeyHeightLevel
            // The click lambda is remembered per repository and level, so a recomposition does not
            // create a new one.
            val onClick = remember(repository, level) {
                {
                    // The helper builds the whole new settings value from curr, so everything it
                    // derives from the level is applied in one update.
                    repository.updateSettings { curr ->
                        KeyboardStudioV391Helper.applyKeyHeightLevel(curr, level)
                    }
                }
            }
            FilterChip(
                selected = selected,
                onClick = onClick,
                label = { KeyHeightLevelChipLabel(level, cardLang, selected).Content() },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.primary,
                    selectedLabelColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    }
}
