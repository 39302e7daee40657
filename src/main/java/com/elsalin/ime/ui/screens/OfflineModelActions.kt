/*
 * Turns model hub actions into registry calls and screen state. A download request runs a disk
 * check, then does one of three things: it fills the delete-old confirmation holder, launches an
 * install in the given coroutine scope, or sets an out-of-storage message. After an install
 * succeeds, the code either raises a first-model prompt or fills an empty model slot, then shows a
 * toast. A local text-model import closes its dialog and marks the model busy while the registry
 * copies the picked files. It then maps the outcome to a prompt, a storage message or a toast.
 * Every result goes back through MutableState holders owned by the screen, which shows them as
 * dialogs.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.LocalModelInstallStatus
import com.elsalin.core.offline.LocalModelRecord
import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.RamCompatibility
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.localai.DiskSpaceCheckResult
import com.elsalin.ime.localai.LocalModelRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts a model download after the disk check: too little room reports it, room that needs an
 * older model removed asks first, otherwise the install starts.
 */
internal fun handleRequestDownload(
    registry: LocalModelRegistry,
    appLang: AppLang,
    context: Context,
    repository: AppRepository,
    coroutineScope: CoroutineScope,
    activeOperatingModelId: MutableState<String?>,
    firstReadyPrompt: MutableState<FirstModelReadyPrompt?>,
    importedSlmReadyPrompt: MutableState<ImportedSlmReadyPrompt?>,
    diskInsufficientMsg: MutableState<String?>,
    deleteOldConfirm: MutableState<PendingDeleteOldConfirm?>,
    descriptor: LocalModelDescriptor,
) {
    // The registry picks the branch. Any result other than the two named cases counts as too
    // little storage. The message then uses the catalog size of the model, not figures from the
    // check.
    when (val check = registry.checkDiskSpace(descriptor.id)) {
        is DiskSpaceCheckResult.RequiresDeleteOldConfirmation -> deleteOldConfirm.value = PendingDeleteOldConfirm(
            targetModel = descriptor,
            oldModelId = check.oldModelId,
            oldModelSizeBytes = check.oldModelSizeBytes,
            availableBytes = check.availableBytes,
            requiredBytes = check.requiredBytes,
        )
        is DiskSpaceCheckResult.Sufficient -> coroutineScope.launch {
            // The offline mode is read from settings inside the coroutine, just before the install
            // starts, and passed on as the mode before the download.
            // confirmDeleteOldBeforeDownload is false because this branch found enough room
            // without removing anything.
            startInstallModel(
                model = descriptor,
                targetRegistry = registry,
                modeBeforeDownload = repository.settings.value.offlineConfig.mode,
                context = context,
                appLang = appLang,
                modelDisp = offlineModelDisplayName(descriptor, appLang),
                confirmDeleteOldBeforeDownload = false,
                activeOperatingModelId = activeOperatingModelId,
                repository = repository,
                firstReadyPrompt = firstReadyPrompt,
                importedSlmReadyPrompt = importedSlmReadyPrompt,
                diskInsufficientMsg = diskInsufficientMsg,
                deleteOldConfirm = deleteOldConfirm,
            )
        }
        else -> diskInsufficientMsg.value = AppStrings.pick(
            appLang,
            "存储空间不足，无法下载「${offlineModelDisplayName(descriptor, appLang)}」（约 ${formatByteSize(descriptor.sizeBytes)}）",
            "Not enough storage for \"${offlineModelDisplayName(descriptor, appLang)}\" (~${formatByteSize(descriptor.sizeBytes)})",
            "儲存空間不足，無法下載「${offlineModelDisplayName(descriptor, appLang)}」（約 ${formatByteSize(descriptor.sizeBytes)}）",
        )
    }
}

/**
 * After a model is installed: the first local model while offline mode was off asks whether to
 * turn it on; otherwise a slot without a pick takes the new model.
 */
internal fun handleInstallSuccess(
    repository: AppRepository,
    context: Context,
    appLang: AppLang,
    firstReadyPrompt: MutableState<FirstModelReadyPrompt?>,
    importedSlmReadyPrompt: MutableState<ImportedSlmReadyPrompt?>,
    model: LocalModelDescriptor,
    targetRegistry: LocalModelRegistry,
    previousMode: OfflineMode,
) {
    // Only a previous mode of OFF raises the first-ready prompt. In that case no slot selection is
    // written here.
    if (previousMode == OfflineMode.OFF) {
        firstReadyPrompt.value = FirstModelReadyPrompt(model)
    } else {
        repository.updateOfflineConfig { cfg ->
            when (model.slot) {
                // The elvis keeps an existing pick: a slot that already names a model keeps it,
                // and only a null selection takes the new id. Example: selectedAsrModelId null
                // with model id X gives X, but selectedAsrModelId Y stays Y.
                LocalModelSlot.ASR -> cfg.copy(selectedAsrModelId = cfg.selectedAsrModelId ?: model.id)
                // Same rule for the text-model slot, so installing a second text model never
                // replaces the one already chosen.
                LocalModelSlot.SLM -> cfg.copy(selectedSlmModelId = cfg.selectedSlmModelId ?: model.id)
            }
        }
    }
    // The ready toast shows on both branches, after the prompt or the config update.
    Toast.makeText(
        context,
        AppStrings.pick(
            appLang,
            "✓ 「${offlineModelDisplayName(model, appLang)}」已就绪",
            "✓ \"${offlineModelDisplayName(model, appLang)}\" is ready",
            "✓ 「${offlineModelDisplayName(model, appLang)}」已就緒",
        ),
        Toast.LENGTH_SHORT,
    ).show()
}

/** One catalog model in the model hub: the card body with its actions. */
@Composable
internal fun OfflineModelCard(
    descriptor: LocalModelDescriptor,
    state: LocalModelRecord?,
    compatibility: RamCompatibility,
    isFallbackModel: Boolean,
    isEffectiveActive: Boolean,
    isActiveOperatingModel: Boolean,
    serialAsrCompanionHint: String?,
    isModelDownloadable: Boolean,
    isProLocked: Boolean,
    onRequestDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    onImportModel: (() -> Unit)?,
    onSelectActive: () -> Unit,
    onRequestUninstall: () -> Unit,
) {
    // A missing record is treated as NOT_INSTALLED, so a model the registry has no entry for
    // behaves like one never installed.
    val status = state?.status ?: LocalModelInstallStatus.NOT_INSTALLED
    // VERIFYING counts as downloading, so cancel stays offered until the status leaves both of
    // those states.
    val downloading = status == LocalModelInstallStatus.DOWNLOADING || status == LocalModelInstallStatus.VERIFYING
    // The content function returns a composable, which the trailing () invokes at once. The
    // fallback flag feeds isSelected, the active-operation flag feeds isBusy, and cancel is passed
    // as null unless a download or verification is running.
    OfflineModelCardContent(
        serialExecutionWarning = serialAsrCompanionHint,
        isDownloading = downloading,
        record = state,
        status = status,
        model = descriptor,
        appLang = LocalAppLanguage.current,
        isProLocked = isProLocked,
        ramCompatibility = compatibility,
        isInstalled = status == LocalModelInstallStatus.INSTALLED,
        isSelected = isFallbackModel,
        isEffective = isEffectiveActive,
        onSelectActive = onSelectActive,
        isBusy = isActiveOperatingModel,
        onImportLocalGguf = onImportModel,
        onUninstall = onRequestUninstall,
        onCancelDownload = if (downloading) onCancelDownload else null,
        hasOnlineDownload = isModelDownloadable,
        onDownload = onRequestDownload,
    )()
}

/**
 * Imports a picked .gguf (and optional LoRA) as the dialog's target text model. The dialog closes
 * when the import starts; a ready import asks whether to switch to it.
 */
internal fun startImportLocalSlm(
    registry: LocalModelRegistry,
    repository: AppRepository,
    scope: CoroutineScope,
    context: Context,
    lang: AppLang,
    slmImportDialog: MutableState<LocalSlmImportDialogState?>,
    activeOperatingModelId: MutableState<String?>,
    firstReadyPrompt: MutableState<FirstModelReadyPrompt?>,
    importedSlmReadyPrompt: MutableState<ImportedSlmReadyPrompt?>,
    diskInsufficientMsg: MutableState<String?>,
    state: LocalSlmImportDialogState,
) {
    // Without a picked GGUF uri the call returns at once, and the dialog stays open.
    val ggufUri = state.ggufUri ?: return
    val model = state.targetModel
    // The dialog is closed and the model marked busy before the coroutine starts, so the card
    // shows the operation at once and the dialog's import button is gone while this import runs.
    slmImportDialog.value = null
    activeOperatingModelId.value = model.id
    scope.launch {
        // The resolver is captured once. The stream providers are lambdas, so each file is opened
        // only when the registry asks for its stream.
        val resolver = context.contentResolver
        val loraUri = state.loraUri
        // runCatching turns any thrown error into a failed outcome handled below. That includes a
        // uri the resolver cannot open, which is thrown as an IOException whose message is the
        // file name.
        val outcome = runCatching {
            registry.importLocalSlmFiles(
                modelId = model.id,
                ggufStreamProvider = { resolver.openInputStream(ggufUri) ?: throw java.io.IOException(state.ggufName) },
                ggufFileName = state.ggufName,
                loraStreamProvider = loraUri?.let { uri -> { resolver.openInputStream(uri) ?: throw java.io.IOException(state.loraName) } },
                loraFileName = state.loraName.takeIf { loraUri != null },
            )
        }
        // The busy marker is cleared after every attempt, success or failure, before any message
        // is set.
        activeOperatingModelId.value = null
        // A thrown error makes result null, and null falls to the else branch.
        val result = outcome.getOrNull()
        when (result) {
            is com.elsalin.ime.localai.ModelInstallOutcome.Success ->
                importedSlmReadyPrompt.value = ImportedSlmReadyPrompt(model, hadLora = loraUri != null)
            is com.elsalin.ime.localai.ModelInstallOutcome.InsufficientDiskSpace ->
                diskInsufficientMsg.value = AppStrings.pick(
                    lang,
                    "存储空间不足（需要 ${formatByteSize(result.requiredBytes)}，可用 ${formatByteSize(result.availableBytes)}）",
                    "Not enough storage (needs ${formatByteSize(result.requiredBytes)}, ${formatByteSize(result.availableBytes)} free)",
                    "儲存空間不足（需要 ${formatByteSize(result.requiredBytes)}，可用 ${formatByteSize(result.availableBytes)}）",
                )
            else -> {
                // The message of a thrown error comes first. Without one, the reason of a failed
                // outcome is used, or toString for other outcome types. Example: an unopenable
                // GGUF gives the GGUF file name as the reason.
                val reason = outcome.exceptionOrNull()?.message ?: when (result) {
                    is com.elsalin.ime.localai.ModelInstallOutcome.ProbeFailed -> result.reason
                    is com.elsalin.ime.localai.ModelInstallOutcome.VerificationFailed -> result.reason
                    is com.elsalin.ime.localai.ModelInstallOutcome.DownloadFailed -> result.reason
                    else -> result.toString()
                }
                // The failure shows as a short toast rather than a dialog, so it vanishes by
                // itself.
                Toast.makeText(
                    context,
                    AppStrings.pick(lang, "导入失败：$reason", "Import failed: $reason", "匯入失敗：$reason"),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}
