/*
 * Builds a full JSON backup on the IO dispatcher from the include-toggles the user chose, and puts
 * it on the clipboard only if it is small enough. The toggles are read once into an options
 * object, and that object alone decides which repository snapshots are gathered and passed to
 * ApiConfigBackupHelper.exportFullBackupJson. The memory passphrase is turned into a char array
 * only when encrypted memory is included, and the field is cleared afterwards. The outcome is
 * reported through the status message and error flag in both branches.
 */
package com.elsalin.ime.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.stats.PredictionBackupArchive
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies a full JSON backup to the system clipboard, with size guards: the user is warned
// instead of writing when the payload exceeds system clipboard limits (nudging them toward
// file-based export). Also clears the transient memory passphrase once used for the export.
internal suspend fun copyFullBackup(
    appLang: AppLang,
    context: Context,
    isBackupBusy: MutableState<Boolean>,
    includeEncryptedJevMemory: MutableState<Boolean>,
    includeHistoryBackup: MutableState<Boolean>,
    includeDailyStatsBackup: MutableState<Boolean>,
    includePredictionsBackup: MutableState<Boolean>,
    includePinnedClipboardBackup: MutableState<Boolean>,
    backupMemoryPassphrase: MutableState<String>,
    repository: AppRepository,
    settingsState: State<AppSettings>,
    backupIsError: MutableState<Boolean>,
    backupStatusMsg: MutableState<String>
) {
    isBackupBusy.value = true
    val options = currentFullBackupOptions(
        includeEncryptedJevMemory,
        includeHistoryBackup,
        includeDailyStatsBackup,
        includePredictionsBackup,
        includePinnedClipboardBackup,
        true
    )
    // When memory is excluded, the exporter receives null instead of passphrase characters.
    val backupPassphraseChars = if (options.includeJevMemory) backupMemoryPassphrase.value.toCharArray() else null
    val jsonPayload = withContext(Dispatchers.IO) {
        // Flush pending Daily Stats first so a backup reflects what the user already typed.
        if (options.includeDailyStats) {
            repository.dailyStatsStore.flushBlocking(1000L)
        }
        // Excluded sections are replaced by empty lists or an empty PredictionBackupArchive, so
        // the exporter is always given a value for every slot.
        val statsSnapshot = if (options.includeDailyStats) repository.dailyStatsStore.listAllRecords() else emptyList()
        val predictionsSnapshot = if (options.includePredictions) repository.exportPredictionsArchive() else PredictionBackupArchive()
        ApiConfigBackupHelper.exportFullBackupJson(
            settingsState.value,
            options,
            if (options.includeHistory) repository.history.value else emptyList(),
            statsSnapshot,
            predictionsSnapshot,
            if (options.includePinnedClipboard) repository.clipboardItems.value else emptyList(),
            repository.jevMemoryRepository,
            backupPassphraseChars,
            true
        )
    }
    // The busy flag is cleared as soon as the export returns, before the size check decides what
    // happens to the payload.
    isBackupBusy.value = false
    // The passphrase field is wiped only when it was actually used, so text typed while memory
    // export was off is kept.
    if (options.includeJevMemory) {
        backupMemoryPassphrase.value = ""
    }
    // The size is measured in UTF-8 bytes rather than characters, because multibyte text would
    // make the two counts differ.
    val payloadBytes = jsonPayload.toByteArray(Charsets.UTF_8).size
    // Conservative safe-clipboard limit.
    if (payloadBytes > 350_000) {
        // For example, 400,000 bytes gives 400000 / 1024.0 ≈ 390.6, shown as "390.6 KB". Locale.US
        // keeps the decimal separator a dot on every device. Nothing is written to the clipboard
        // on this path.
        val kb = String.format(Locale.US, "%.1f KB", payloadBytes / 1024.0)
        backupIsError.value = true
        backupStatusMsg.value = AppStrings.pick(
            appLang,
            "全量备份体积约 $kb，超过系统剪贴板安全上限，请点「导出 .json 文件」进行无损迁移",
            "Full backup is ~$kb, exceeding the safe Android clipboard limit — please use \"Export .json File\" instead",
            "全量備份體積約 $kb，超過系統剪貼簿安全上限，請點「匯出 .json 檔案」進行無損遷移"
        )
    } else {
        // Reached only at 350,000 bytes or fewer. At the limit itself, 350000 / 1024.0 ≈ 341.8, so
        // the message shows "341.8 KB".
        writeToClipboard(context, "TypeFree Full Backup", jsonPayload)
        val kb = String.format(Locale.US, "%.1f KB", payloadBytes / 1024.0)
        backupIsError.value = false
        // The success message warns that the copied JSON contains API keys and the selected data.
        backupStatusMsg.value = AppStrings.pick(
            appLang,
            "✓ 全量备份 JSON（$kb）已复制到剪贴板（包含密钥与所选数据，请妥善保管）",
            "✓ Full backup JSON ($kb) copied to clipboard (contains API keys & selected data — keep it safe)",
            "✓ 全量備份 JSON（$kb）已複製到剪貼簿（包含金鑰與所選資料，請妥善保管）"
        )
    }
}
