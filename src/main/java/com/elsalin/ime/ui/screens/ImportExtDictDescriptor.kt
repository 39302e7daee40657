/*
 * Opens the chosen document and hands its stream to the data manager, which builds the
 * sub-dictionary descriptor; use closes the stream whether the import returns or throws.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import com.elsalin.core.ime.importer.SubDictToggleManager
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager

internal suspend fun importExtDictDescriptor(
    context: Context,
    uri: Uri,
    appLang: AppLang,
    rimeDataManager: RimeDataManager,
    fileName: String,
    schemaId: String,
): SubDictToggleManager.SubDictDescriptor =
    context.contentResolver.openInputStream(uri)?.use { inputStream ->
        rimeDataManager.importExtSubDictionary(fileName, inputStream, schemaId)
    }
        ?: throw IllegalArgumentException(AppStrings.pick(
            appLang,
            "无法读取所选词库文件",
            "Cannot read selected file",
            "無法讀取所選詞庫檔案",
        ))
