/*
 * Renders two offline-model settings sections: a composable for choosing the offline routing mode,
 * and a class whose invoke draws the local speech recognition (ASR) slot. In that slot, the user
 * turns the slot on or off, picks a tier tab and sees one card per catalog model in that tier.
 * Every user action writes configuration through repository.updateOfflineConfig using copy. When a
 * change leaves a loaded ASR model unneeded, the config write comes first and the ASR slot unload
 * is then launched on the supplied coroutine scope. Dialog, prompt and tab state live in
 * MutableState holders owned by the caller; this code reads and writes them.
 */
package com.elsalin.ime.ui.screens

import kotlinx.coroutines.launch
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.core.offline.OfflineMode
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.OfflineModelConfig
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import kotlinx.coroutines.CoroutineScope
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Switch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.elsalin.core.offline.AsrTierGroup
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.core.offline.OfflineRoutePlanner
import com.elsalin.core.offline.RamTier
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.localai.ModelDownloadWorker

/**
 * Draws the routing-mode selector, a description of the current mode and, when needed, a warning
 * about the text model. offlineConfig is a snapshot passed in, so the mode shown changes only when
 * the caller recomposes with a new config.
 */
@Composable
internal fun ColumnScope.OfflineModelsCardContent(
    offlineConfig: OfflineModelConfig,
    repository: AppRepository,
    coroutineScope: CoroutineScope,
    settingsDelegate: State<AppSettings>,
    unloadAllLocalAsync: (CoroutineScope) -> Unit
) {
    // Reading settings through the State delegate during composition makes this section recompose
    // whenever the settings value changes.
    val settings by settingsDelegate
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            tr("离线运行模式", "Offline Routing Mode", "離線執行模式"),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )
        // Choosing a mode always writes it to the config. Only OFF also triggers
        // unloadAllLocalAsync, and it passes the caller's scope so the unload outlives this click.
        OfflineModeSegmentedRow(
            offlineConfig.mode,
            { next: OfflineMode ->
                repository.updateOfflineConfig { it.copy(mode = next) }
                // Switching fully back to cloud frees any loaded local models
                if (next == OfflineMode.OFF) unloadAllLocalAsync(coroutineScope)
            },
            false
        )
        // This when is used as an expression with no else branch, so its three branches must cover
        // every OfflineMode; adding a mode will not compile until it gets text here and a tint
        // below.
        val description = when (offlineConfig.mode) {
            OfflineMode.OFF -> tr(
                "当前完全沿用云端 BYOK 配置；已下载的离线模型仍保留在磁盘中，随时可一键开启。",
                "Uses your Cloud BYOK settings exclusively. Downloaded local models stay on disk and can be enabled anytime.",
                "目前完全沿用雲端 BYOK 設定；已下載的離線模型仍保留在磁碟中，隨時可一鍵開啟。"
            )
            OfflineMode.HYBRID -> tr(
                "混合模式（推荐）：主接管任务优先本机执行，超纲任务自动走云端。注意：「本地听音 + 云端润色」仍会将转写文本发送至你配置的云端服务。",
                "Hybrid (Recommended): Supported tasks run on device first and fall back to cloud for advanced tasks. Note: \"Local ASR + Cloud Polish\" still sends transcripts to your configured cloud API.",
                "混合模式（推薦）：主接管任務優先本機執行，進階任務自動走雲端。注意：「本地聽音 + 雲端潤色」仍會將轉寫文字發送至你設定的雲端服務。"
            )
            OfflineMode.OFFLINE_ONLY -> tr(
                "纯离线锁：严格禁止所有语音、文本、补全与端点预热出网（你在本页主动点击下载模型包除外）；当前模型不支持的任务将直接提示并拦截。",
                "Offline Lock: Strictly blocks all network egress for speech, text, completion, and warmup (except manual model downloads on this screen). Unsupported tasks are blocked with a notice.",
                "純離線鎖：嚴格禁止所有語音、文字、補全與端點預熱連網（你在本頁主動點擊下載模型包除外）；目前模型不支援的任務將直接提示並攔截。"
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = when (offlineConfig.mode) {
                // OFF and HYBRID both use a translucent surfaceVariant, differing only in alpha
                // (0.45 vs 0.55); OFFLINE_ONLY stands out with a light emerald tint.
                OfflineMode.OFF -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
                OfflineMode.HYBRID -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
                OfflineMode.OFFLINE_ONLY -> TypeFreeEmerald.copy(alpha = 0.1f)
            }
        ) {
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(12.dp)
            )
        }
        // Offline routing is on but the text model is disabled
        if (!settings.llmConfig.enabled && offlineConfig.mode != OfflineMode.OFF) {
            // The amber box appears only in HYBRID or OFFLINE_ONLY while llmConfig.enabled is
            // false. With mode OFF it stays hidden even when the text model is disabled.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = TypeFreeAmber.copy(alpha = 0.1f),
                border = BorderStroke(1.dp, TypeFreeAmber.copy(alpha = 0.4f))
            ) {
                Text(
                    text = tr("文本模型未启用", "Text model is disabled", "文字模型未啟用"),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(12.dp)
                )
            }
        }
    }
}

/**
 * Holds a config snapshot, the registry snapshot and the caller's state holders so that the ASR
 * section can be drawn by invoke. offlineConfig and registrySnapshot are plain values, not State,
 * so the card list shows new config or registry data only when the caller builds the object again
 * with fresh values. The MutableState fields are read during composition, so changes to them
 * recompose the section; the card callbacks write them, and they are how this section reaches
 * dialogs shown elsewhere.
 */
internal class OfflineModelsCardContent(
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
     * This is a member extension on ColumnScope, so it can only be called where both this object
     * and a ColumnScope receiver are in scope.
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
                // weight(1f) gives the title column all the width the Switch does not need, so
                // long subtitles wrap instead of pushing the Switch off the row.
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
                            color = TypeFreeEmerald.copy(alpha = 0.14f)
                        ) {
                            androidx.compose.foundation.layout.Box(
                                Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
                            ) {
                                Text(
                                    "直连版",
                                    color = TypeFreeEmerald,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 9.5.sp
                                )
                            }
                        }
                    }
                    // The subtitle follows asrSlotOn from the snapshot, so it flips only after the
                    // repository update comes back as a new offlineConfig.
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
                // The handler is remembered on repository and coroutineScope only. This is correct
                // because it captures no config snapshot; it uses the copy lambda's own `it`
                // instead.
                Switch(
                    checked = offlineConfig.asrSlotOn,
                    onCheckedChange = remember(repository, coroutineScope) {
                        { enabled: Boolean ->
                            repository.updateOfflineConfig { it.copy(asrSlotOn = enabled) }
                            // Turning the slot on only updates config, and nothing is loaded here.
                            // Turning it off also launches an ASR unload after the config write,
                            // so routing stops using the slot before its memory is released.
                            if (!enabled) {
                                coroutineScope.launch { unloadLocalSlotAsync(LocalModelSlot.ASR) }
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
                // Reading .value here subscribes this composition to tab changes. Both chips
                // compare against this single read, so exactly one chip shows as selected for a
                // given group.
                val currentGroup = selectedAsrTierGroupState.value
                // Each click only writes the shared tier state. The lambda is remembered per state
                // holder, so recomposition hands the chip the same instance.
                FilterChip(
                    selected = currentGroup == AsrTierGroup.COMPACT_FAST,
                    onClick = remember(selectedAsrTierGroupState) {
                        { selectedAsrTierGroupState.value = AsrTierGroup.COMPACT_FAST }
                    },
                    label = { CompactCountLabel(compactCount) },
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
                    label = { LargeCountLabel(largeCount) },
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
                // The filter reads the state again inside the remember block. At that point the
                // value equals the remember key, so the list always matches the selected tab.
                OfflineModelCatalog.asrModels.filter { it.asrTierGroup == selectedAsrTierGroupState.value }
            }
            // Each card reads its download record by model id. record is null when the registry
            // snapshot has no entry for that id, and the card receives that null as its state.
            asrModelsInTab.forEach { model ->
                val record = registrySnapshot.records[model.id]
                val isSelected = offlineConfig.selectedAsrModelId == model.id
                // "Selected" only means the config names this model. "Effective" is decided by
                // OfflineRoutePlanner from the config converted to core data plus the registry
                // snapshot, so a selected model can still be not effective. toCoreData runs once
                // per model on every recomposition.
                val isEffective = OfflineRoutePlanner.isModelEffective(
                    config = offlineConfig.toCoreData(),
                    registry = registrySnapshot,
                    slot = LocalModelSlot.ASR,
                    modelId = model.id
                )
                // Several card inputs are fixed for ASR models: no companion hint, never
                // Pro-locked and no import action. A model counts as downloadable only when
                // downloadUrl has non-whitespace text, so an empty or blank URL means not
                // downloadable.
                OfflineModelCard(
                    descriptor = model,
                    state = record,
                    compatibility = OfflineModelCatalog
                        .compatibilityFor(model, ramTier),
                    isFallbackModel = isSelected,
                    isEffectiveActive = isEffective,
                    isActiveOperatingModel = activeOperatingModelIdState.value != null,
                    serialAsrCompanionHint = null,
                    isModelDownloadable = model.downloadUrl.isNotBlank(),
                    isProLocked = false,
                    onImportModel = null,
                    onRequestDownload = remember(registry, context, appLang, repository, coroutineScope, model) {
                        { handleRequestDownload(
                            registry = registry,
                            appLang = appLang,
                            context = context,
                            repository = repository,
                            coroutineScope = coroutineScope,
                            activeOperatingModelId = activeOperatingModelIdState,
                            firstReadyPrompt = firstReadyPromptState,
                            importedSlmReadyPrompt = importedSlmReadyPromptState,
                            diskInsufficientMsg = diskInsufficientMsgState,
                            deleteOldConfirm = deleteOldConfirmState,
                            descriptor = model
                        ) }
                    },
                    // 取消该模型的后台下载任务
                    onCancelDownload = remember(context, model) {
                        { ModelDownloadWorker.cancelDownload(context, model.id) }
                    },
                    onSelectActive = remember(offlineConfig, model, appLang, repository, coroutineScope, context) {
                        {
                            // 启用该模型：打开 asrSlotOn 并写入 selectedAsrModelId；
                            // 换了模型时卸载已加载的 ASR 槽位，其他已下载模型文件留在磁盘。
                            val previousSelectedAsrModelId = offlineConfig.selectedAsrModelId
                            // The display name is resolved before the config write so the toast
                            // can name the model no matter how the config update turns out.
                            val displayName = offlineModelDisplayName(model, appLang)
                            // Selecting a model always turns the slot back on as well, so choosing
                            // a model while the slot is off both enables the slot and switches the
                            // model in one write.
                            repository.updateOfflineConfig {
                                it.copy(asrSlotOn = true, selectedAsrModelId = model.id)
                            }
                            // previousSelectedAsrModelId comes from the snapshot captured when
                            // this lambda was remembered; the remember key includes offlineConfig,
                            // so the snapshot is current. Example: if "a" is selected, tapping "b"
                            // unloads the ASR slot, while tapping "a" again keeps whatever is
                            // already loaded.
                            if (previousSelectedAsrModelId != model.id) {
                                coroutineScope.launch { unloadLocalSlotAsync(LocalModelSlot.ASR) }
                            }
                            // The toast is shown right after the config write and unload launch,
                            // without waiting for the unload coroutine. Its text is chosen from
                            // appLang through AppStrings.pick.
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
                    onRequestUninstall = remember(model) {
                        { uninstallConfirmModelState.value = model }
                    }
                )
            }
        }
    }
}
