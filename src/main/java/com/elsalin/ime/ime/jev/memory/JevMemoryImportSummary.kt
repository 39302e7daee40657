/*
 * Counts and a flag reporting what one memory import brought in.
 */
package com.elsalin.ime.ime.jev.memory

data class JevMemoryImportSummary(
    val importedSessions: Int,
    val importedAliases: Int,
    val mergedBuckets: Int,
    val adoptedDeviceSalt: Boolean
)
