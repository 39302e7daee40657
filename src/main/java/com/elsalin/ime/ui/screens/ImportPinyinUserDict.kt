/*
 * Opens the chosen content URI as a stream and passes it, with the given file name and the current
 * input scheme, to the Rime data manager's Pinyin user-dictionary import, returning the target
 * file name and deployment state it reports.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState

internal suspend fun importPinyinUserDict(
    context: Context,
    uri: Uri,
    appLang: AppLang,
    rimeDataManager: RimeDataManager,
    fileName: String,
    settings: AppSettings,
): Pair<String, RimeDeploymentState> {
    // The use block closes the stream once the import returns or throws, so the manager has to
    // finish reading it within this call.
    val res = context.contentResolver.openInputStream(uri)?.use { inputStream ->
        rimeDataManager.importPinyinUserDict(
            fileName,
            inputStream,
            settings.inputScheme,
        )
    }
    // A null here, such as when the resolver cannot open the URI, becomes an exception carrying a
    // localized message for the caller to show.
    return res ?: throw IllegalArgumentException(
        AppStrings.pick(
            appLang,
            "无法读取所选词库文件",
            "Cannot read selected file",
            "無法讀取所選詞庫檔案",
        ),
    )
}
