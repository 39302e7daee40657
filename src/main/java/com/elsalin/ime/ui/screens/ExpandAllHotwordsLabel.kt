/*
 * Renders the label for a toggle that expands or collapses the full hotword list. The collapsed
 * label shows how many filtered entries there are.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.tr

/**
 * expandedAllHotwords is shared state that the caller flips. filteredEntries.size is read each
 * time this composes.
 */
class ExpandAllHotwordsLabel(
    private val filteredEntries: List<DictionaryEntry>,
    private val expandedAllHotwords: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // For example, with 12 filtered entries and the flag false, the English variant is "Show
        // all 12 hotwords". When the flag is true, the count is left out.
        Text(
            text = if (expandedAllHotwords.value) tr("收起热词列表", "Collapse Hotwords", "收起熱詞清單") else tr("展开全部 ${filteredEntries.size} 条热词", "Show all ${filteredEntries.size} hotwords", "展開全部 ${filteredEntries.size} 條熱詞"),
            style = MaterialTheme.typography.labelLarge
        )
    }
}
