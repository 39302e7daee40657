/*
 * Imports a RIME dictionary from a picked main dictionary file or pasted TSV text, running the
 * import on the IO dispatcher inside the caller's coroutine scope. The shared state holders carry
 * the busy flag and error text back to the caller's UI. Success shows a localized toast and calls
 * onDismiss; failure stores the error message.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LocalizedRimeDictionaryImportButton(
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val context: Context,
    private val appLang: AppLang,
    private val rawTsvText: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val mainDictUri: MutableState<Uri?>,
    private val isImporting: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val dzDictUri: MutableState<Uri?>,
) {
    @Composable
    operator fun invoke() {
        // The lambda reads each state's value at click time, not when it is remembered.
        val onImportTsvClick: () -> Unit = remember(coroutineScope, context, appLang, rawTsvText, onDismiss) {
            {
                // Setting the busy flag first disables the button at once, so a second tap cannot
                // start a parallel import.
                isImporting.value = true
                errorMessage.value = null
                coroutineScope.launch {
                    try {
                        // The dictionary files are read and installed off the main thread.
                        withContext(Dispatchers.IO) {
                            RimeDictionaryImportAction(
                                context = context,
                                appLang = appLang,
                                mainDictUri = mainDictUri,
                                rawTsvText = rawTsvText,
                                dzDictUri = dzDictUri
                            )()
                        }
                        // The coroutine resumes in the scope's own context after withContext, so
                        // the toast and state writes run there rather than on IO.
                        val importPressedMessage = AppStrings.pick(
                            appLang,
                            "✓ 已导入自定义 TSV 码表",
                            "✓ Imported custom TSV codetable",
                            "✓ 已匯入自訂 TSV 碼表"
                        )
                        android.widget.Toast.makeText(
                            context,
                            importPressedMessage,
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                        isImporting.value = false
                        onDismiss()
                    } catch (e: Exception) {
                        // Resetting the busy flag lets the user retry; a null exception message
                        // falls back to the localized "Import failed" text.
                        isImporting.value = false
                        errorMessage.value = e.message
                            ?: AppStrings.pick(appLang, "导入失败", "Import failed", "匯入失敗")
                    }
                }
            }
        }

        androidx.compose.material3.Button(
            onClick = onImportTsvClick,
            enabled = (mainDictUri.value != null || rawTsvText.value.isNotBlank()) && !isImporting.value
        ) {
        }
    }
}
