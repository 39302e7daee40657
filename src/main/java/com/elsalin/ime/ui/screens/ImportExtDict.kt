/*
 * Imports a user-picked extension dictionary for one schema and reports the result as a localized
 * message to the callback. The file is read and imported off the main thread, then refreshSubDicts
 * gets the shared list state. The importing flag is reset on every exit path.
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

internal suspend fun importExtDict(
    context: Context,
    uri: Uri,
    appLang: AppLang,
    onFeedback: (success: Boolean, message: String) -> Unit,
    rimeDataManager: RimeDataManager,
    schemaId: String,
    scope: CoroutineScope,
    subDicts: MutableState<List<SubDictToggleManager.SubDictDescriptor>>,
    isImportingExt: MutableState<Boolean>,
) {
    try {
        // If the provider gives no display name, the file is stored under a fixed fallback name.
        val fileName = resolveDocumentDisplayName(context, uri) ?: "custom_ext.tsv"
        // The stream read and the import run on the IO dispatcher, and the function then resumes
        // on the caller's context for the state updates below.
        val descriptor = withContext(Dispatchers.IO) {
            importExtDictDescriptor(context, uri, appLang, rimeDataManager, fileName, schemaId)
        }
        refreshSubDicts(scope, rimeDataManager, schemaId, subDicts)
        val feedback = AppStrings.pick(
            appLang,
            "✓ 已导入扩展词库「${descriptor.displayName}」，点击重新部署生效",
            "✓ Imported \"${descriptor.displayName}\" · Tap Redeploy to apply",
            "✓ 已匯入擴充詞庫「${descriptor.displayName}」，點擊重新部署生效",
        )
        onFeedback(true, feedback)
        // Only success shows a toast; failures reach the callback alone.
        Toast.makeText(context, feedback, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        onFeedback(false, AppStrings.pick(
            appLang,
            "导入扩展词库失败: ${e.message ?: "格式错误"}",
            "Failed to import ext dict: ${e.message ?: "Invalid format"}",
            "匯入擴充詞庫失敗: ${e.message ?: "格式錯誤"}",
        ))
    } finally {
        // Runs after success or failure, so the importing flag never stays set.
        isImportingExt.value = false
    }
}
