/*
 * Draws the preset-pack button's label inside the caller's Row as a 16 dp check icon, a 6 dp gap
 * and a caption.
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
internal fun RowScope.SharedBatchImportButtonLabel(missingPresetEntries: List<DictionaryEntry>) {
    // With contentDescription null, screen readers skip the icon and rely on the caption beside
    // it.
    Icon(
        Icons.Default.Check,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    // The caption depends on whether any preset entries remain. With 3 missing it reads "Import AI
    // / Dev Preset Pack (3)", and with none it says the pack is already imported. tr gets the
    // simplified Chinese, English and traditional Chinese wording.
    Text(
        if (missingPresetEntries.isNotEmpty()) {
            tr(
                "一键导入内置 AI / 开发术语包 (${missingPresetEntries.size} 条)",
                "Import AI / Dev Preset Pack (${missingPresetEntries.size})",
                "一鍵匯入內建 AI / 開發術語包 (${missingPresetEntries.size} 條)",
            )
        } else {
            tr(
                "内置 AI / 开发术语包已全部导入",
                "AI / Dev Preset Pack Already Imported",
                "內建 AI / 開發術語包已全部匯入",
            )
        }
    )
}
