/*
 * Storage contract for JEV memory: one bulk load, per-record upserts, and deletion by prune,
 * cascade or full wipe.
 */
package com.elsalin.ime.ime.jev.memory

/**
 * JEV 记忆存储后端接口
 */
interface JevMemoryBackend {
    fun loadAllSnapshot(): JevMemorySnapshot

    fun upsertAlias(alias: AnchorAliasRecord)

    fun upsertSession(record: SessionMemoryRecord)

    fun upsertBucket(profile: BucketStyleProfile)

    fun pruneSessionsExcept(keepSessionUids: Set<String>)

    /**
     * 高危动作：清空全部 JEV 记忆（会话、别名、风格簇）。
     */
    fun wipeAll()

    fun deleteSessionCascade(sessionUid: String)
}
