/*
 * Keeps daily records in a map keyed by dateKey, so a later upsert for the same day replaces the
 * earlier one.
 */
package com.elsalin.ime.data.stats

import java.util.concurrent.ConcurrentHashMap

/** 인메모리 백엔드. loadAll 은 dateKey 오름차순으로 반환. */
class InMemoryDailyStatsBackend : DailyStatsBackend {
    /**
     * A concurrent map, so single reads and writes from different threads do not corrupt it.
     */
    private val rows = ConcurrentHashMap<Int, DailyStatsRecord>()

    /**
     * Sorts the values into a new list on every call, so keys 3, 1, 2 come back as 1, 2, 3.
     */
    override fun loadAll(): List<DailyStatsRecord> = rows.values.sortedBy { it.dateKey }

    override fun upsertBatch(records: List<DailyStatsRecord>) {
        for (record in records) {
            rows[record.dateKey] = record
        }
    }

    override fun deleteAll() {
        rows.clear()
    }

    /**
     * Nothing is written to storage, so the size is reported as zero.
     */
    override fun getDbSizeBytes(): Long = 0L

    /**
     * Number of distinct days held, not a byte size.
     */
    fun snapshotSize(): Int = rows.size
}
