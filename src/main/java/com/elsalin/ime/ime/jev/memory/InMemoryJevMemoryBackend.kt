/*
 * Holds session, alias and bucket records in three maps behind one lock, so each method runs
 * atomically against the others. Upserts replace any record with the same key. Deletes and prunes
 * also drop aliases tied to removed sessionUids, while buckets are cleared only by wipeAll.
 */
package com.elsalin.ime.ime.jev.memory

/** In-memory backend（不写盘）。 */
class InMemoryJevMemoryBackend : JevMemoryBackend {
    private val lock = Any()
    /**
     * Keyed by sessionUid. LinkedHashMap keeps first-insertion order, so a re-upserted key keeps
     * its place in snapshots.
     */
    private val sessions = LinkedHashMap<String, SessionMemoryRecord>()
    private val aliases = LinkedHashMap<String, AnchorAliasRecord>()
    private val buckets = LinkedHashMap<String, BucketStyleProfile>()

    override fun loadAllSnapshot(): JevMemorySnapshot =
        synchronized(lock) {
            // The toList copies are taken under the lock, so a snapshot doesn't change with later
            // upserts.
            JevMemorySnapshot(
                sessions = sessions.values.toList(),
                aliases = aliases.values.toList(),
                buckets = buckets.values.toList(),
            )
        }

    override fun upsertSession(record: SessionMemoryRecord) {
        synchronized(lock) { sessions[record.sessionUid] = record }
    }

    override fun upsertAlias(alias: AnchorAliasRecord) {
        synchronized(lock) { aliases[alias.anchorHash] = alias }
    }

    override fun upsertBucket(profile: BucketStyleProfile) {
        synchronized(lock) { buckets[profile.bucketKey] = profile }
    }

    override fun deleteSessionCascade(sessionUid: String) {
        synchronized(lock) {
            sessions.remove(sessionUid)
            aliases.entries.removeAll { it.value.sessionUid == sessionUid }
        }
    }

    override fun pruneSessionsExcept(keepSessionUids: Set<String>) {
        synchronized(lock) {
            // Example: keep {a} with sessions a and b and aliases for a, b and c leaves only
            // session a and the alias for a. An empty set clears both maps.
            sessions.keys.removeAll { it !in keepSessionUids }
            aliases.entries.removeAll { it.value.sessionUid !in keepSessionUids }
        }
    }

    override fun wipeAll() {
        synchronized(lock) {
            sessions.clear()
            aliases.clear()
            buckets.clear()
        }
    }
}
