/*
 * Renders the confirm button of the uninstall dialog for one model. Clicking it clears the
 * pending-model state and launches uninstallModel in the given coroutine scope. The call passes
 * the registry, repository, context, language and a display name.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.ui.theme.TypeFreeRose
import kotlinx.coroutines.launch

@Composable
internal fun UninstallConfirmButton(
    model: LocalModelDescriptor,
    appLang: AppLang,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    registry: LocalModelRegistry?,
    repository: AppRepository,
    context: android.content.Context,
    uninstallConfirmModel: MutableState<LocalModelDescriptor?>,
) {
    Button(
        onClick = remember(
            model,
            appLang,
            coroutineScope,
            registry,
            repository,
            context,
        ) {
            {
                // The display name is computed before the state is cleared and the coroutine
                // starts, so uninstallModel receives it as a fixed targetDisp string.
                val modelDisplayName = offlineModelDisplayName(model, appLang)
                uninstallConfirmModel.value = null
                coroutineScope.launch {
                    uninstallModel(
                        registry = registry,
                        target = model,
                        repository = repository,
                        context = context,
                        lang = appLang,
                        targetDisp = modelDisplayName,
                    )
                }
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = TypeFreeRose),
    ) {
        Text(
            tr(
                "确认卸载",
                "Confirm uninstall",
                "確認解除安裝",
            ),
        )
    }
}
