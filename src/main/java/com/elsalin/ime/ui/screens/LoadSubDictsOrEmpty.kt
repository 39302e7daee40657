/*
 * Lists a schema's available sub-dictionaries and returns an empty list if the lookup throws, so
 * callers need no error handling.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.core.ime.importer.SubDictToggleManager
import com.elsalin.ime.ime.engine.RimeDataManager

fun loadSubDictsOrEmpty(
    rimeDataManager: RimeDataManager,
    schemaId: String,
): List<SubDictToggleManager.SubDictDescriptor> =
    runCatching { rimeDataManager.subDictToggleManager.listAvailableSubDicts(schemaId) }
        .getOrDefault(emptyList())
