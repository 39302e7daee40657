/*
 * Draws the three mode pills at the top of the dictionary screen, with the hotword and snippet
 * pills labeled by their entry counts. Selecting a pill writes its index into the shared tab state
 * that the count label also reads. Selecting the snippet or Rime pill also clears the shared batch
 * flag.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.i18n.tr

internal class DictionaryScreenTabRow(
    private val dictionary: List<DictionaryEntry>,
    private val tabState: MutableIntState,
    private val snippets: List<SnippetEntry>,
    private val batchState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier.fillMaxWidth().padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pill gets weight 1, so the three share the row width evenly; this pill changes
            // only the tab index and leaves the batch flag untouched.
            DictPrimaryModePill(
                tr(
                    "语音热词 (${dictionary.size})",
                    "Hotwords (${dictionary.size})",
                    "語音熱詞 (${dictionary.size})"
                ),
                tabState.intValue == 0,
                { tabState.intValue = 0 },
                Modifier.weight(1f)
            )
            // Leaving the hotword tab also ends batch selection
            DictPrimaryModePill(
                tr(
                    "编码短语 ;xx (${snippets.size})",
                    "Snippets (${snippets.size})",
                    "編碼片語 (${snippets.size})"
                ),
                tabState.intValue == 1,
                {
                    // Index 1 is the value the section count label maps to the snippet count.
                    tabState.intValue = 1
                    batchState.value = false
                },
                Modifier.weight(1f)
            )
            // The Rime pill shows no count, unlike the other two, and uses index 2, which falls
            // into the count label's else branch.
            DictPrimaryModePill(
                tr("小鹤/Rime 词库", "Rime Dict", "小鶴/Rime 詞庫"),
                tabState.intValue == 2,
                {
                    tabState.intValue = 2
                    batchState.value = false
                },
                Modifier.weight(1f)
            )
        }
    }
}
