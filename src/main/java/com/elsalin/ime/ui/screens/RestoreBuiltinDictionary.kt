/*
 * Restores the built-in Flypy dictionary on the IO dispatcher, shows a short success or failure
 * Toast, and then closes the restore confirmation dialog through the shared Compose state.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBuiltinDictionary(
    context: Context,
    appLang: AppLang,
    showRestoreConfirmDialog: MutableState<Boolean>,
) {
    try {
        // Any Exception thrown by the restore is caught below and shown with its message, which
        // can read as null when the exception has none.
        withContext(Dispatchers.IO) {
            restoreDefaultFlypyDictionary(context)
        }

        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "已恢复内置默认开源词库",
                "Restored built-in open dictionary",
                "已恢復內建預設開源詞庫",
            ),
            Toast.LENGTH_SHORT,
        ).show()
    } catch (e: Exception) {
        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "恢复失败: ${e.message}",
                "Restore failed: ${e.message}",
                "恢復失敗: ${e.message}",
            ),
            Toast.LENGTH_SHORT,
        ).show()
    }
    // This runs after both the success and the failure branch, so the dialog closes either way.
    showRestoreConfirmDialog.value = false
}
