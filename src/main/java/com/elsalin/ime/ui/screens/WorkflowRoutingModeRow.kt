/*
 * Draws a full-width row with two equal-width pills, one for each pipeline mode, and marks a pill
 * selected when its mode equals settings.pipelineMode. Tapping a pill only reports that mode
 * through onSelectMode. The settings are fixed at construction, so the highlight moves only when a
 * new instance is built with updated settings. If pipelineMode is neither mode, no pill is
 * selected.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.i18n.tr

// Segmented row for choosing between the dual-stage and the multimodal pipeline.
internal class WorkflowRoutingModeRow(
    private val settings: AppSettings,
    private val onSelectMode: (PipelineMode) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // remember, keyed on onSelectMode, keeps the same click lambda across recompositions
            // until a different callback is passed. weight(1f) on both pills splits the width left
            // after the 4dp gap evenly between them.
            PipelineSegmentPill(
                label = tr("⚡ 实时流式 / 双阶段", "⚡ Live / Dual-Stage", "⚡ 即時串流 / 雙階段"),
                selected = settings.pipelineMode == PipelineMode.DUAL_STAGE,
                onClick = remember(onSelectMode) { { onSelectMode(PipelineMode.DUAL_STAGE) } },
                modifier = Modifier.weight(1f),
            )
            PipelineSegmentPill(
                label = tr("🎙️ 多模态整包直出", "🎙️ Multimodal Direct", "🎙️ 多模態整包直出"),
                selected = settings.pipelineMode == PipelineMode.MULTIMODAL_DIRECT,
                onClick = remember(onSelectMode) { { onSelectMode(PipelineMode.MULTIMODAL_DIRECT) } },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
