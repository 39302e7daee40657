/*
 * Recursively deletes the target directory and returns its success flag or the caught exception.
 */
package com.elsalin.ime.localai

import java.io.File

suspend fun deleteTargetDirResult(targetDir: File): Result<Boolean> = runCatching {
    targetDir.deleteRecursively()
}
