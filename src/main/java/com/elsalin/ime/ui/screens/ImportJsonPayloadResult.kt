/*
 * Runs a full backup import from a JSON string and mirrors its progress and result into Compose
 * state held by the backup screen. executeImportJsonPayload checks the input, launches a coroutine
 * and hands the work to importJsonPayloadResult on the IO dispatcher. That function forwards to
 * ApiConfigBackupHelper with the current settings, the repository's memory store and its salt
 * provider. The returned Result then decides whether the new settings are saved or the payload is
 * kept for a retry.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.ime.jev.memory.AndroidKeystoreSaltProvider

/**
 * The current settings are the baseline for the import.
 */
internal suspend fun importJsonPayloadResult(
    rawJson: String,
    repository: AppRepository,
    passChars: CharArray?,
    skipMemoryIfNoPassphrase: Boolean,
    settingsState: State<AppSettings>
): Result<ApiConfigBackupHelper.FullBackupImportOutcome> {
    // The salt provider is passed only when it is an AndroidKeystoreSaltProvider; any other type
    // becomes null through the safe cast.
    return ApiConfigBackupHelper.importFullBackupJson(
        rawJson = rawJson,
        existingSettings = settingsState.value,
        repository = repository,
        memoryRepository = repository.jevMemoryRepository,
        memoryPassphrase = passChars,
        adoptSaltProvider = repository.jevMemorySaltProvider as? AndroidKeystoreSaltProvider,
        skipMemoryIfNoPassphrase = skipMemoryIfNoPassphrase,
    )
}

/**
 * Imports a backup payload and reports the outcome in the backup card's status line. When the
 * payload holds encrypted memory that cannot be opened yet, the payload is kept pending so the
 * user can enter the passphrase or import it without the memory.
 */
internal fun executeImportJsonPayload(
    appLang: AppLang,
    coroutineScope: CoroutineScope,
    backupIsError: MutableState<Boolean>,
    backupStatusMsg: MutableState<String>,
    backupMemoryPassphrase: MutableState<String>,
    pendingImportJson: MutableState<String>,
    showImportMemorySkipAction: MutableState<Boolean>,
    isBackupBusy: MutableState<Boolean>,
    repository: AppRepository,
    settings: State<AppSettings>,
    jsonContent: String,
    importMemory: Boolean,
    skipEncryptedMemory: Boolean = false,
) {
    // Blank input stops here, before any coroutine is launched or the busy flag is touched.
    if (jsonContent.isBlank()) {
        backupIsError.value = true
        backupStatusMsg.value = AppStrings.pick(appLang, "没有可导入的内容", "Nothing to import", "沒有可匯入的內容")
        return
    }
    coroutineScope.launch {
        isBackupBusy.value = true
        // The passphrase is sent when memory import is requested, even if it is empty, or whenever
        // the user typed one. With importMemory false and an empty field it is null.
        val pass = backupMemoryPassphrase.value.takeIf { importMemory || it.isNotEmpty() }?.toCharArray()
        val result = withContext(Dispatchers.IO) {
            importJsonPayloadResult(jsonContent, repository, pass, skipEncryptedMemory, settings)
        }
        isBackupBusy.value = false
        // Success saves the imported settings and clears the pending payload. Every failure,
        // whatever its cause, stores the JSON and shows the skip-memory action, so a retry can run
        // without reading the file again.
        result.fold(
            onSuccess = { outcome ->
                repository.updateSettings { outcome.settings }
                pendingImportJson.value = ""
                showImportMemorySkipAction.value = false
                backupIsError.value = false
                backupStatusMsg.value = AppStrings.pick(appLang, "✓ 备份已导入", "✓ Backup imported", "✓ 備份已匯入")
            },
            onFailure = { e ->
                pendingImportJson.value = jsonContent
                showImportMemorySkipAction.value = true
                backupIsError.value = true
                backupStatusMsg.value = AppStrings.pick(
                    appLang,
                    "导入失败：${e.message}",
                    "Import failed: ${e.message}",
                    "匯入失敗：${e.message}",
                )
            },
        )
    }
}
