/*
 * Enables or disables one sub-dictionary of a schema, identified only by the descriptor's name.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.core.ime.importer.SubDictToggleManager
import com.elsalin.ime.ime.engine.RimeDataManager

internal fun setSubDictEnabled(
    rimeDataManager: RimeDataManager,
    schemaId: String,
    desc: SubDictToggleManager.SubDictDescriptor,
    enabled: Boolean
) {
    rimeDataManager.subDictToggleManager.setSubDictEnabled(schemaId, desc.name, enabled)
}
