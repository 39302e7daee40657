/*
 * Picks which categories a full backup covers; every flag defaults to true except
 * includeJevMemory, which starts off.
 */
package com.elsalin.ime.data.stats

data class FullBackupOptions(
    val includeSecrets: Boolean = true,
    val includeJevMemory: Boolean = false,
    val includeHistory: Boolean = true,
    val includeDailyStats: Boolean = true,
    val includePredictions: Boolean = true,
    val includePinnedClipboard: Boolean = true
)
