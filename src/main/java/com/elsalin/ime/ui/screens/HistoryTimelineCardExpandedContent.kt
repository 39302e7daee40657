/*
 * Renders the expanded body of a history timeline card as a composable object whose invoke() draws
 * it. The body is a header row with a title chosen by the voice mode, an optional metrics line and
 * an up or down arrow, followed by a details column and a short transcript preview. The shared
 * rawExpanded state decides which of those two lower parts shows, along with the metrics line
 * count and the arrow direction. Because invoke reads rawExpanded.value during composition, a
 * change to it elsewhere makes this content recompose.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.SmoothDisclosure

internal class HistoryTimelineCardExpandedContent(
    private val record: HistoryRecord,
    private val mode: VoiceIntentMode,
    private val metricsText: String,
    private val rawExpanded: MutableState<Boolean>,
    private val hasRawOrSelected: Boolean,
    private val onCopyRaw: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 11.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Because this when is used as an expression, it must cover every VoiceIntentMode
                // constant, so adding a new mode will not compile until a title is given here.
                val titleText = when (mode) {
                    VoiceIntentMode.HELP_ME_WRITE -> tr("语音写作指令原稿", "Original Writing Prompt", "語音寫作指令原稿")
                    VoiceIntentMode.SPEAK_TO_EDIT -> tr("选区原文 & 语音改写指令", "Selected Text & Voice Prompt", "選區原文 & 語音改寫指令")
                    VoiceIntentMode.TRANSLATE -> tr("翻译前原始语音识别", "Original Speech Transcript", "翻譯前原始語音識別")
                    VoiceIntentMode.JEV_COPILOT -> tr("军师底牌指令原稿", "Original Jev Copilot Prompt", "軍師底牌指令原稿")
                    VoiceIntentMode.DICTATE -> tr("原始转写初稿对比", "Raw Transcript Comparison", "原始轉寫初稿對比")
                }
                Text(
                    titleText,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    softWrap = false,
                )
                // The weight(1f) lets this inner row take all width left after the title, and
                // Arrangement.End pushes the metrics and arrow to the right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                ) {
                    if (metricsText.isNotBlank()) {
                        // With weight(1f, fill = false) the metrics text is no wider than its
                        // content but never wider than the space left. Long metrics are then cut
                        // with an ellipsis instead of pushing the arrow out of the row. Expanding
                        // allows a second line.
                        Text(
                            metricsText,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontFamily = FontFamily.Monospace,
                                fontSize = 10.sp,
                                lineHeight = 13.sp,
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
                            textAlign = TextAlign.End,
                            modifier = Modifier.weight(1f, fill = false),
                            maxLines = if (rawExpanded.value) 2 else 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The gap is added only together with the metrics text, so the arrow has
                        // no stray offset when metrics are blank.
                        Spacer(Modifier.width(4.dp))
                    }
                    // The arrow points up with a "collapse" description while expanded and down
                    // with an "expand" description while collapsed, matching rawExpanded.
                    Icon(
                        if (rawExpanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        if (rawExpanded.value) tr("收起", "Collapse", "收起") else tr("展开", "Expand", "展開"),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
            // The details column is composed only while expanded, and SmoothDisclosure handles its
            // appearance and disappearance.
            SmoothDisclosure(visible = rawExpanded.value) {
                HistoryTimelineDetailsColumn(
                    record,
                    mode,
                    hasRawOrSelected,
                    onCopyRaw,
                )
            }
            // The one-line transcript preview appears only while collapsed and only when the
            // transcript has non-blank text, so a blank transcript adds no empty row.
            if (!rawExpanded.value && record.rawTranscript.isNotBlank()) {
                Text(
                    record.rawTranscript,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.82f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
