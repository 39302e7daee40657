package com.elsalin.ime.localai

import com.elsalin.core.offline.LocalModelRecord

/**
 * Removes any previously imported model in the given slot.
 */
suspend fun LocalModelRegistry.removeOldImportModels(
    existingOldInSlot: List<LocalModelRecord>
) {
    for (old in existingOldInSlot) {
        // Every record is attempted, and the per-record result is ignored.
        deleteModelDirQuietly(old.localDirPath)
    }
}
