/*
 * Builds the settings card for auto-learning dictation corrections: a text column with the title
 * row and a description on the left, and a switch on the right. The switch reads
 * autoLearnDictionary from the settings State and writes changes back through the repository's
 * updateSettings, so the card keeps no state of its own.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.tr

@Composable
fun VoiceHotwordsCardContent(repository: AppRepository, isDark: Boolean, settings: State<AppSettings>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the text column all the width the switch does not use, so a long
        // description wraps instead of pushing the switch off the row. The end padding keeps 12dp
        // between them.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // FlowRow lets the icon, title and badge wrap onto a second line when the column is
            // too narrow, and gives AutoLearnFlowItem the FlowRowScope it needs.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                AutoLearnFlowItem(isDark)
            }

            Text(
                text = tr(
                    "当使用内置键盘修正刚口述的专有名词、人名或大小写（如将 deep seek 改为 DeepSeek）时，自动提取差异并加入语音热词。",
                    "When you use the built-in keyboard to fix proper nouns, names, or casing right after dictation (e.g. deep seek → DeepSeek), corrections are learned automatically.",
                    "當使用內建鍵盤修正剛口述的專有名詞、人名或大小寫（如將 deep seek 改為 DeepSeek）時，自動擷取差異並加入語音熱詞。"
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 18.sp
            )
        }
        // checked comes only from settings, so the switch moves only after the updated value
        // reaches that State. The callback is remembered per repository, so recompositions reuse
        // the same lambda.
        Switch(
            checked = settings.value.autoLearnDictionary,
            onCheckedChange = remember(repository) {
                { checked: Boolean ->
                    repository.updateSettings { state ->
                        state.copy(autoLearnDictionary = checked)
                    }
                }
            }
        )
    }
}
