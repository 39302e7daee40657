/*
 * Renders the summary card for on-device models inside the caller's ColumnScope, from parameters
 * alone and with no state of its own. Each recomposition rebuilds the header, the mode selector
 * and the two slot status lines, plus an amber hint when LLM polishing is off in settings. User
 * actions leave only through the three callbacks (open models, select mode, enable polish), so the
 * caller owns every change. Status text comes from ordered when branches where the first matching
 * condition wins, while the highlight colour follows only the effective flags.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.OfflineMode
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.OfflineModelConfig
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/** Card body of the offline layer-0 entry: header, mode row, slot status lines and the polish hint. */
@Composable
internal fun ColumnScope.OfflineLayer0EntryCardContent(
    offline: OfflineModelConfig,
    onSelectMode: (OfflineMode) -> Unit,
    settings: AppSettings,
    onOpenOfflineModels: () -> Unit,
    asrModel: LocalModelDescriptor?,
    slmModel: LocalModelDescriptor?,
    asrEffective: Boolean,
    registrySnapshot: LocalModelRegistrySnapshot,
    slmEffective: Boolean,
    appLang: AppLang,
    onEnableLlmPolish: () -> Unit,
) {
    // Outer padding of 14dp, with 10dp between the header, the mode row, the status block and the
    // optional banner.
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // SpaceBetween pins the title to the start edge and the manage button to the end edge of
        // the full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = tr("📱 本机离线模型", "📱 On-Device Models", "📱 本機離線模型"),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            // A fixed 30dp height and 8dp/2dp content padding keep the button compact inside the
            // header row.
            TextButton(
                onClick = onOpenOfflineModels,
                modifier = Modifier.height(30.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
            ) {
                OfflineManageModelsLabel()
            }
        }
        // The selected segment comes from offline.mode, and taps are forwarded straight to
        // onSelectMode; the row only shows a new mode once the caller passes in an updated config.
        OfflineModeSegmentedRow(
            offline.mode,
            onSelectMode,
            true,
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A name is null when no descriptor is passed, and a null name routes the matching
            // status line to its final not-downloaded branch.
            val asrName = asrModel?.let { offlineModelDisplayName(it, appLang) }
            val slmName = slmModel?.let { offlineModelDisplayName(it, appLang) }
            // The slot switch is checked first, so a disabled slot reports as disabled even if a
            // model is selected and effective; with asrSlotOn false and asrEffective true, the
            // text reads disabled while the colour below stays emerald.
            val asrLine = when {
                !offline.asrSlotOn ->
                    tr(
                        "👂 离线听音：槽位开关已关闭（保留已选模型）",
                        "👂 Local ASR: Slot disabled (selected model kept)",
                        "👂 離線聽音：槽位開關已關閉（保留已選模型）",
                    )
                // Both conditions are required: asrEffective true with asrModel null falls through
                // to the no-model text.
                asrEffective && asrName != null ->
                    tr(
                        "👂 离线听音：已生效 · $asrName",
                        "👂 Local ASR: Active · $asrName",
                        "👂 離線聽音：已生效 · $asrName",
                    )
                asrName != null ->
                    tr(
                        "👂 离线听音：$asrName（未安装或暂不可用）",
                        "👂 Local ASR: $asrName (not installed or unavailable)",
                        "👂 離線聽音：$asrName（未安裝或暫不可用）",
                    )
                else ->
                    tr(
                        "👂 离线听音：尚未下载模型（点击右上角下载）",
                        "👂 Local ASR: No model downloaded (tap Manage Models)",
                        "👂 離線聽音：尚未下載模型（點擊右上角下載）",
                    )
            }
            // Engine availability is checked before the slot switch and the model, so when the
            // registry snapshot reports no engine, the placeholder text appears whatever the other
            // flags hold.
            val slmLine = when {
                !registrySnapshot.slmEngineAvailable ->
                    tr(
                        "🧠 离线大脑：公开开源版占位（可搭配云端 BYOK 或免费直出）",
                        "🧠 Local Brain: Open-source build (pair with Cloud BYOK or raw ASR)",
                        "🧠 離線大腦：公開開源版佔位（可搭配雲端 BYOK 或免費直出）",
                    )
                !offline.slmSlotOn ->
                    tr(
                        "🧠 离线大脑：槽位开关已关闭",
                        "🧠 Local Brain: Slot disabled",
                        "🧠 離線大腦：槽位開關已關閉",
                    )
                slmEffective && slmName != null ->
                    tr(
                        "🧠 离线大脑：已生效 · $slmName",
                        "🧠 Local Brain: Active · $slmName",
                        "🧠 離線大腦：已生效 · $slmName",
                    )
                slmName != null ->
                    tr(
                        "🧠 离线大脑：$slmName（未安装或暂不可用）",
                        "🧠 Local Brain: $slmName (not installed or unavailable)",
                        "🧠 離線大腦：$slmName（未安裝或暫不可用）",
                    )
                else ->
                    tr(
                        "🧠 离线大脑：未下载（点击右上角按需下载）",
                        "🧠 Local Brain: Not downloaded (tap Manage Models)",
                        "🧠 離線大腦：未下載（點擊右上角按需下載）",
                    )
            }
            // Single-line ellipsis trims long model names instead of wrapping, which keeps the
            // status block at a fixed height of two lines.
            Text(
                text = asrLine,
                style = MaterialTheme.typography.labelSmall,
                color = if (asrEffective) TypeFreeEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (asrEffective) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = slmLine,
                style = MaterialTheme.typography.labelSmall,
                color = if (slmEffective) TypeFreeEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (slmEffective) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The hint appears only while llmConfig.enabled is false, and the banner's action is wired
        // to onEnableLlmPolish.
        if (!settings.llmConfig.enabled) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = TypeFreeAmber.copy(alpha = 0.10f),
                border = BorderStroke(1.dp, TypeFreeAmber.copy(alpha = 0.38f)),
            ) {
                OfflineLayer0PolishBanner(onEnableLlmPolish = onEnableLlmPolish)
            }
        }
    }
}
