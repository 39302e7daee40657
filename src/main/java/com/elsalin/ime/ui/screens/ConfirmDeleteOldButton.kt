/*
 * Renders the confirm action of the delete-old-model prompt. A click closes the prompt and then
 * starts installing the pending target model in the given coroutine scope. All the shared states
 * it receives are handed on to startInstallModel, and this button never reads them itself.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.ui.theme.TypeFreeRose

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ConfirmDeleteOldButton(
    pending: PendingDeleteOldConfirm,
    registry: LocalModelRegistry,
    appLang: AppLang,
    repository: AppRepository,
    coroutineScope: CoroutineScope,
    context: Context,
    deleteOldConfirm: MutableState<PendingDeleteOldConfirm?>,
    activeOperatingModelId: MutableState<String?>,
    firstReadyPrompt: MutableState<FirstModelReadyPrompt?>,
    importedSlmReadyPrompt: MutableState<ImportedSlmReadyPrompt?>,
    diskInsufficientMsg: MutableState<String?>
) {
    // The target model is copied into a local, and the prompt is cleared before the coroutine is
    // launched. The dialog therefore closes at once, while the install still gets the model taken
    // from the pending parameter.
    Button(
        onClick = {
            val targetModel = pending.targetModel
            deleteOldConfirm.value = null
            coroutineScope.launch {
                // The offline mode is read from the repository settings at click time, so it
                // records the mode in force before the download begins. The display name is built
                // in the current appLang.
                startInstallModel(
                    model = targetModel,
                    targetRegistry = registry,
                    modeBeforeDownload = repository.settings.value.offlineConfig.mode,
                    context = context,
                    appLang = appLang,
                    modelDisp = offlineModelDisplayName(targetModel, appLang),
                    confirmDeleteOldBeforeDownload = true,
                    activeOperatingModelId = activeOperatingModelId,
                    repository = repository,
                    firstReadyPrompt = firstReadyPrompt,
                    importedSlmReadyPrompt = importedSlmReadyPrompt,
                    diskInsufficientMsg = diskInsufficientMsg,
                    deleteOldConfirm = deleteOldConfirm,
                )
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = TypeFreeRose)
    ) {
        // Only path that passes confirmDeleteOldBeforeDownload = true.
        Text(tr("同意删除并继续", "Delete & Continue", "同意刪除並繼續"))
    }
}
