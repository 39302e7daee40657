/*
 * Gathers the selected modules from the repository, builds the full backup JSON through
 * ApiConfigBackupHelper and writes it as UTF-8 to the Uri. It returns the number of bytes written,
 * and any exception along the way becomes a failed Result.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.stats.FullBackupOptions
import com.elsalin.ime.data.stats.PredictionBackupArchive
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

internal fun writeFullBackup(
    options: FullBackupOptions,
    repository: AppRepository,
    cs: CharArray?,
    context: Context,
    uri: Uri,
    lang: AppLang,
    settings: State<AppSettings>,
): Result<Int> {
    return runCatching {
        val dailyStats = if (options.includeDailyStats) {
            // The store is flushed before its records are listed, so the listing is taken after
            // the flush.
            repository.dailyStatsStore.flushBlocking(1000L)
            repository.dailyStatsStore.listAllRecords()
        } else {
            emptyList()
        }
        val predictionArchive = if (options.includePredictions) {
            repository.exportPredictionsArchive()
        } else {
            // Unselected modules are still passed to the exporter, as an empty list or an empty
            // PredictionBackupArchive.
            PredictionBackupArchive()
        }
        val json = ApiConfigBackupHelper.exportFullBackupJson(
            settings = settings.value,
            options = options,
            history = if (options.includeHistory) repository.history.value else emptyList(),
            dailyStats = dailyStats,
            predictions = predictionArchive,
            pinnedClipboard = if (options.includePinnedClipboard) repository.clipboardItems.value else emptyList(),
            memoryRepository = repository.jevMemoryRepository,
            memoryPassphrase = cs,
        )
        val bytes = json.toByteArray(Charsets.UTF_8)
        // A null stream from the resolver becomes a localized error, and use closes the stream
        // after the write.
        context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            ?: error(AppStrings.pick(lang, "无法写入所选文件", "Cannot write to selected file", "無法寫入所選檔案"))
        // This is the UTF-8 byte count, not the character count, so non-ASCII text counts as more
        // than one each.
        bytes.size
    }
}
