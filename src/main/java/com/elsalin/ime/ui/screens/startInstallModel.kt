/*
 * Installs a local model, preferring a WorkManager download job and falling back to a direct
 * registry install when enqueueing throws. Both paths set activeOperatingModelId to the model id
 * first and clear it before reporting. They then turn the result into the caller's Compose state
 * holders or a toast, localized through AppStrings.pick. Success in either path goes through
 * handleInstallSuccess with the offline mode captured before the download. The direct path gets a
 * typed ModelInstallOutcome, while the worker path only sees the work state and string keys in its
 * output data, so the same failure kinds are reported from two different shapes.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.OfflineMode
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.localai.ModelDownloadWorker
import com.elsalin.ime.localai.ModelInstallOutcome
import kotlinx.coroutines.flow.first

internal suspend fun startInstallModel(
    model: LocalModelDescriptor,
    targetRegistry: LocalModelRegistry,
    modeBeforeDownload: OfflineMode,
    context: Context,
    appLang: AppLang,
    modelDisp: String,
    confirmDeleteOldBeforeDownload: Boolean,
    activeOperatingModelId: MutableState<String?>,
    repository: AppRepository,
    firstReadyPrompt: MutableState<FirstModelReadyPrompt?>,
    importedSlmReadyPrompt: MutableState<ImportedSlmReadyPrompt?>,
    diskInsufficientMsg: MutableState<String?>,
    deleteOldConfirm: MutableState<PendingDeleteOldConfirm?>,
) {
    // Marks this model as busy so the UI can reflect it; both branches reset it to null before any
    // result is shown.
    activeOperatingModelId.value = model.id
    // runCatching turns any exception from enqueueDownload into a null workId, and that null is
    // what selects the in-process install below.
    val workId = runCatching {
        ModelDownloadWorker.enqueueDownload(
            context = context,
            modelId = model.id,
            allowDeleteExistingFirst = confirmDeleteOldBeforeDownload,
        )
    }.getOrNull()

    // Falls back to an in-process install when the download could not be enqueued.
    if (workId == null) {
        // Suspends until the registry finishes the whole install and passes the same delete-old
        // flag the worker would have received.
        val outcome = targetRegistry.installModel(
            modelId = model.id,
            confirmDeleteOldBeforeDownload = confirmDeleteOldBeforeDownload,
        )
        // Cleared before the outcome is handled, so dialogs and toasts appear once the model no
        // longer shows as busy.
        activeOperatingModelId.value = null
        when (outcome) {
            is ModelInstallOutcome.Success -> {
                handleInstallSuccess(
                    repository = repository,
                    context = context,
                    appLang = appLang,
                    firstReadyPrompt = firstReadyPrompt,
                    importedSlmReadyPrompt = importedSlmReadyPrompt,
                    model = model,
                    targetRegistry = targetRegistry,
                    previousMode = modeBeforeDownload,
                )
            }

            is ModelInstallOutcome.NeedsDeleteOldConfirmation -> {
                // Only records the sizes and the old model id for a confirmation dialog. Nothing
                // is retried or deleted in this function.
                deleteOldConfirm.value = PendingDeleteOldConfirm(
                    targetModel = model,
                    oldModelId = outcome.oldModelId,
                    oldModelSizeBytes = outcome.oldModelSizeBytes,
                    availableBytes = outcome.availableBytes,
                    requiredBytes = outcome.requiredBytes,
                )
            }

            is ModelInstallOutcome.InsufficientDiskSpace -> {
                // Both byte counts go through formatByteSize before they are placed in the
                // localized message shown through diskInsufficientMsg.
                val availText = formatByteSize(outcome.availableBytes)
                val needText = formatByteSize(outcome.requiredBytes)
                diskInsufficientMsg.value = AppStrings.pick(
                    appLang,
                    "存储空间不足：当前可用 $availText，下载「$modelDisp」并保留 500MB 安全余量需要约 $needText。",
                    "Insufficient storage: $availText available, ~$needText required to download \"$modelDisp\" (including 500 MB safety buffer).",
                    "儲存空間不足：目前可用 $availText，下載「$modelDisp」並保留 500MB 安全餘量需要約 $needText。",
                )
            }

            is ModelInstallOutcome.DownloadFailed -> {
                Toast.makeText(
                    context,
                    AppStrings.pick(appLang, "下载失败：${outcome.reason}", "Download failed: ${outcome.reason}", "下載失敗：${outcome.reason}"),
                    Toast.LENGTH_LONG,
                ).show()
            }

            is ModelInstallOutcome.VerificationFailed -> {
                Toast.makeText(
                    context,
                    AppStrings.pick(appLang, "完整性校验失败：${outcome.reason}", "Integrity check failed: ${outcome.reason}", "完整性校驗失敗：${outcome.reason}"),
                    Toast.LENGTH_LONG,
                ).show()
            }

            is ModelInstallOutcome.ProbeFailed -> {
                // The "kept intact" suffix is added only when the outcome names a retained old
                // model; otherwise the tail is empty.
                val tail = if (outcome.keptOldModelId != null) {
                    AppStrings.pick(appLang, "已保留原模型不受影响。", " Existing model was kept intact.", "已保留原模型不受影響。")
                } else {
                    ""
                }
                Toast.makeText(
                    context,
                    AppStrings.pick(
                        appLang,
                        "本机探活失败：${outcome.reason}。$tail",
                        "On-device health check failed: ${outcome.reason}.$tail",
                        "本機探活失敗：${outcome.reason}。$tail",
                    ),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
        return
    }

    // Waits for the enqueued download work to reach a terminal state.
    val info = runCatching {
        // first suspends until a non-null WorkInfo reports a finished state (SUCCEEDED, FAILED or
        // CANCELLED). Any exception while waiting leaves info null.
        WorkManager.getInstance(context.applicationContext)
            .getWorkInfoByIdFlow(workId)
            .first { it != null && it.state.isFinished }
    }.getOrNull()

    activeOperatingModelId.value = null
    // A null info falls into the empty else, so it produces no message.
    when (info?.state) {
        WorkInfo.State.SUCCEEDED -> {
            handleInstallSuccess(
                repository = repository,
                context = context,
                appLang = appLang,
                firstReadyPrompt = firstReadyPrompt,
                importedSlmReadyPrompt = importedSlmReadyPrompt,
                model = model,
                targetRegistry = targetRegistry,
                previousMode = modeBeforeDownload,
            )
        }
        WorkInfo.State.CANCELLED -> {
            Toast.makeText(
                context,
                AppStrings.pick(
                    appLang,
                    "已取消下载「$modelDisp」",
                    "Cancelled downloading \"$modelDisp\"",
                    "已取消下載「$modelDisp」",
                ),
                Toast.LENGTH_SHORT,
            ).show()
        }
        WorkInfo.State.FAILED -> {
            // The worker reports failure kinds only as strings under "outcome_type" and
            // "error_reason". A missing reason falls back to a generic localized text.
            val outcomeType = info?.outputData?.getString("outcome_type")
            val errorReason = info?.outputData?.getString("error_reason")
                ?: AppStrings.pick(appLang, "模型安装失败", "Model installation failed", "模型安裝失敗")

            // INSUFFICIENT_DISK puts errorReason into the disk message as is, without byte
            // formatting. An unknown or missing type is shown as a download failure.
            when (outcomeType) {
                "INSUFFICIENT_DISK" -> diskInsufficientMsg.value = errorReason
                "VERIFICATION_FAILED" -> {
                    Toast.makeText(
                        context,
                        AppStrings.pick(appLang, "完整性校验失败：$errorReason", "Integrity check failed: $errorReason", "完整性校驗失敗：$errorReason"),
                        Toast.LENGTH_LONG,
                    ).show()
                }
                "PROBE_FAILED" -> {
                    Toast.makeText(
                        context,
                        AppStrings.pick(appLang, "本机探活失败：$errorReason", "On-device health check failed: $errorReason", "本機探活失敗：$errorReason"),
                        Toast.LENGTH_LONG,
                    ).show()
                }
                else -> {
                    Toast.makeText(
                        context,
                        AppStrings.pick(appLang, "下载失败：$errorReason", "Download failed: $errorReason", "下載失敗：$errorReason"),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
        else -> {}
    }
}
