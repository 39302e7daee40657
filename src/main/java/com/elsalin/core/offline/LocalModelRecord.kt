/*
 * Holds one model's install status, byte-level download progress and install details, defaulting
 * to an uninstalled empty entry.
 */
package com.elsalin.core.offline

data class LocalModelRecord(
    val modelId: String,
    val status: LocalModelInstallStatus = LocalModelInstallStatus.NOT_INSTALLED,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val installedVersion: Int = 1,
    val sha256: String = "",
    val localDirPath: String = "",
    val errorReason: String = "",
)
