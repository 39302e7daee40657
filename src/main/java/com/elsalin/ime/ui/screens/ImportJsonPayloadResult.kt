package com.elsalin.ime.ui.screens

import androidx.compose.runtime.State
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.ime.jev.memory.AndroidKeystoreSaltProvider

/**
 * The current settings are the baseline for the import, and the memory slice is always requested.
 */
private suspend fun importJsonPayloadResult(
    rawJson: String,
    repository: AppRepository,
    passChars: CharArray?,
    skipMemoryIfNoPassphrase: Boolean,
    settingsState: State<AppSettings>
): Result<ApiConfigBackupHelper.FullBackupImportOutcome> {
    // The salt provider becomes null when the repository's provider is not an
    // AndroidKeystoreSaltProvider.
    return ApiConfigBackupHelper.importFullBackupJson(
        rawJson = rawJson,
        baseline = settingsState.value,
        settingsRepository = repository,
        memoryRepository = repository.jevMemoryRepository,
        passphraseChars = passChars,
        saltProvider = repository.jevMemorySaltProvider as? AndroidKeystoreSaltProvider,
        skipMemoryRestoreIfNoPassphrase = skipMemoryIfNoPassphrase,
        includeMemorySlice = true    )
}
