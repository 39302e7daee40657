/*
 * Draws the target-app chip of a history card as a small semibold label, localized for appLang.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.i18n.AppLang

internal class HistoryTimelineAppNameText(
    private val record: HistoryRecord,
    private val appLang: AppLang,
) {
    @Composable
    operator fun invoke() {
        // When localizeHistoryTargetAppName returns an empty or whitespace-only string, ifBlank
        // substitutes a fixed default name, so the chip never renders empty.
        Text(
            text = localizeHistoryTargetAppName(record.targetAppName, appLang).ifBlank { "TypeFree" },
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.5.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
