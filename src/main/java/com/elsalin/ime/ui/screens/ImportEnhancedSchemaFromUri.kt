/*
 * Opens a user-picked schema package from a content Uri on the IO dispatcher and passes the stream
 * to RimeDataManager for import.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import com.elsalin.core.ime.importer.SchemaImportResult
import com.elsalin.ime.ime.engine.RimeDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importEnhancedSchemaFromUri(
    context: Context,
    uri: Uri,
    rimeDataManager: RimeDataManager
): SchemaImportResult = withContext(Dispatchers.IO) {
    // use closes the stream once the import returns; if the resolver returns null, an
    // IllegalArgumentException is thrown instead.
    context.contentResolver.openInputStream(uri)?.use { input ->
        rimeDataManager.importEnhancedSchemaPackage(input)
    } ?: throw IllegalArgumentException("无法读取所选方案包")
}
