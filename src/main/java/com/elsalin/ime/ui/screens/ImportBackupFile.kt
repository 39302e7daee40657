/*
 * Reads the chosen backup file on the IO dispatcher, then either passes its text to
 * executeImportJsonPayload or shows a localized read-failure message. The busy flag covers only
 * the read. The payload step receives the same state holders, including the busy flag, so it can
 * drive its own busy and status updates. Memory import is always requested as false from this
 * entry point.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importBackupFile(
    isBackupBusy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    appLang: AppLang,
    coroutineScope: CoroutineScope,
    backupIsError: MutableState<Boolean>,
    backupStatusMsg: MutableState<String>,
    backupMemoryPassphrase: MutableState<String>,
    pendingImportJson: MutableState<String>,
    showImportMemorySkipAction: MutableState<Boolean>,
    repository: AppRepository,
    settings: State<AppSettings>
) {
    // Set before the dispatcher switch so the UI shows the busy state while readRes runs.
    isBackupBusy.value = true
    val result = withContext(Dispatchers.IO) {
        readBackupFile(context, uri, appLang)
    }
    // Cleared whether the read succeeded or failed, before either branch runs.
    isBackupBusy.value = false

    // On failure, the error flag is set and the message falls back to the localized unknown-error
    // text when the exception has no message. pendingImportJson and the passphrase are left
    // untouched.
    result.fold(
        onSuccess = { jsonContent ->
            executeImportJsonPayload(
                appLang = appLang,
                coroutineScope = coroutineScope,
                backupIsError = backupIsError,
                backupStatusMsg = backupStatusMsg,
                backupMemoryPassphrase = backupMemoryPassphrase,
                pendingImportJson = pendingImportJson,
                showImportMemorySkipAction = showImportMemorySkipAction,
                isBackupBusy = isBackupBusy,
                repository = repository,
                settings = settings,
                jsonContent = jsonContent,
                importMemory = false
            )
        },
        onFailure = { e ->
            backupIsError.value = true
            val unknown = AppStrings.pick(appLang, "未知错误", "Unknown error", "未知錯誤")
            backupStatusMsg.value = AppStrings.pick(
                appLang,
                "✕ 读取 .json 文件失败：${e.message ?: unknown}",
                "✕ Failed to read .json file: ${e.message ?: unknown}",
                "✕ 讀取 .json 檔案失敗：${e.message ?: unknown}"
            )
        }
    )
}
