/*
 * Builds the inside of a button for importing the built-in AI / developer term pack: a 16 dp check
 * icon, a 6 dp gap, then a label. The label counts the preset entries still missing, or says the
 * pack is fully imported when the list is empty.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.PresetPackButtonLabel(missingPresetEntries: List<DictionaryEntry>) {
    // The null contentDescription makes screen readers skip the icon and rely on the text label.
    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(
        if (missingPresetEntries.isNotEmpty()) {
            // With two missing entries, the English label reads "Import AI / Dev Preset Pack (2)".
            tr(
                zhCn = "一键导入内置 AI / 开发术语包 (${missingPresetEntries.size} 条)",
                en = "Import AI / Dev Preset Pack (${missingPresetEntries.size})",
                zhHant = "一鍵匯入內建 AI / 開發術語包 (${missingPresetEntries.size} 條)",
            )
        } else {
            tr(
                zhCn = "内置 AI / 开发术语包已全部导入",
                en = "AI / Dev Preset Pack Already Imported",
                zhHant = "內建 AI / 開發術語包已全部匯入",
            )
        },
    )
}
