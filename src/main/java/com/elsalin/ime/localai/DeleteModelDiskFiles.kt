/*
 * Deletes a model's files from two places: the directory stored in its record and, when a
 * descriptor is given, the slot's model folder, its .part file and the sibling LoRA part file. It
 * returns true if any single deletion succeeded. For example, if only the .part file is found and
 * deleted, the result is true.
 */
package com.elsalin.ime.localai

import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.LocalModelRecord

import java.io.File

/**
 * Removes on-disk model assets for a model id: the recorded model directory, the slot's model
 * directory and any partial download files.
 */
suspend fun LocalModelRegistry.deleteModelDiskFiles(
    current: LocalModelRecord?,
    descriptor: LocalModelDescriptor?,
    modelId: String,
): Boolean {
    var removed = false
    
    if (current != null && current.localDirPath.isNotBlank()) {
        // The deletion is written before || removed so it still runs when removed is already true.
        removed = deleteModelDirQuietly(current.localDirPath) || removed
    }
    if (descriptor != null) {
        val targetDir = slotDirectory(descriptor.slot)
        
        val modelDir = File(targetDir, modelId)
        if (modelDir.exists()) {
            removed = modelDir.deleteRecursively() || removed
        }
        
        val partFile = File(targetDir, "$modelId.part")
        if (partFile.exists()) {
            removed = partFile.delete() || removed
        }
        
        val partLoraFile = HttpResumableModelDownloader.siblingLoraPartFile(partFile)
        if (partLoraFile.exists()) {
            removed = partLoraFile.delete() || removed
        }
    }
    
    return removed
}
