/*
 * Imports a user-picked lexicon file as an extension sub-dictionary for one schema and reports the
 * outcome. It resolves a file name, streams the document into RimeDataManager on the IO
 * dispatcher, refreshes the shared sub-dictionary list, then reports through onFeedback and a
 * toast. Any exception becomes a failure message, and the importing flag is cleared at the end in
 * every case.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.elsalin.core.ime.importer.SubDictToggleManager
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun extDictImportAction(
    context: Context,
    uri: Uri,
    appLang: AppLang,
    onFeedback: (isSuccess: Boolean, msg: String) -> Unit,
    rimeDataManager: RimeDataManager,
    schemaId: String,
    scope: CoroutineScope,
    subDicts: MutableState<List<SubDictToggleManager.SubDictDescriptor>>,
    isImportingExt: MutableState<Boolean>
) {
    try {
        // If the document has no resolvable display name, the import still gets a name with a .tsv
        // extension.
        val fileName = resolveDocumentDisplayName(context, uri) ?: "custom_ext.tsv"
        // A null result from this block becomes an exception, so it reaches the catch and is
        // reported as an unreadable file. That covers a stream that could not be opened and a null
        // result from the import.
        val descriptor = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                rimeDataManager.importExtSubDictionary(fileName, inputStream, schemaId)
            }
        } ?: throw IllegalArgumentException(
            AppStrings.pick(
                appLang,
                "无法读取所选词库文件",
                "Cannot read selected lexicon file",
                "無法讀取所選詞庫檔案"
            )
        )
        
        // Refresh sub dicts list
        refreshSubDicts(scope, rimeDataManager, schemaId, subDicts)

        val nameLocal = localizedSubDictDisplayName(descriptor, appLang)
        val successMsg = AppStrings.pick(
            appLang,
            "✓ 已导入扩展词库「$nameLocal」，点击重新部署生效",
            "✓ Imported \"$nameLocal\" · Tap Redeploy to apply",
            "✓ 已匯入擴充詞庫「$nameLocal」，點擊重新部署生效"
        )
        // The feedback message adds the redeploy hint, while the toast below stays shorter.
        onFeedback(true, successMsg)
        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "✓ 已导入扩展词库「$nameLocal」",
                "✓ Imported \"$nameLocal\"",
                "✓ 已匯入擴充詞庫「$nameLocal」"
            ),
            Toast.LENGTH_SHORT
        ).show()
    } catch (e: Exception) {
        // When the exception has no message, a localized format-error text is used instead.
        onFeedback(
            false,
            AppStrings.pick(
                appLang,
                "导入扩展词库失败: ${e.message ?: "格式错误"}",
                "Failed to import ext dict: ${e.message ?: "Invalid format"}",
                "匯入擴充詞庫失敗: ${e.message ?: "格式錯誤"}"
            )
        )
    } finally {
        // Clears the flag whether the import succeeded or failed.
        isImportingExt.value = false
    }
}
