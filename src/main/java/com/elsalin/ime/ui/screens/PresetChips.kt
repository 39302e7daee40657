/*
 * Builds the schema picker row: one filter chip per preset, then a last chip for importing a local
 * .zip schema. Preset taps pass the preset id back. The zip chip only triggers the file picker,
 * and it shows as selected when the caller's selected id equals the imported-zip marker.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.engine.PresetSchemaCatalog
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun FlowRowScope.PresetChips(
    presets: List<PresetSchemaCatalog.PresetSchemaInfo>,
    selectedPresetId: String,
    onPickLocalZip: () -> Unit,
    onSelectPreset: (String) -> Unit,
    importedZipLabel: String?,
) {
    presets.forEachIndexed { index, preset ->
        val chipLabel = if (index == 0 && preset.id == "tigress") {
            tr("虎码官方字词（默认）", "Tiger Code (Default)", "虎碼官方字詞（預設）")
        } else {
            preset.displayName
        }
        val isChosen = selectedPresetId == preset.id
        FilterChip(
            selected = isChosen,
            onClick = { onSelectPreset(preset.id) },
            label = { PresetChipLabel(isChosen = isChosen, chipLabel = chipLabel) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
            ),
        )
    }

    // Preset id used while an imported local .zip schema is active.
    val zipChosen = selectedPresetId == "__imported_zip__"
    // Uses a fixed emerald container with white text instead of the theme primary, so the imported
    // choice looks different from the presets.
    FilterChip(
        selected = zipChosen,
        onClick = onPickLocalZip,
        label = { ImportZipLabel(zipChosen = zipChosen, importedZipLabel = importedZipLabel) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = TypeFreeEmerald,
            selectedLabelColor = Color.White,
        ),
    )
}
