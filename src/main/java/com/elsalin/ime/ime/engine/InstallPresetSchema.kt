package com.elsalin.ime.ime.engine

import android.content.Context

import com.elsalin.core.ime.importer.SchemaImportResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RimeDataManager.installPresetSchema(context: Context, assetPath: String): SchemaImportResult =
    withContext(Dispatchers.IO) {
        // The asset stream is closed even when the import throws.
        context.assets.open(assetPath).use { input ->
            importEnhancedSchemaPackageSync(input)
        }
    }
