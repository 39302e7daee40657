package com.elsalin.ime.ime.engine

import com.elsalin.core.ime.importer.SubDictToggleManager

import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RimeDataManager.importExtSubDictionary(
    schemaId: String,
    fileName: String,
    inputStream: InputStream
): SubDictToggleManager.SubDictDescriptor = withContext(Dispatchers.IO) {
    // A blank id falls back to the active schema, then to "flypy".
    val sid = schemaId.ifBlank { activeSchemaProfile.schemaId }.ifBlank { "flypy" }
    val manager = SubDictToggleManager(sharedDir)
    val desc = manager.importExtDict(fileName, inputStream, sid)
    // Reloading after the import makes the new dictionary take effect; if it throws, the import
    // stays done.
    reloadActiveEnhancedSchemaSync(sid)
    desc
}
