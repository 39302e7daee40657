/*
 * Deletes the target, then renames the backup onto it; returns false when there is no backup.
 */
package com.elsalin.ime.localai

import java.io.File

suspend fun restoreBackup(backupDir: File, targetDir: File): Boolean {
    runCatching { targetDir.deleteRecursively() }
    return backupDir.exists() && backupDir.renameTo(targetDir)
}
