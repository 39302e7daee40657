/*
 * Shows a history record's polished text in bodyLarge type with a fixed 23sp line height and the
 * onSurface colour.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.elsalin.ime.data.HistoryRecord

@Composable
internal fun HistoryTimelineBodyText(
    record: HistoryRecord,
) {
    Text(
        text = record.polishedText,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurface,
        lineHeight = 23.sp,
    )
}
