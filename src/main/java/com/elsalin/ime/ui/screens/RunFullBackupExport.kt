/*
 * Runs a full backup export from UI state and reports the outcome back into UI state. It takes a
 * snapshot of the ticked modules as FullBackupOptions and copies the passphrase only when JEV
 * memory is included. The write runs through writeFullBackup on the IO dispatcher, and its Result
 * then sets backupIsError and backupStatusMsg. isBackupBusy is true from the start until
 * writeFullBackup returns, and the status fields change only after that. currentFullBackupOptions
 * reads each MutableState once, so toggles changed during an export do not affect it.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.stats.FullBackupOptions
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

internal suspend fun runFullBackupExport(
    isBackupBusy: MutableState<Boolean>,
    includeEncryptedJevMemory: MutableState<Boolean>,
    includeHistoryBackup: MutableState<Boolean>,
    includeDailyStatsBackup: MutableState<Boolean>,
    includePredictionsBackup: MutableState<Boolean>,
    includePinnedClipboardBackup: MutableState<Boolean>,
    backupMemoryPassphrase: MutableState<String>,
    repository: AppRepository,
    context: Context,
    uri: Uri,
    lang: AppLang,
    settings: State<AppSettings>,
    backupIsError: MutableState<Boolean>,
    backupStatusMsg: MutableState<String>,
) {
    // Set before the options are read, so the UI sees the busy flag for the whole export.
    isBackupBusy.value = true
    // includePromptExchange is passed as true, and currentFullBackupOptions maps it to
    // includeSecrets, so every export started here includes secrets.
    val options = currentFullBackupOptions(
        includeEncryptedJevMemory = includeEncryptedJevMemory,
        includeHistory = includeHistoryBackup,
        includeDailyStats = includeDailyStatsBackup,
        includePredictions = includePredictionsBackup,
        includePinnedClipboard = includePinnedClipboardBackup,
        includePromptExchange = true,
    )
    // The passphrase is copied into a CharArray only when memory is exported; otherwise
    // writeFullBackup receives null as cs.
    val jevPassphrase = if (options.includeJevMemory) {
        backupMemoryPassphrase.value.toCharArray()
    } else {
        null
    }
    // writeFullBackup wraps its own work in runCatching, so this yields a Result<Int> with the
    // bytes written rather than throwing on failure.
    val result = withContext(Dispatchers.IO) {
        writeFullBackup(
            options = options,
            repository = repository,
            cs = jevPassphrase,
            context = context,
            uri = uri,
            lang = lang,
            settings = settings
        )
    }
    isBackupBusy.value = false
    // The typed passphrase is cleared from UI state after any export that used it, whether the
    // export succeeded or failed.
    if (options.includeJevMemory) {
        backupMemoryPassphrase.value = ""
    }
    // The size is shown in KB with one decimal: 2560 bytes gives 2560 / 1024.0 = 2.5, shown as
    // "2.5 KB". Locale.US keeps the decimal separator a dot.
    result.onSuccess { bytesWritten ->
        val sizeLabel = String.format(Locale.US, "%.1f KB", bytesWritten / 1024.0)
        backupIsError.value = false
        backupStatusMsg.value = AppStrings.pick(
            lang,
            "✓ 全量数据备份已导出为 .json 文件（$sizeLabel，包含所选数据与密钥库，请妥善保管）",
            "✓ Full backup exported to .json (${sizeLabel}, includes API keys & selected data — keep it safe)",
            "✓ 全量資料備份已匯出為 .json 檔案（$sizeLabel，包含所選資料與金鑰庫，請妥善保管）"
        )
    }.onFailure { error ->
        backupIsError.value = true
        // This fallback is used when the exception has a null message.
        val unknownError = AppStrings.pick(lang, "未知错误", "Unknown error", "未知錯誤")
        backupStatusMsg.value = AppStrings.pick(
            lang,
            "✕ 导出 .json 文件失败：${error.message ?: unknownError}",
            "✕ Failed to export .json file: ${error.message ?: unknownError}",
            "✕ 匯出 .json 檔案失敗：${error.message ?: unknownError}"
        )
    }
}

/** The backup modules the user has ticked, as export options. */
internal fun currentFullBackupOptions(
    includeEncryptedJevMemory: MutableState<Boolean>,
    includeHistory: MutableState<Boolean>,
    includeDailyStats: MutableState<Boolean>,
    includePredictions: MutableState<Boolean>,
    includePinnedClipboard: MutableState<Boolean>,
    includePromptExchange: Boolean,
): FullBackupOptions = FullBackupOptions(
    includeSecrets = includePromptExchange,
    includeJevMemory = includeEncryptedJevMemory.value,
    includeHistory = includeHistory.value,
    includeDailyStats = includeDailyStats.value,
    includePredictions = includePredictions.value,
    includePinnedClipboard = includePinnedClipboard.value,
)
