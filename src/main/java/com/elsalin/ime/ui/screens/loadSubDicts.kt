/*
 * Lists the sub-dictionaries available for a schema through the manager's toggle manager.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.core.ime.importer.SubDictToggleManager
import com.elsalin.ime.ime.engine.RimeDataManager

internal fun loadSubDicts(
    manager: RimeDataManager,
    schemaId: String
): List<SubDictToggleManager.SubDictDescriptor> {
    return try {
        manager.subDictToggleManager.listAvailableSubDicts(schemaId)
    } catch (e: Throwable) {
        // Catching Throwable means callers cannot tell a failure from a schema without
        // sub-dictionaries.
        emptyList()
    }
}
