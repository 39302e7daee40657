/*
 * Removes the backup directory if it exists and returns any failure as a failed Result.
 */
package com.elsalin.ime.localai

import java.io.File

suspend fun deleteBackupDir(backupDir: File): Result<Unit> = runCatching {
    if (backupDir.exists()) {
        backupDir.deleteRecursively()
    }
}
