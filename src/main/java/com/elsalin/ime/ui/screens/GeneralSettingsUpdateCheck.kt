package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elsalin.core.offline.OfflineMode
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.network.AppUpdateChecker
import com.elsalin.ime.network.UpdateCheckInfo
import com.elsalin.ime.pro.PrivacyComplianceHelper

/**
 * Silent update check for the general settings screen; skipped when self-updating is off,
 * CN privacy consent is still required, or the app is in offline-only mode.
 */
class GeneralSettingsUpdateCheck(
    private val allowSelfUpdater: Boolean,
    private val isCommercialDirectBuild: Boolean,
    private val settings: State<AppSettings>,
    private val availableUpdate: MutableState<UpdateCheckInfo?>,
) {
    /**
     * Each guard returns before any network request, so a blocked check never contacts the update
     * server.
     */
    suspend operator fun invoke() {
        if (!allowSelfUpdater) return
        if (PrivacyComplianceHelper.isCnPrivacyConsentRequired(settings.value)) return
        if (settings.value.offlineConfig.mode == OfflineMode.OFFLINE_ONLY) return
        val info = AppUpdateChecker.fetchLatestUpdateSilentlyIfNeeded(
            currentVersion = "3.9.6",
            isPrivateDictBuild = com.elsalin.ime.BuildConfig.USE_PRIVATE_DICT,
            isCommercialDirectBuild = isCommercialDirectBuild,
        )
        // A null or no-update result leaves any previously stored update in place instead of
        // clearing it.
        if (info?.hasUpdate == true) availableUpdate.value = info
    }
}
