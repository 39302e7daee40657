/*
 * Lists the source text behind a history record, which is the selected text and the raw
 * transcript, and adds a copy button below them, all stacked 5dp apart and left-aligned. Each text
 * line appears only when its field is non-blank, and its label comes from tr in three language
 * variants. The caller decides whether the button shows through hasRawOrSelected and handles the
 * click through onCopyRaw.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.i18n.tr

@Composable
internal fun HistoryTimelineDetailsColumn(
    record: HistoryRecord,
    mode: VoiceIntentMode,
    hasRawOrSelected: Boolean,
    onCopyRaw: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A blank selection means no selected text went into this record, so its line is left out.
        if (record.originalSelectedText.isNotBlank()) {
            Text(
                text = tr("选区原文：${record.originalSelectedText}", "Selected text: ${record.originalSelectedText}", "選區原文：${record.originalSelectedText}"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (record.rawTranscript.isNotBlank()) {
            Text(
                text = if (mode == VoiceIntentMode.SPEAK_TO_EDIT || mode == VoiceIntentMode.HELP_ME_WRITE) {
                    tr("口述指令：${record.rawTranscript}", "Spoken instruction: ${record.rawTranscript}", "口述指令：${record.rawTranscript}")
                } else {
                    tr("原始转写：${record.rawTranscript}", "Raw transcript: ${record.rawTranscript}", "原始轉寫：${record.rawTranscript}")
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The button depends only on the flag passed in, not on the two blank checks above.
        if (hasRawOrSelected) {
            TextButton(
                onClick = onCopyRaw,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
            ) {
                HistoryCopyRawLabel()
            }
        }
    }
}
