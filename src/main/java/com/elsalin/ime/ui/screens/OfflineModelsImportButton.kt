/*
 * Renders the import dialog's confirm button, which passes everything the import needs to
 * startImportLocalSlm. That includes the registry, repository, coroutine scope, context and
 * language, plus the shared states for the dialog, the model being operated on, the two ready
 * prompts and the disk-space message. The class has no logic of its own; it only stores these
 * references so the click handler can pass them through in the order startImportLocalSlm takes
 * them.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.localai.LocalModelRegistry
import kotlinx.coroutines.CoroutineScope

internal class OfflineModelsImportButton(
    private val registry: LocalModelRegistry,
    private val context: Context,
    private val lang: AppLang,
    private val repository: AppRepository,
    private val scope: CoroutineScope,
    private val state: LocalSlmImportDialogState,
    private val slmImportDialog: MutableState<LocalSlmImportDialogState?>,
    private val activeOperatingModelId: MutableState<String?>,
    private val firstReadyPrompt: MutableState<FirstModelReadyPrompt?>,
    private val importedSlmReadyPrompt: MutableState<ImportedSlmReadyPrompt?>,
    private val diskInsufficientMsg: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // The enabled flag is recomputed from state.ggufUri and activeOperatingModelId on each
        // composition. For example, with a file picked but activeOperatingModelId holding some
        // model's ID, the button stays disabled until that value returns to null.
        Button(
            onClick = {
                startImportLocalSlm(
                    registry,
                    repository,
                    scope,
                    context,
                    lang,
                    slmImportDialog,
                    activeOperatingModelId,
                    firstReadyPrompt,
                    importedSlmReadyPrompt,
                    diskInsufficientMsg,
                    state,
                )
            },
            // Needs a picked base model and no model operation in progress.
            enabled =
                state.ggufUri != null &&
                    activeOperatingModelId.value == null,
            content = { Text(tr("导入", "Import", "匯入")) },
        )
    }
}
