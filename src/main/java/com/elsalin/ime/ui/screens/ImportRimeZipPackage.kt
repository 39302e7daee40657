/*
 * Imports a Rime schema package from a user-chosen ZIP URI. The stream is read and handed to the
 * Rime data manager on the IO dispatcher. Only after that succeeds are the engine and the saved
 * settings switched to the custom scheme and a success toast shown. Any exception along the way
 * ends in a single failure toast instead.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importRimeZipPackage(
    repository: AppRepository,
    context: Context,
    appLang: AppLang,
    uri: Uri
) {
    try {
        val result = withContext(Dispatchers.IO) {
            // openInputStream can return null; the elvis throw turns that into a localized message
            // for the catch below, and use closes the stream even when the import throws.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                TypeFreeApp.instance.rimeDataManager.importEnhancedSchemaPackage(stream)
            } ?: throw IllegalArgumentException(
                AppStrings.pick(
                    appLang,
                    "无法读取所选 ZIP 文件",
                    "Unable to read selected ZIP file",
                    "無法讀取所選 ZIP 檔案"
                )
            )
        }

        // The engine is switched before the setting is saved; neither step runs if the import
        // threw.
        TypeFreeApp.instance.rimeInputEngine.setInputScheme(InputScheme.RIME_CUSTOM)
        repository.updateSettings { it.copy(inputScheme = InputScheme.RIME_CUSTOM) }

        // A blank display name from the import result falls back to a generic localized name.
        val schemaName = result.displayName.ifBlank {
            AppStrings.pick(
                appLang,
                "自定义 Rime 方案",
                "Custom Rime Schema",
                "自訂 Rime 方案"
            )
        }

        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "✓ 已导入并部署「$schemaName」",
                "✓ Imported and deployed \"$schemaName\"",
                "✓ 已匯入並部署「$schemaName」"
            ),
            Toast.LENGTH_LONG
        ).show()
    } catch (e: Exception) {
        // Shows the exception's message, or a localized format-error text when the message is
        // null.
        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "导入 Rime 方案包失败: ${e.message ?: "格式错误"}",
                "Failed to import Rime package: ${e.message ?: "Invalid format"}",
                "匯入 Rime 方案包失敗: ${e.message ?: "格式錯誤"}"
            ),
            Toast.LENGTH_LONG
        ).show()
    }
}
