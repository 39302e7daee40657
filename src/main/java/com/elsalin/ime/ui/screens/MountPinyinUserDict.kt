/*
 * Mounts a user-picked Pinyin dictionary and reports the outcome in a long Toast. It first reads
 * the file's display name through the content resolver, then runs importPinyinUserDict on the IO
 * dispatcher. On success it shows the target file name and word count. On any exception it shows
 * that exception's message instead.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun mountPinyinUserDict(
    context: Context,
    uri: Uri,
    appLang: AppLang,
    rimeDataManager: RimeDataManager,
    settings: AppSettings,
) {
    // Falls back to a default file name when the display name is unavailable or blank.
    val displayName = runCatching {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // Only the first row is read; a missing column (index -1) or an empty cursor yields
            // null, which then falls back like a failed query.
            if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
        }
    }.getOrNull().orEmpty().ifBlank { "custom_pinyin.dict.yaml" }

    try {
        // The stream and file work runs on IO, but the Toasts below run back on the caller's
        // context, so this should be called from a thread that can show Toasts.
        val (targetFileName, state) = withContext(Dispatchers.IO) {
            importPinyinUserDict(
                context = context,
                uri = uri,
                appLang = appLang,
                rimeDataManager = rimeDataManager,
                fileName = displayName,
                settings = settings,
            )
        }

        // Any state other than Ready reports 0 entries rather than failing the mount.
        val wordCount = (state as? RimeDeploymentState.Ready)?.wordCount ?: 0
        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "✓ 已挂载自定义拼音词库「$targetFileName」（全拼/双拼/九键通用，共 $wordCount 词条）",
                "✓ Mounted custom Pinyin dict \"$targetFileName\" (${wordCount} total entries)",
                "✓ 已掛載自訂拼音詞庫「$targetFileName」（全拼/雙拼/九鍵通用，共 $wordCount 詞條）",
            ),
            Toast.LENGTH_LONG,
        ).show()
    } catch (e: Exception) {
        // This also catches the IllegalArgumentException from importPinyinUserDict, so its
        // localized read-failure text appears here; a null message falls back to a format-error
        // label.
        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "导入拼音词库失败: ${e.message ?: "格式错误"}",
                "Failed to import Pinyin dict: ${e.message ?: "Invalid format"}",
                "匯入拼音詞庫失敗: ${e.message ?: "格式錯誤"}",
            ),
            Toast.LENGTH_LONG,
        ).show()
    }
}
