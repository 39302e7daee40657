/*
 * Renders the total number of history entries as a small semibold label in the onSurfaceVariant
 * color.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr

/**
 * The English variant is the bare number, while both Chinese variants add a measure word. For
 * example, 12 becomes "12" or "12 条".
 */
@Composable
internal fun HistoryEntryCountLabel(totalCount: Int) {
    // The padding is 8 by 2 dp, the same as the streak label's.
    Text(
        text = tr("$totalCount 条", "$totalCount", "$totalCount 條"),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
    )
}
