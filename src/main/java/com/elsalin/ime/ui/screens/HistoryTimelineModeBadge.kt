/*
 * Draws the mode badge chip of a history card from text that the caller has already prepared.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class HistoryTimelineModeBadge(
    private val isSpecialMode: Boolean,
    private val modeBadgeText: String,
) {
    @Composable
    operator fun invoke() {
        // Special modes use onPrimaryContainer, the Material colour for content on a primary
        // container. All other modes use the muted onSurfaceVariant.
        Text(
            text = modeBadgeText,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.5.dp),
            color = if (isSpecialMode) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
