/*
 * Shows one filter chip per entry in AppStrings.LANGUAGE_OPTIONS, and marks as selected the entry
 * equal to normalizedCurrentLang. The chips keep no selection state of their own; a tap saves the
 * option through repository.updateSettings. Each label is localized with the appLang passed in.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

/**
 * The FlowRowScope receiver means this must be called from a FlowRow content block. Matching is
 * exact string equality, so the caller must pass a normalized code; if nothing matches, no chip is
 * selected.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.LanguageOptionChips(
    normalizedCurrentLang: String,
    repository: AppRepository,
    appLang: AppLang
) {
    // Tapping only writes appLanguage; the highlight moves once the caller passes the new
    // value back in.
    AppStrings.LANGUAGE_OPTIONS.forEach { option ->
        val selected = normalizedCurrentLang == option
        // Only the selected chip gets a bold label and primary/onPrimary colors; the others keep
        // the default chip colors and a medium-weight label.
        FilterChip(
            selected = selected,
            onClick = { repository.updateSettings { it.copy(appLanguage = option) } },
            label = {
                Text(
                    text = AppStrings.languageOptionLabel(option, appLang),
                    fontSize = 12.5.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                )
            },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary
            )
        )
    }
}
