/*
 * Runs one update check and writes the result into shared Compose state. The loading flag is
 * cleared first, then the available update and dialog state are set based on the outcome.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import com.elsalin.ime.network.AppUpdateChecker
import com.elsalin.ime.network.UpdateCheckInfo

internal suspend fun triggerUpdateCheck(
    isCommercialDirectBuild: Boolean,
    isCheckingUpdate: MutableState<Boolean>,
    availableUpdate: MutableState<UpdateCheckInfo?>,
    updateDialogState: MutableState<SharedUpdateDialogState?>
) {
    // The current version string passed here is fixed in this call and is not read from build
    // config.
    val result = AppUpdateChecker.fetchLatestUpdate(
        currentVersion = "3.9.6",
        isPrivateDictBuild = com.elsalin.ime.BuildConfig.USE_PRIVATE_DICT,
        isCommercialDirectBuild = isCommercialDirectBuild
    )
    // Runs on both success and failure, so the loading indicator always clears once the fetch
    // returns.
    isCheckingUpdate.value = false
    // With no update, availableUpdate is reset to null and the dialog shows an up-to-date state.
    result.onSuccess { info ->
        availableUpdate.value = if (info.hasUpdate) info else null
        updateDialogState.value = if (info.hasUpdate) {
            SharedUpdateDialogState.UpdateAvailable(info)
        } else {
            SharedUpdateDialogState.UpToDate(info)
        }
    }.onFailure { error ->
        updateDialogState.value = SharedUpdateDialogState.Error(
            error.message ?: "检查更新失败，请稍后重试或前往 GitHub Releases 手动查看"
        )
    }
}
