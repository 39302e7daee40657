/*
 * Renders the settings card for the on-device SLM slot: a header row with a switch that turns the
 * slot on or off, then one model card per entry in the catalog's SLM list. For each model it
 * derives display flags from the offline config, the registry snapshot, the RAM tier and the Pro
 * entitlement, and builds remembered callbacks that it hands to OfflineModelCard. The callbacks
 * open nothing directly. They write into the MutableState holders passed to the constructor
 * (locked-model name, import dialog, uninstall confirmation, and the prompts forwarded to
 * handleRequestDownload), so whatever observes those holders decides what appears. Config writes
 * go through repository.updateOfflineConfig, and slot unloading is launched in the supplied
 * coroutine scope.
 */
package com.elsalin.ime.ui.screens

import kotlinx.coroutines.launch
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.elsalin.ime.localai.LocalInferenceEngineRegistry
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.localai.ModelDownloadWorker
import com.elsalin.ime.pro.ProEntitlementSnapshot
import kotlinx.coroutines.CoroutineScope

/** Card content for the on-device text brain: slot switch plus one card per catalog SLM model. */
internal class OfflineModelsScreenContent(
    private val offlineConfig: OfflineModelConfig,
    private val repository: AppRepository,
    private val coroutineScope: CoroutineScope,
    private val registrySnapshot: LocalModelRegistrySnapshot,
    private val ramTier: RamTier,
    private val proSnapshot: ProEntitlementSnapshot,
    private val appLang: AppLang,
    private val registry: LocalModelRegistry,
    private val context: Context,
    private val activeOperatingModelId: MutableState<String?>,
    private val proLockedModelName: MutableState<String?>,
    private val firstReadyPrompt: MutableState<FirstModelReadyPrompt?>,
    private val importedSlmReadyPrompt: MutableState<ImportedSlmReadyPrompt?>,
    private val diskInsufficientMsg: MutableState<String?>,
    private val deleteOldConfirm: MutableState<PendingDeleteOldConfirm?>,
    private val slmImportDialog: MutableState<LocalSlmImportDialogState?>,
    private val uninstallConfirmModel: MutableState<LocalModelDescriptor?>,
) {
    /**
     * The operator invoke lets an instance be called like a composable function, reading its
     * constructor values on each composition.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            tr(
                                zhCn = "\uD83E\uDDE0 离线文本大脑（SLM）",
                                en = "\uD83E\uDDE0 On-Device Text Brain (SLM)",
                                zhHant = "\uD83E\uDDE0 離線文字大腦（SLM）"
                            ),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = MaterialTheme.colorScheme.primaryContainer
                        ) { }
                    }
                    // The subtitle follows slmSlotOn, so it changes together with the switch
                    // beside it.
                    Text(
                        if (offlineConfig.slmSlotOn) {
                            tr(
                                zhCn = "按主接管 / 断网兜底能力矩阵路由，不静默降级你已配好的云端专用军师",
                                en = "Routes by Primary / Offline Fallback capability matrix without silently downgrading your dedicated Cloud Copilot",
                                zhHant = "按主接管 / 斷網兜底能力矩陣路由，不靜默降級你已配好的雲端專用軍師"
                            )
                        } else {
                            tr(
                                zhCn = "离线大脑槽位已关闭 · 文本任务将交由云端或直出，权重文件保留",
                                en = "Local Brain slot is off · Text tasks use Cloud or raw output; model files remain on disk",
                                zhHant = "離線大腦槽位已關閉 · 文字任務將交由雲端或直出，權重檔案保留"
                            )
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // The switch is controlled. checked comes from offlineConfig.slmSlotOn, so the
                // toggle shows a new position only once an updated config is supplied. The lambda
                // is remembered on repository and coroutineScope, so it keeps the same identity
                // across recompositions.
                Switch(
                    checked = offlineConfig.slmSlotOn,
                    onCheckedChange = remember(repository, coroutineScope) {
                        { checked: Boolean ->
                            repository.updateOfflineConfig { it.copy(slmSlotOn = checked) }
                            // Only the off transition unloads the SLM slot. Switching on just
                            // flips the flag and loads nothing here. The unload runs in a launched
                            // coroutine, so the click handler returns right away.
                            if (!checked) coroutineScope.launch { unloadLocalSlotAsync(LocalModelSlot.SLM) }
                        }
                    }
                )
            }
            // The lookup in registrySnapshot.records can yield null for a model with no record,
            // and that null is passed to the card unchanged.
            OfflineModelCatalog.slmModels.forEach { descriptor: LocalModelDescriptor ->
                val state = registrySnapshot.records[descriptor.id]
                // This is true for the card whose id equals selectedSlmModelId. Being selected is
                // tracked separately from being effective below.
                val isFallback = offlineConfig.selectedSlmModelId == descriptor.id
                // Whether the model is actually in effect is left to OfflineRoutePlanner, using
                // the core form of the config and the registry snapshot. A selected model can
                // therefore still be reported as not effective.
                val isEffectiveActive = OfflineRoutePlanner.isModelEffective(
                    offlineConfig.toCoreData(),
                    registrySnapshot,
                    LocalModelSlot.SLM,
                    descriptor.id
                )
                val compat = OfflineModelCatalog.compatibilityFor(descriptor, ramTier)
                // The hint is produced only when the catalog says this model, paired with the
                // currently selected ASR model on this RAM tier, needs serial execution. Otherwise
                // it stays null.
                val serialAsrCompanionHint = if (
                    OfflineModelCatalog.requiresSerialAsrSlmExecution(
                        asrModelId = offlineConfig.selectedAsrModelId,
                        slmModelId = descriptor.id,
                        ramTier = ramTier
                    )
                ) {
                    tr(
                        zhCn = "与当前离线听音组合将自动启用串行调度（先卸听音再润色），防止内存峰值过高",
                        en = "Uses serial scheduling with your current ASR model (unloads ASR before polishing) to prevent RAM spikes",
                        zhHant = "與目前離線聽音組合將自動啟用串列排程（先卸聽音再潤飾），防止記憶體峰值過高"
                    )
                } else {
                    null
                }
                // A model is locked only if it is Pro-only and full Pro access is missing. For
                // example, isProOnly=true with hasFullProAccess=false gives locked. The same model
                // with access is unlocked, and a non-Pro model is never locked.
                val locked = descriptor.isProOnly &&
                    !proSnapshot.hasFullProAccess
                // A model counts as downloadable if it has a non-blank URL or the engine registry
                // reports a downloadable source. A blank URL with no registered source is the only
                // case that gets an import callback below.
                val isDownloadable = descriptor.downloadUrl.isNotBlank() ||
                    LocalInferenceEngineRegistry.hasDownloadableSlmSource(descriptor.id)
                val isActiveOperating = activeOperatingModelId.value != null
                // A locked model never reaches handleRequestDownload. It only publishes its
                // display name to proLockedModelName. The remember keys rebuild the lambda when
                // the lock state, language or descriptor changes, so a stale lock decision is not
                // kept.
                val onRequestDownload = remember(descriptor, locked, appLang, registry, context, repository, coroutineScope) {
                    {
                        if (locked) {
                            proLockedModelName.value = offlineModelDisplayName(descriptor, appLang)
                        } else handleRequestDownload(
                            registry = registry,
                            appLang = appLang,
                            context = context,
                            repository = repository,
                            coroutineScope = coroutineScope,
                            activeOperatingModelId = activeOperatingModelId,
                            firstReadyPrompt = firstReadyPrompt,
                            importedSlmReadyPrompt = importedSlmReadyPrompt,
                            diskInsufficientMsg = diskInsufficientMsg,
                            deleteOldConfirm = deleteOldConfirm,
                            descriptor = descriptor
                        )
                    }
                }
                // Cancellation is addressed by model id through ModelDownloadWorker. The trailing
                // Unit gives the lambda a Unit result.
                val onCancelDownload = remember(descriptor, context) {
                    { ModelDownloadWorker.cancelDownload(context, descriptor.id); Unit }
                }
                // Downloadable models get null here, so the card receives an import action only
                // for models it cannot fetch. Locked models route to the Pro prompt instead of the
                // import dialog.
                val onImportModel = if (!isDownloadable) remember(descriptor, locked, appLang) {
                    {
                        if (locked) {
                            proLockedModelName.value = offlineModelDisplayName(descriptor, appLang)
                        } else {
                            // The import dialog is requested by storing a state object for this
                            // descriptor. The import itself is handled wherever that state is
                            // observed.
                            slmImportDialog.value = LocalSlmImportDialogState(
                                descriptor
                            )
                        }
                    }
                } else null
                // offlineConfig is a key here because the lambda reads selectedSlmModelId from it.
                // Without that key, a remembered lambda would compare against an old selection.
                val onSelectActive = remember(
                    descriptor,
                    locked,
                    appLang,
                    offlineConfig,
                    repository,
                    coroutineScope,
                    context
                ) {
                    {
                        if (locked) {
                            proLockedModelName.value = offlineModelDisplayName(descriptor, appLang)
                        } else {
                            // The previous id is read before the update is issued, so the
                            // comparison below uses the selection as it was when the card was
                            // composed.
                            val previousSelectedId = offlineConfig.selectedSlmModelId
                            val displayName = offlineModelDisplayName(descriptor, appLang)
                            // Selecting a model also forces slmSlotOn to true. Picking a model
                            // while the switch is off enables the slot in the same write.
                            repository.updateOfflineConfig { cfg ->
                                cfg.copy(
                                    slmSlotOn = true,
                                    selectedSlmModelId = descriptor.id
                                )
                            }
                            // This unloads only on an actual change. For example, if the previous
                            // id is "a" and this card's id is "b", the SLM slot is unloaded so the
                            // old model does not stay resident. If both ids are "b", the config is
                            // rewritten with the same values and nothing is unloaded.
                            if (previousSelectedId != descriptor.id) {
                                coroutineScope.launch { unloadLocalSlotAsync(LocalModelSlot.SLM) }
                            }
                            // The confirmation toast is shown on every unlocked selection,
                            // including re-selecting the model that is already chosen.
                            Toast.makeText(
                                context,
                                AppStrings.pick(
                                    appLang,
                                    "✓ 已启用「$displayName」（其余已下载大脑自动保留待用）",
                                    "✓ Enabled \"$displayName\" (other downloaded models stay ready on disk)",
                                    "✓ 已啟用「$displayName」（其餘已下載大腦自動保留待用）"
                                ),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                // Uninstall only records the descriptor in uninstallConfirmModel for a
                // confirmation step. Nothing is deleted or unloaded in this callback.
                val onRequestUninstall = remember(descriptor) {
                    { uninstallConfirmModel.value = descriptor; Unit }
                }
                // Each card receives the derived flags and callbacks. Its Pro-lock flag and the
                // lock checks inside the callbacks both come from the same locked value computed
                // above.
                OfflineModelCard(
                    descriptor = descriptor,
                    state = state,
                    compatibility = compat,
                    isFallbackModel = isFallback,
                    isEffectiveActive = isEffectiveActive,
                    isActiveOperatingModel = isActiveOperating,
                    serialAsrCompanionHint = serialAsrCompanionHint,
                    isModelDownloadable = isDownloadable,
                    isProLocked = locked,
                    onRequestDownload = onRequestDownload,
                    onCancelDownload = onCancelDownload,
                    onImportModel = onImportModel,
                    onSelectActive = onSelectActive,
                    onRequestUninstall = onRequestUninstall
                )
            }
        }
    }
}
