/*
 * Adds a filter chip to a flow row for each offered space long-press action, VOICE_HOLD and
 * TOGGLE_LANGUAGE, and marks the one that equals the saved setting.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.i18n.AppLang

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SpaceActionChips(
    settings: AppSettings,
    repository: AppRepository,
    cardLang: AppLang,
) {
    listOf(
        SpaceLongPressAction.VOICE_HOLD,
        SpaceLongPressAction.TOGGLE_LANGUAGE,
    ).forEach { action ->
        val selected = settings.spaceLongPressAction == action
        // The selected flag is computed once per action and shared by the chip and its label, so
        // the highlight and the bold text always agree. A tap saves the action with
        // updateSettings, and copy keeps all other settings as they are.
        FilterChip(
            selected = selected,
            onClick = { repository.updateSettings { it.copy(spaceLongPressAction = action) } },
            label = { SpaceActionChipLabel(action = action, cardLang = cardLang, selected = selected) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
            ),
        )
    }
}
