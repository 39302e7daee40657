/*
 * Chooses and draws a small count badge for whichever dictionary tab is selected, reading the tab
 * index from the same state the tab row writes. Hotwords use a count computed by the caller,
 * snippets are counted here on each recomposition, and the Rime tab shows the code count of the
 * current dictionary object.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.flypy.FlypyDictionary

internal class DictionaryScreenSectionCountLabel(
    private val enabledCount: Int,
    private val snippets: List<SnippetEntry>,
    private val tabState: MutableIntState,
    private val flypyState: State<FlypyDictionary>
) {
    @Composable
    operator fun invoke() {
        val enabled = enabledCount
        // Tab 0: hotwords, tab 1: snippets, otherwise the Rime dictionary
        val text = when (tabState.intValue) {
            0 -> tr("已启用 $enabled", "$enabled Active", "已啟用 $enabled")
            1 -> {
                // Only entries whose enabled flag is set are counted, so an empty or all-disabled
                // list shows 0.
                val activeSnippets = snippets.count { it.enabled }
                tr(
                    "已启用 $activeSnippets",
                    "$activeSnippets Active",
                    "已啟用 $activeSnippets"
                )
            }
            else -> {
                // Reading the State value here makes the badge recompose when a new dictionary
                // object is published.
                val codeCount = flypyState.value.codeCount
                tr("$codeCount 编码", "$codeCount Codes", "$codeCount 編碼")
            }
        }
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold
        )
    }
}
