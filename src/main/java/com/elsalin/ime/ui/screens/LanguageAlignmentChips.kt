/*
 * Adds one filter chip per language key alignment to a flow row. Each chip shows its localized
 * text and uses the primary color when it matches the saved setting. Tapping a chip writes that
 * alignment into the settings through the repository. The row shows the change once new settings
 * are passed in.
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
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.LanguageKeyAlignment

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.LanguageAlignmentChips(settings: AppSettings, repository: AppRepository) {
    // Only the left and right alignments are offered, and tr receives each label in three
    // variants.
    listOf(
        LanguageKeyAlignment.LEFT_ALIGNED to tr(
            "左二格同位 · 默认（紧邻 123 右侧）",
            "Slot 2 Left · Default (Next to 123)",
            "左二格同位 · 預設（緊鄰 123 右側）",
        ),
        LanguageKeyAlignment.RIGHT_ALIGNED to tr(
            "右侧同位（紧邻发送键左侧）",
            "Right Side (Next to Enter)",
            "右側同位（緊鄰傳送鍵左側）",
        ),
    ).forEach { (alignment, label) ->
        FilterChip(
            selected = settings.languageKeyAlignment == alignment,
            onClick = { repository.updateSettings { it.copy(languageKeyAlignment = alignment) } },
            label = { FilterLabel(label, settings.languageKeyAlignment == alignment) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
            ),
        )
    }
}
