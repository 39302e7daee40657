/*
 * Renders the confirm button of the clear-all dialog. Clicking it closes the dialog, then in a
 * coroutine deletes every model through the registry, resets the stored offline model selections
 * and shows a localized toast.
 */
package com.elsalin.ime.ui.screens

import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.ui.theme.TypeFreeRose
import kotlinx.coroutines.launch

@Composable
internal fun ClearAllButton(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    registry: LocalModelRegistry?,
    repository: AppRepository,
    context: android.content.Context,
    appLang: AppLang,
    showClearAllDialog: MutableState<Boolean>,
) {
    Button(
        onClick = remember(
            coroutineScope,
            registry,
            repository,
            context,
            appLang,
        ) {
            {
                // The dialog flag is cleared synchronously, before the coroutine starts, so the
                // dialog closes at once while deletion is still running.
                showClearAllDialog.value = false
                coroutineScope.launch {
                    // With a null registry no files are deleted, but both selections are still
                    // cleared and the toast still shows.
                    registry?.clearAllModels()
                    repository.updateOfflineConfig { cfg ->
                        cfg.copy(selectedAsrModelId = null, selectedSlmModelId = null)
                    }
                    Toast.makeText(
                        context,
                        AppStrings.pick(
                            appLang,
                            "已清理全部离线权重",
                            "Cleared all offline model weights",
                            "已清理全部離線權重",
                        ),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = TypeFreeRose),
    ) {
        Text(
            tr(
                "清理全部",
                "Clean up all",
                "清理全部",
            ),
        )
    }
}
