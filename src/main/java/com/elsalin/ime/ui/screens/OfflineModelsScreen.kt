/*
 * Builds the model hub from four group cards and a set of dialogs, all driven by MutableState
 * holders remembered here and shared with the card content functions and action handlers. A card
 * or handler signals by setting a holder. A non-null model, prompt or message, or a true flag,
 * makes the matching dialog below appear, and dismissing resets the holder. The storage total is
 * read again only when the registry snapshot changes. Three notice sources share one dialog in a
 * fixed priority order, and closing it clears all three.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.elsalin.core.offline.AsrTierGroup
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.RamTier
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.pro.ProEntitlementSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The on-device model hub: header with the GGUF import menu, offline mode, the speech and text model
 * cards, storage with clear-all, and the confirm / import / prompt dialogs those cards raise.
 */
@Composable
internal fun ColumnScope.OfflineModelsScreen(
    repository: AppRepository,
    settingsState: State<AppSettings>,
    registry: LocalModelRegistry,
    registrySnapshot: LocalModelRegistrySnapshot,
    ramTier: RamTier,
    proSnapshot: ProEntitlementSnapshot,
    appLang: AppLang,
    context: Context,
    scope: CoroutineScope,
    onBack: () -> Unit,
) {
    val offlineConfig = settingsState.value.offlineConfig
    // Id of the model whose install or import is running. It is shared with the cards and with the
    // handlers, which set it while that work runs and clear it afterwards.
    val activeOperatingModelId = remember { mutableStateOf<String?>(null) }
    val proLockedModelName = remember { mutableStateOf<String?>(null) }
    val firstReadyPrompt = remember { mutableStateOf<FirstModelReadyPrompt?>(null) }
    val importedSlmReadyPrompt = remember { mutableStateOf<ImportedSlmReadyPrompt?>(null) }
    val diskInsufficientMsg = remember { mutableStateOf<String?>(null) }
    val deleteOldConfirm = remember { mutableStateOf<PendingDeleteOldConfirm?>(null) }
    val slmImportDialog = remember { mutableStateOf<LocalSlmImportDialogState?>(null) }
    val uninstallConfirmModel = remember { mutableStateOf<LocalModelDescriptor?>(null) }
    val showOverflowMenu = remember { mutableStateOf(false) }
    val showClearAllDialog = remember { mutableStateOf(false) }
    // The speech tier tab starts at COMPACT_FAST each time the screen enters composition, because
    // remember does not outlive leaving it.
    val selectedAsrTierGroup = remember { mutableStateOf(AsrTierGroup.COMPACT_FAST) }

    ModelsHeaderRow(onBack, registrySnapshot, showOverflowMenu, appLang, slmImportDialog)
    SettingsGroupCard {
        // The trailing lambda gets a scope and launches unloadAllLocalAsync in it.
        OfflineModelsCardContent(offlineConfig, repository, scope, settingsState) { s -> s.launch { unloadAllLocalAsync() } }
    }
    SettingsGroupCard {
        // The content function returns a value that with makes the receiver, so invoke() renders
        // it in place inside this card.
        with(
            OfflineModelsCardContent(
                offlineConfig, repository, scope, selectedAsrTierGroup, registrySnapshot, ramTier, registry, context, appLang,
                activeOperatingModelId, firstReadyPrompt, importedSlmReadyPrompt, diskInsufficientMsg, deleteOldConfirm, uninstallConfirmModel,
            ),
        ) { invoke() }
    }
    SettingsGroupCard {
        // Here the returned content is called with this ColumnScope as its argument.
        OfflineModelsScreenContent(
            offlineConfig, repository, scope, registrySnapshot, ramTier, proSnapshot, appLang, registry, context,
            activeOperatingModelId, proLockedModelName, firstReadyPrompt, importedSlmReadyPrompt, diskInsufficientMsg,
            deleteOldConfirm, slmImportDialog, uninstallConfirmModel,
        )(this)
    }
    // Keyed on the snapshot, so the registry is asked for the disk total only when the snapshot
    // changes, not on every recomposition. The storage card and the clear-all dialog show this
    // same figure.
    val storageBytes = remember(registrySnapshot) { registry.totalStorageBytes() }
    SettingsGroupCard {
        LocalModelStorageCardContent(storageBytes, registrySnapshot, formatByteSize(storageBytes), showClearAllDialog)
    }

    // Each dialog below is shown only while its holder is non-null or true. Dismissing from
    // outside the dialog resets that holder in the same way the cancel buttons do.
    uninstallConfirmModel.value?.let { model ->
        AlertDialog(
            onDismissRequest = { uninstallConfirmModel.value = null },
            text = { UninstallDialogText(offlineModelDisplayName(model, appLang)) },
            confirmButton = { UninstallConfirmButton(model, appLang, scope, registry, repository, context, uninstallConfirmModel) },
            dismissButton = { UninstallCancelButton(uninstallConfirmModel) },
        )
    }
    if (showClearAllDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearAllDialog.value = false },
            text = { ClearAllDialogText(formatByteSize(storageBytes)) },
            confirmButton = { ClearAllButton(scope, registry, repository, context, appLang, showClearAllDialog) },
            dismissButton = { ClearAllCancelButton(showClearAllDialog) },
        )
    }
    // The message names the old model by its raw id, not a display name, and shows its size.
    deleteOldConfirm.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { deleteOldConfirm.value = null },
            text = {
                Text(
                    tr(
                        "空间不足：需先删除「${pending.oldModelId}」（${formatByteSize(pending.oldModelSizeBytes)}）再下载。",
                        "Not enough room: \"${pending.oldModelId}\" (${formatByteSize(pending.oldModelSizeBytes)}) must be deleted first.",
                        "空間不足：需先刪除「${pending.oldModelId}」（${formatByteSize(pending.oldModelSizeBytes)}）再下載。",
                    ),
                )
            },
            confirmButton = {
                ConfirmDeleteOldButton(
                    pending, registry, appLang, repository, scope, context, deleteOldConfirm, activeOperatingModelId,
                    firstReadyPrompt, importedSlmReadyPrompt, diskInsufficientMsg,
                )
            },
            dismissButton = { CancelDeleteOldButton(deleteOldConfirm) },
        )
    }
    // Raised only by an install that finished while offline mode was OFF. Confirming goes to
    // EnableHybridModeButton, which receives the same holder.
    firstReadyPrompt.value?.let { prompt ->
        AlertDialog(
            onDismissRequest = { firstReadyPrompt.value = null },
            text = { Text(tr("「${offlineModelDisplayName(prompt.model, appLang)}」已就绪，开启混合模式？", "\"${offlineModelDisplayName(prompt.model, appLang)}\" is ready. Turn on Hybrid mode?", "「${offlineModelDisplayName(prompt.model, appLang)}」已就緒，開啟混合模式？")) },
            confirmButton = { EnableHybridModeButton(prompt, repository, context, appLang, firstReadyPrompt) },
            dismissButton = { DismissPromptButton(firstReadyPrompt) },
        )
    }
    // Priority order: an import notice first, then a storage message, then a Pro lock name. Only
    // the first non-null one is shown, but closing clears all three, so a lower-priority notice
    // set at the same time is cleared along with it.
    val notice = importedSlmReadyPrompt.value?.let { tr("「${offlineModelDisplayName(it.model, appLang)}」已导入", "\"${offlineModelDisplayName(it.model, appLang)}\" imported", "「${offlineModelDisplayName(it.model, appLang)}」已匯入") }
        ?: diskInsufficientMsg.value
        ?: proLockedModelName.value?.let { tr("「$it」需要 Pro", "\"$it\" needs Pro", "「$it」需要 Pro") }
    if (notice != null) {
        val close = {
            importedSlmReadyPrompt.value = null
            diskInsufficientMsg.value = null
            proLockedModelName.value = null
        }
        AlertDialog(
            onDismissRequest = close,
            text = { Text(notice) },
            confirmButton = { TextButton(onClick = close) { OfflineGotItLabel() } },
        )
    }
    // The two picker launchers are registered only while the import dialog exists. Each result
    // copies the current dialog state, so a result that arrives when the holder is null leaves it
    // null. A file whose display name cannot be read gets an empty name.
    slmImportDialog.value?.let { state ->
        val ggufPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) slmImportDialog.value = slmImportDialog.value?.copy(ggufUri = uri, ggufName = resolveDocumentDisplayName(context, uri).orEmpty())
        }
        val loraPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) slmImportDialog.value = slmImportDialog.value?.copy(loraUri = uri, loraName = resolveDocumentDisplayName(context, uri).orEmpty())
        }
        AlertDialog(
            onDismissRequest = { slmImportDialog.value = null },
            title = { Text(offlineModelDisplayName(state.targetModel, appLang)) },
            text = {
                Column {
                    // GgufPickerContent returns a composable that is invoked at once, and the LoRA
                    // section below it may clear the LoRA pick through the holder.
                    GgufPickerContent(state, ggufPicker)()
                    LoraAdapterSection(state, loraPicker, slmImportDialog)
                }
            },
            confirmButton = {
                OfflineModelsImportButton(
                    registry, context, appLang, repository, scope, state, slmImportDialog, activeOperatingModelId,
                    firstReadyPrompt, importedSlmReadyPrompt, diskInsufficientMsg,
                )()
            },
            dismissButton = { DismissImportDialogButton(slmImportDialog)() },
        )
    }
}
