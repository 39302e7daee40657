/*
 * Bundles the learned session records, anchor aliases and bucket style profiles into one value.
 */
package com.elsalin.ime.ime.jev.memory

data class JevMemorySnapshot(
    val sessions: List<SessionMemoryRecord> = emptyList(),
    val aliases: List<AnchorAliasRecord> = emptyList(),
    val buckets: List<BucketStyleProfile> = emptyList()
)
