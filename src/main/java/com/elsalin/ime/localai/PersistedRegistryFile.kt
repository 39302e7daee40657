package com.elsalin.ime.localai

import com.elsalin.core.offline.LocalModelRecord

/** Schema of the on-disk registry file. */
internal data class PersistedRegistryFile(
    val schemaVersion: Int = 1,
    val modelGeneration: Long = 1,
    val records: Map<String, LocalModelRecord> = emptyMap(),
)
