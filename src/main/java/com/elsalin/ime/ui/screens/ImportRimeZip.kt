/*
 * Opens the chosen content URI and passes the stream to the Rime data manager's enhanced schema
 * package import, returning its SchemaImportResult.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import com.elsalin.core.ime.importer.SchemaImportResult
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager

internal suspend fun importRimeZip(
    context: Context,
    uri: Uri,
    appLang: AppLang,
    rimeDataManager: RimeDataManager,
): SchemaImportResult {
    val result = context.contentResolver.openInputStream(uri)?.use { inputStream ->
        rimeDataManager.importEnhancedSchemaPackage(inputStream)
    }
    // A null here, such as when the resolver cannot open the URI, becomes an exception whose
    // localized text callers can show.
    return result ?: throw IllegalArgumentException(
        AppStrings.pick(
            appLang,
            "无法读取所选 ZIP 文件",
            "Cannot read selected ZIP file",
            "無法讀取所選 ZIP 檔案",
        ),
    )
}
