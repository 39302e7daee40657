/*
 * Draws a one-line status badge for the dictation setup: a coloured dot and a readiness label on
 * the left, and a routing label on the right. The left text is chosen by the kind of
 * ReadinessState and filled in by localization helpers. The right text comes only from the route
 * plan's badge flags. Settings are read through the State, so a settings change recomposes the
 * Ready label.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.ReadinessState
import com.elsalin.core.offline.RoutePlan
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun ReadinessBadgeContent(
    dictatePlan: RoutePlan,
    isFullReady: Boolean,
    readiness: ReadinessState,
    registrySnapshot: LocalModelRegistrySnapshot,
    appLang: AppLang,
    settingsState: State<AppSettings>,
) {
    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 14.dp, vertical = 10.dp)
    val alignment = Alignment.CenterVertically
    val arrangement = Arrangement.SpaceBetween
    // These aliases only rename the parameters. The dot colour follows ready on its own, apart
    // from state, so a Ready state with isFullReady false still shows amber.
    val plan = dictatePlan
    val ready = isFullReady
    val state = readiness
    val snapshot = registrySnapshot
    val lang = appLang
    Row(
        modifier = modifier,
        horizontalArrangement = arrangement,
        verticalAlignment = alignment,
    ) {
        // weight(1f) gives the left group the leftover width, so its text is cut with an ellipsis
        // instead of pushing the route label off the row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 状态指示点：完全就绪为绿色，否则为琥珀色
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (ready) TypeFreeEmerald else TypeFreeAmber)
            )
            Text(
                text = when (state) {
                    is ReadinessState.Ready -> {
                        // Only the Ready branch reads settingsState.value, so the pipeline label
                        // reflects the current settings together with the registry snapshot.
                        val pipeLabel = formatLocalizedPipelineBadge(settingsState.value, snapshot, lang)
                        tr("引擎就绪 · $pipeLabel", "Ready · $pipeLabel", "引擎就緒 · $pipeLabel")
                    }
                    is ReadinessState.DegradedRawOnly -> {
                        // The degraded and not-ready labels take their detail from the state
                        // object itself, localized for the chosen language.
                        val shortLabel = localizeRouteShortLabel(state.badge.shortLabel, lang)
                        tr("仅转写 · $shortLabel", "Raw ASR · $shortLabel", "僅轉寫 · $shortLabel")
                    }
                    is ReadinessState.NotReady -> {
                        val reason = localizeNotReadyReason(state.reason, lang)
                        tr("待配置 · $reason", "Setup Needed · $reason", "待設定 · $reason")
                    }
                },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            text = when {
                // Pure-offline is tested before hybrid, so a badge with both flags set shows Zero
                // Network. With neither flag set, it falls back to Direct TLS.
                plan.badge.isPureOffline -> tr("纯离线零出网", "Zero Network", "純離線零連網")
                plan.badge.isHybrid -> tr("端云混合路由", "Hybrid Route", "端雲混合路由")
                else -> tr("本地加密直连", "Direct TLS", "本地加密直連")
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
