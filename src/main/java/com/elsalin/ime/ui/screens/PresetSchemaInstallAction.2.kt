package com.elsalin.ime.ui.screens

import android.content.Context

import com.elsalin.core.ime.importer.SchemaImportResult
import com.elsalin.ime.ime.engine.PresetSchemaCatalog
import com.elsalin.ime.ime.engine.RimeDataManager

/**
 * Installs from the preset's asset path; the context is passed through to the data manager.
 */
suspend fun installPresetSchema(
    rimeDataManager: RimeDataManager,
    context: Context,
    preset: PresetSchemaCatalog.PresetSchemaInfo,
): SchemaImportResult = rimeDataManager.installPresetSchema(context, preset.assetPath)
