/*
 * Runs one import attempt and reports its outcome to the form. The work from
 * RimeImportDictionaryLambda runs on Dispatchers.IO. On success a toast is shown and onDismiss
 * closes the form; on an Exception its message is stored in errorMessage. In every case
 * isImporting is cleared so the button re-enables.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RimeImportLaunchLambda(
    private val context: Context,
    private val appLang: AppLang,
    private val onDismiss: () -> Unit,
    private val mainDictUri: MutableState<Uri?>,
    private val rawTsvText: MutableState<String>,
    private val dzDictUri: MutableState<Uri?>,
    private val rawDzText: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val isImporting: MutableState<Boolean>
) {
    suspend fun invoke() {
        try {
            withContext(Dispatchers.IO) {
                RimeImportDictionaryLambda(
                    context = context,
                    appLang = appLang,
                    mainDictUri = mainDictUri,
                    rawTsvText = rawTsvText,
                    dzDictUri = dzDictUri,
                    rawDzText = rawDzText
                ).invoke()
            }

            Toast.makeText(context, AppStrings.pick(appLang, "自定义码表导入成功！输入法已热挂载", "Custom codetable imported and hot-mounted", "自訂碼表匯入成功！輸入法已熱掛載"), Toast.LENGTH_SHORT).show()
            // Runs only when the import did not throw, so on failure the form stays open with its
            // inputs.
            onDismiss()

        } catch (e: Exception) {
            errorMessage.value = AppStrings.pick(appLang, "导入失败: ${e.message}", "Import failed: ${e.message}", "匯入失敗: ${e.message}")
        } finally {
            // Placed in finally so that even a Throwable that is not an Exception still clears the
            // in-progress flag.
            isImporting.value = false
        }
    }
}
