/*
 * Renders the title of one date group in a lazy list as bold small-title text in the theme's
 * onSurfaceVariant color.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** 日期分组标题。 */
internal class HistoryDateHeader(private val group: HistoryDateGroup) {
    /**
     * The operator needs a LazyItemScope receiver, so it can only be invoked from inside a lazy
     * list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The 2 dp start and 6 dp top padding set the header slightly apart from the content above
        // it.
        Text(
            text = group.dateHeader,
            modifier = Modifier.padding(start = 2.dp, top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall
        )
    }
}
