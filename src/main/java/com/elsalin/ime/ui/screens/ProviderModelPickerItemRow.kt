/*
 * Renders one row of the model picker dialog: the model id (checked and bold when selected), an
 * optional metadata line, and a latency badge that can start a probe for that model. The row keeps
 * no state of its own. Probe progress and results live in two MutableState holders that it shares
 * with launchBatchProbe, which adds ids to the probing set before it launches a coroutine and
 * removes them as results arrive or when the batch ends. A tap while the row is already probing
 * does nothing, and ids already in the probing set are skipped.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.DiscoveredModelItem
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.ModelProbeResult
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.ThinkingMode
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.network.AiPipelineEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 弹窗内模型选项行：左侧模型信息 + 紧凑测速 */
internal class ProviderModelPickerItemRow(
    private val probeResult: ModelProbeResult?,
    private val isProbingItem: Boolean,
    private val probingIds: MutableState<Set<String>>,
    private val dialogScope: CoroutineScope,
    private val aiEngine: AiPipelineEngine,
    private val slot: ModelCapabilitySlot,
    private val baseUrl: String,
    private val apiKey: String,
    private val protocol: MultimodalProtocol,
    private val thinkingMode: ThinkingMode,
    private val probeResults: MutableState<Map<String, ModelProbeResult>>,
    private val item: DiscoveredModelItem,
    private val isSelected: Boolean,
    private val appLang: AppLang,
) : @Composable (() -> Unit) {
    /**
     * Because the class implements a composable function type, an instance can be passed wherever
     * row content is expected; all its inputs are fixed when it is built.
     */
    @Composable
    override fun invoke() {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The weight of 1 gives the text column all width not taken by the spacer and badge,
            // so long ids get an ellipsis instead of pushing the badge off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    if (isSelected) "✓ ${item.id}" else item.id,
                    style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // For example, a badge "b" with a blank displayName and an ownedBy of "org" gives
                // "<localized b> · org"; if all three are blank the string is empty.
                val meta =
                    buildList {
                            if (item.badge.isNotBlank())
                                add(localizeDiscoveredBadge(item.badge, appLang))
                            // displayName wins, and ownedBy is used only when displayName is
                            // blank, so at most two parts are joined.
                            if (item.displayName.isNotBlank()) add(item.displayName)
                            else if (item.ownedBy.isNotBlank()) add(item.ownedBy)
                        }
                        .joinToString(" · ")
                // Skipping the empty case keeps rows without metadata to a single line of height.
                if (meta.isNotBlank()) {
                    Text(
                        meta,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            ModelLatencyBadge(
                result = probeResult,
                isProbing = isProbingItem,
                onTest = {
                    if (!isProbingItem) {
                        // A single-id batch reuses the same bookkeeping as bulk probing, so
                        // per-row and batch probes can't mark the same id twice.
                        launchBatchProbe(
                            scope = dialogScope,
                            probingIds = probingIds,
                            aiEngine = aiEngine,
                            slot = slot,
                            baseUrl = baseUrl,
                            apiKey = apiKey,
                            protocol = protocol,
                            thinkingMode = thinkingMode,
                            probeResults = probeResults,
                            modelIds = listOf(item.id),
                        )
                    }
                },
            )
        }
    }
}

/**
 * Probes the given models in the background. Each id is marked as probing until its result comes
 * in; results are merged into [probeResults] one by one as they arrive.
 */
internal fun launchBatchProbe(
    scope: CoroutineScope,
    probingIds: MutableState<Set<String>>,
    aiEngine: AiPipelineEngine,
    slot: ModelCapabilitySlot,
    baseUrl: String,
    apiKey: String,
    protocol: MultimodalProtocol,
    thinkingMode: ThinkingMode,
    probeResults: MutableState<Map<String, ModelProbeResult>>,
    modelIds: List<String>,
) {
    // For example, modelIds [a, b] with b already probing leaves ids [a], and only a is sent.
    val ids = modelIds.filterNot { it in probingIds.value }
    if (ids.isEmpty()) return
    // The ids are marked before the coroutine starts, so a second call made before it runs already
    // sees them as in flight.
    probingIds.value = probingIds.value + ids
    scope.launch {
        try {
            // onEachResult stores each result and clears that id right away, so each badge stops
            // probing as soon as its own result arrives.
            aiEngine.probeModelsBatch(
                slot = slot,
                baseUrl = baseUrl,
                apiKey = apiKey,
                modelIds = ids,
                protocol = protocol,
                thinkingMode = thinkingMode,
                onEachResult = { result ->
                    probeResults.value = probeResults.value + (result.modelId to result)
                    probingIds.value = probingIds.value - result.modelId
                },
            )
        } finally {
            // This runs on success, exception or cancellation, so no id stays marked as probing;
            // removing ids already cleared has no effect.
            probingIds.value = probingIds.value - ids.toSet()
        }
    }
}
