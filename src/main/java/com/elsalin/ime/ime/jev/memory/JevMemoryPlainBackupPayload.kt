/*
 * Bundles session, alias and bucket style records with an export time and a Base64 salt into one
 * backup value.
 */
package com.elsalin.ime.ime.jev.memory

/**
 * Only schemaVersion has a default (1), so every other field must be given at construction.
 */
data class JevMemoryPlainBackupPayload(
    val schemaVersion: Int = 1,
    val exportedAtMs: Long,
    val deviceSaltBase64: String,
    val sessions: List<SessionMemoryRecord>,
    val aliases: List<AnchorAliasRecord>,
    val buckets: List<BucketStyleProfile>,
)
