/*
 * Fills a flow row with a "Fixes:" label followed by one rounded chip per variant token. Each chip
 * reads "variant → term" for the given entry's term. The label is vertically centered in the row,
 * and the chips wrap as the FlowRow lays them out. Tokens are shown exactly as passed, with no
 * trimming or deduplication here.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.tr

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.FixesFlowRowContent(
    variantTokens: List<String>,
    entry: DictionaryEntry,
) {
    Text(
        tr(
            zhCn = "同音纠错：",
            en = "Fixes:",
            zhHant = "同音糾錯：",
        ),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.align(Alignment.CenterVertically),
    )
    // An empty token list leaves only the label, and a repeated token produces a repeated chip.
    // For example, the tokens "a" and "b" with term "X" give chips "a → X" and "b → X".
    variantTokens.forEach { variant ->
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Text(
                "$variant → ${entry.term}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}
