/*
 * Draws one settings row that turns automatic learning of typing corrections on or off. The left
 * column holds a wrapping header (icon, title and an "Experimental" badge) above a description;
 * the Switch on the right reads the flag from the settings State and writes changes through the
 * repository. The Switch does not keep its own checked value, so it only shows a new position once
 * the repository's change comes back through the State.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.TypeFreeAmber

/**
 * It is declared on ColumnScope, so it can only be called inside a Column. The opt-in is needed
 * for FlowRow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.AutoLearnSettingsContent(
    repository: AppRepository,
    isDark: Boolean,
    settings: State<AppSettings>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width left after the Switch is measured, so long
        // translations wrap instead of pushing the Switch off the row.
        Column(
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // FlowRow lets the badge move to a second line when the title leaves no room, rather
            // than clipping it.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // These badge values are built inside the FlowRow and are recomputed on each
                // recomposition of this scope.
                val badgeShape = RoundedCornerShape(6.dp)
                val badgeBackground = TypeFreeAmber.copy(alpha = 0.16f)
                val badgeBorder = BorderStroke(
                    width = 0.8.dp,
                    color = TypeFreeAmber.copy(alpha = 0.65f),
                )
                // The icon has a null contentDescription, so accessibility services skip it; the
                // title next to it carries the meaning.
                Icon(
                    imageVector = TypeFreeIcons.sparkles,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp).align(Alignment.CenterVertically),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = tr("自动学习打字改错", "Auto-Learn Typing Corrections", "自動學習打字改錯"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.align(Alignment.CenterVertically),
                )
                Surface(
                    shape = badgeShape,
                    color = badgeBackground,
                    border = badgeBorder,
                    modifier = Modifier.align(Alignment.CenterVertically),
                ) {
                    // In dark theme the text uses TypeFreeAmber; in light theme it uses a fixed
                    // darker amber instead.
                    Text(
                        text = tr("实验功能", "Experimental", "實驗功能"),
                        color = if (isDark) TypeFreeAmber else Color(0xFFB45309),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
            Text(
                text = tr(
                    "当使用内置键盘修正刚口述的专有名词、人名或大小写（如将 deep seek 改为 DeepSeek）时，自动提取差异并加入个人词典。",
                    "When you use the built-in keyboard to fix proper nouns, names, or casing right after dictation (e.g. deep seek → DeepSeek), corrections are learned automatically.",
                    "當使用內建鍵盤修正剛口述的專有名詞、人名或大小寫（如將 deep seek 改為 DeepSeek）時，自動擷取差異並加入個人詞典。",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 18.sp,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // remember keyed on repository keeps the same lambda across recompositions and rebuilds it
        // only if a different repository is passed. The lambda copies the current settings with
        // only autoLearnDictionary changed, so no other setting is touched.
        val setAutoLearnDictionary = remember(repository) {
            { v: Boolean -> repository.updateSettings { it.copy(autoLearnDictionary = v) } }
        }
        // Reading settings.value here ties this composable to the State, so it recomposes and the
        // Switch moves when the stored flag changes.
        Switch(
            checked = settings.value.autoLearnDictionary,
            onCheckedChange = setAutoLearnDictionary,
        )
    }
}
