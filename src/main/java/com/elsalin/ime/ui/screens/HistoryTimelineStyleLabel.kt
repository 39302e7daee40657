/*
 * Draws the already formatted style label of a history card as a plain small text chip.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HistoryTimelineStyleLabel(
    private val formattedStyleLabel: String,
) {
    @Composable
    operator fun invoke() {
        // No maxLines or overflow is set, so an overlong label wraps onto more lines instead of
        // being cut.
        Text(
            text = formattedStyleLabel,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.5.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
