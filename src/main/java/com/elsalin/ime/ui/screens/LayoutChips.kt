/*
 * Places one filter chip per double pinyin layout inside a flow row and reports taps to the
 * caller. No selection is held here: a chip looks chosen only when it equals the layout passed in,
 * so the caller must update that value from the callback for the highlight to move.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr

@Composable
internal fun FlowRowScope.LayoutChips(
    selectedDoublePinyinLayout: DoublePinyinLayout,
    appLang: AppLang,
    onSelectDoublePinyinLayout: (DoublePinyinLayout) -> Unit,
) {
    // Walks every enum entry in declaration order, so an added layout value appears as a chip
    // without changes here.
    DoublePinyinLayout.entries.forEach { layout ->
        val isChosen = selectedDoublePinyinLayout == layout
        // FLYPY gets a fixed label marking it as the default; every other layout takes its label
        // from AppStrings for the given language.
        val chipLabel =
            if (layout == DoublePinyinLayout.FLYPY) {
                tr("小鹤双拼（默认）", "Flypy (Default)", "小鶴雙拼（預設）")
            } else {
                AppStrings.doublePinyinLayoutLabel(layout, appLang)
            }
        FilterChip(
            selected = isChosen,
            onClick = { onSelectDoublePinyinLayout(layout) },
            label = { LayoutChipLabel(isChosen = isChosen, chipLabel = chipLabel) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
            ),
        )
    }
}
