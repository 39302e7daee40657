/*
 * Renders the confirm button of the dictionary import form and starts an import when it is
 * pressed. The click handler sets the shared isImporting and errorMessage states, then launches
 * RimeImportLaunchLambda in the given scope, which runs the import and clears isImporting when
 * done. The label comes from RimeImportButtonLabel, which reads the same isImporting state.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elsalin.ime.i18n.AppLang
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RimeImportButtonContent(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val appLang: AppLang,
    private val rawTsvText: MutableState<String>,
    private val rawDzText: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val mainDictUri: MutableState<Uri?>,
    private val isImporting: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val dzDictUri: MutableState<Uri?>
) {
    @Composable
    operator fun invoke() {
        // The state holders are read through .value only when the import runs, so the lambda uses
        // whatever file or text is current at click time.
        val onClick: () -> Unit = remember(coroutineScope, context, appLang, rawTsvText, rawDzText, onDismiss) {
            {
                // Set before launching so the button disables at once and a second tap cannot
                // start a parallel import; RimeImportLaunchLambda resets it in its finally block.
                isImporting.value = true
                errorMessage.value = null

                coroutineScope.launch {
                    RimeImportLaunchLambda(
                        context = context,
                        appLang = appLang,
                        onDismiss = onDismiss,
                        mainDictUri = mainDictUri,
                        rawTsvText = rawTsvText,
                        dzDictUri = dzDictUri,
                        rawDzText = rawDzText,
                        errorMessage = errorMessage,
                        isImporting = isImporting
                    ).invoke()
                }
                // Makes the lambda evaluate to Unit instead of the Job returned by launch.
                Unit
            }
        }

        // Enabled only when there is a main source and no import is running: no file plus blank
        // pasted text leaves it disabled, and a dz source alone is not enough.
        Button(
            onClick = onClick,
            enabled = (mainDictUri.value != null || rawTsvText.value.isNotBlank()) && !isImporting.value
        ) {
            RimeImportButtonLabel(isImporting = isImporting).apply { invoke() }
        }
    }
}
