package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.core.offline.AsrTierGroup
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.core.offline.OfflineRoutePlanner
import com.elsalin.core.offline.RamTier
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.OfflineModelConfig
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.localai.ModelDownloadWorker
import com.elsalin.ime.ui.theme.typeFreeEmerald
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the on-device ASR section of the offline models card. Config, registry snapshot and RAM
 * tier are fixed per instance, so a new instance is needed to show fresh values; user actions go
 * out through the repository or the passed-in MutableState holders.
 */
class OfflineModelsCardContent(
    private val offlineConfig: OfflineModelConfig,
    private val repository: AppRepository,
    private val coroutineScope: CoroutineScope,
    private val selectedAsrTierGroupState: MutableState<AsrTierGroup>,
    private val registrySnapshot: LocalModelRegistrySnapshot,
    private val ramTier: RamTier,
    private val registry: LocalModelRegistry,
    private val context: Context,
    private val appLang: AppLang,
    private val activeOperatingModelIdState: MutableState<String?>,
    private val firstReadyPromptState: MutableState<FirstModelReadyPrompt?>,
    private val importedSlmReadyPromptState: MutableState<ImportedSlmReadyPrompt?>,
    private val diskInsufficientMsgState: MutableState<String?>,
    private val deleteOldConfirmState: MutableState<PendingDeleteOldConfirm?>,
    private val uninstallConfirmModelState: MutableState<LocalModelDescriptor?>
) {

    /**
     * ColumnScope extension operator, so the caller invokes it from inside a column with
     * `content()` rather than as a standalone composable.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ── 头部 + 总开关 ─────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            tr("👂 离线听音（ASR）", "👂 On-Device Speech (ASR)", "👂 離線聽音（ASR）"),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // 标题旁的小 badge
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = typeFreeEmerald.copy(alpha = 0.14f)
                        ) {
                            androidx.compose.foundation.layout.Box(
                                Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
                            ) {
                                Text(
                                    "直连版",
                                    color = typeFreeEmerald,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 9.5.sp
                                )
                            }
                        }
                    }
                    // Subtitle follows the slot switch. Both texts say model files stay on disk,
                    // matching the unload-only behaviour below.
                    Text(
                        if (offlineConfig.asrSlotOn) tr(
                            "基于 sherpa-onnx 纯 CPU 引擎 · 关闭槽位开关将释放内存并保留模型文件",
                            "Powered by sherpa-onnx CPU engine · Turning off unloads RAM while keeping downloaded files",
                            "基於 sherpa-onnx 純 CPU 引擎 · 關閉槽位開關將釋放記憶體並保留模型檔案"
                        )
                        else tr(
                            "离线听音槽位已关闭 · 当前暂停参与路由，已选模型与磁盘权重已保留",
                            "Local ASR slot is off · Paused from routing; selected model and disk files are preserved",
                            "離線聽音槽位已關閉 · 目前暫停參與路由，已選模型與磁碟權重已保留"
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // The handler reads no config, so it is keyed only on repository and scope and
                // survives config changes.
                Switch(
                    checked = offlineConfig.asrSlotOn,
                    onCheckedChange = remember(repository, coroutineScope) {
                        { enabled: Boolean ->
                            repository.updateOfflineConfig { it.copy(asrSlotOn = enabled) }
                            // Only the off transition unloads. Turning the slot back on loads
                            // nothing here, and downloaded files are never touched.
                            if (!enabled) {
                                unloadLocalSlotAsync(coroutineScope, LocalModelSlot.ASR)
                            }
                        }
                    }
                )
            }

            // ── TAB 切换：紧凑型 / 大型精准 ────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 两个标签的 count 只跟 catalog 有关 → remember 一次即可，
                // 避免每次重组都重新遍历 asrModels 列表。
                val compactCount = remember {
                    OfflineModelCatalog.asrModels.count { it.asrTierGroup == AsrTierGroup.COMPACT_FAST }
                }
                val largeCount = remember {
                    OfflineModelCatalog.asrModels.count { it.asrTierGroup == AsrTierGroup.LARGE_ACCURATE }
                }
                // Read once so both chips compare against the same value in this pass.
                val currentGroup = selectedAsrTierGroupState.value
                // Writing the shared state recomposes this card and re-filters the list below; the
                // lambda only changes when the state holder itself is replaced.
                FilterChip(
                    selected = currentGroup == AsrTierGroup.COMPACT_FAST,
                    onClick = remember(selectedAsrTierGroupState) {
                        { selectedAsrTierGroupState.value = AsrTierGroup.COMPACT_FAST }
                    },
                    label = { CompactTierChipLabel(compactCount) },
                    modifier = Modifier.weight(1f),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primary,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimary
                    )
                )
                FilterChip(
                    selected = currentGroup == AsrTierGroup.LARGE_ACCURATE,
                    onClick = remember(selectedAsrTierGroupState) {
                        { selectedAsrTierGroupState.value = AsrTierGroup.LARGE_ACCURATE }
                    },
                    label = { LargeTierChipLabel(largeCount) },
                    modifier = Modifier.weight(1f),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primary,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimary
                    )
                )
            }

            // ── 当前 TAB 下的模型卡列表 ────────────────────
            // selectedAsrTierGroup 变化时才重新 filter。
            val asrModelsInTab = remember(selectedAsrTierGroupState.value) {
                // The state value is the remember key and is also read inside, so switching tabs
                // rebuilds the list. Other recompositions reuse it.
                OfflineModelCatalog.asrModels.filter { it.asrTierGroup == selectedAsrTierGroupState.value }
            }
            asrModelsInTab.forEach { model ->
                val record = registrySnapshot.records[model.id]
                // Compared against the stored id alone, so a model can show as selected even while
                // the slot switch is off.
                val isSelected = offlineConfig.selectedAsrModelId == model.id
                // Selected is not the same as effective: the route planner also checks the slot
                // switch and registry state. Example: a selected model with asrSlotOn off is
                // selected but not effective.
                val isEffective = OfflineRoutePlanner.isModelEffective(
                    config = offlineConfig.toCoreData(),
                    registrySnapshot = registrySnapshot,
                    slot = LocalModelSlot.ASR,
                    modelId = model.id
                )
                // compatibilityFor is evaluated per card against the device RAM tier on every
                // recomposition.
                OfflineModelCard(
                    descriptor = model,
                    record = record,
                    compatibility = OfflineModelCatalog
                        .compatibilityFor(model, ramTier),
                    isSelected = isSelected,
                    isEffective = isEffective,
                    hasOperatingForeground = activeOperatingModelIdState.value != null,
                    onDownload = remember(registry, context, appLang, repository, coroutineScope, model) {
                        { handleRequestDownload(
                            registry = registry,
                            appLang = appLang,
                            context = context,
                            repository = repository,
                            coroutineScope = coroutineScope,
                            activeOperatingModelIdState = activeOperatingModelIdState,
                            firstReadyPromptState = firstReadyPromptState,
                            importedSlmReadyPromptState = importedSlmReadyPromptState,
                            diskInsufficientMsgState = diskInsufficientMsgState,
                            deleteOldConfirmState = deleteOldConfirmState,
                            descriptor = model
                        ) }
                    },
                    // 取消该模型的后台下载任务
                    onCancelDownload = remember(context, model) {
                        { ModelDownloadWorker.cancelDownload(context, model.id) }
                    },
                    onSelect = remember(offlineConfig, model, appLang, repository, coroutineScope, context) {
                        {
                            // 启用该模型：打开 asrSlotOn 并写入 selectedAsrModelId；
                            // 换了模型时卸载已加载的 ASR 槽位，其他已下载模型文件留在磁盘。
                            val previousSelectedAsrModelId = offlineConfig.selectedAsrModelId
                            // Resolved with the current UI language, so the toast names the model
                            // the way the card shows it.
                            val displayName = offlineModelDisplayName(model, appLang)
                            // The previous id was read above, before this write, so the comparison
                            // below sees the old selection. The lambda is keyed on offlineConfig,
                            // so it sees the config from the latest composition.
                            repository.updateOfflineConfig {
                                it.copy(asrSlotOn = true, selectedAsrModelId = model.id)
                            }
                            // Only a real model change unloads the slot. Re-selecting the loaded
                            // model keeps it in memory and just forces asrSlotOn back on.
                            if (previousSelectedAsrModelId != model.id) {
                                unloadLocalSlotAsync(coroutineScope, LocalModelSlot.ASR)
                            }
                            // Shown on every tap, including re-selecting the model that is already
                            // chosen.
                            Toast.makeText(
                                context,
                                AppStrings.pick(
                                    appLang,
                                    "✓ 已启用「$displayName」（其余已下载模型自动保留待用）",
                                    "✓ Enabled \"$displayName\" (other downloaded models stay ready on disk)",
                                    "✓ 已啟用「$displayName」（其餘已下載模型自動保留待用）"
                                ),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    },
                    onUninstall = remember(model) {
                        { uninstallConfirmModelState.value = model }
                    }
                )
            }
        }
    }
}
