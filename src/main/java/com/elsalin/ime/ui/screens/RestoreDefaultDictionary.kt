/*
 * Restores the built-in dictionary and reloads it into the app instance, then shows either a
 * success toast or a toast with the exception message. The confirm dialog is closed afterwards,
 * whatever the outcome.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.flypy.FlypyDictionary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreDefaultDictionary(
    context: Context,
    appLang: AppLang,
    showRestoreConfirmDialog: MutableState<Boolean>
) {
    try {
        // Both steps run off the main thread. The restore must finish before the reload so that
        // the app picks up the restored data.
        withContext(Dispatchers.IO) {
            FlypyDictionary.restoreDefaultDictionary(context)
            TypeFreeApp.instance.reloadFlypyDictionary()
        }
        // The toast is shown only after withContext returns, so it runs back on the caller's
        // dispatcher.
        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "已恢复内置默认开源词库",
                "Restored default built-in dictionary",
                "已恢復內建預設開源詞庫"
            ),
            Toast.LENGTH_SHORT
        ).show()
    } catch (e: Exception) {
        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "恢复失败: ${e.message}",
                "Restore failed: ${e.message}",
                "恢復失敗: ${e.message}"
            ),
            Toast.LENGTH_SHORT
        ).show()
    }
    // This line sits outside the try, so the dialog also closes after a failed restore.
    showRestoreConfirmDialog.value = false
}
