/*
 * Hashes a file through the registry and returns any thrown exception as a failed Result.
 */
package com.elsalin.ime.localai

import java.io.File

suspend fun computeSha256Result(partFile: File): Result<String> = runCatching {
    LocalModelRegistry.computeFileSha256(partFile)
}
