/*
 * Shows a prompt banner for a pending update inside an animated-visibility block and writes into
 * two caller-owned states. A click puts an UpdateAvailable value into updateDialogState, and
 * dismissing stores the release's latestTag in dismissedUpdateTag.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.ime.network.UpdateCheckInfo

/** Update banner: opens the update dialog or dismisses the shown release tag. */
class GeneralSettingsUpdateBanner(
    private val bannerUpdate: UpdateCheckInfo?,
    private val dismissedUpdateTag: MutableState<String?>,
    private val updateDialogState: MutableState<SharedUpdateDialogState?>,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // A null bannerUpdate draws nothing and leaves the animated block empty.
        val update = bannerUpdate ?: return
        SettingsUpdatePromptBanner(
            update = update,
            onClick = { updateDialogState.value = SharedUpdateDialogState.UpdateAvailable(update) },
            onDismissAll = { dismissedUpdateTag.value = update.latestTag },
        )
    }
}
