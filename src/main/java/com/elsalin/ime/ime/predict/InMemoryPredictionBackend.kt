/*
 * Keeps word-pair and word-triple usage counts in memory for next-word prediction, each in a
 * two-level concurrent map keyed first by context and then by the next word. Upserts add one to
 * the count and keep the newest timestamp. Queries rank one context's row by the decayed score
 * from PredictionStore and break ties deterministically. Listings flatten every row and sort by
 * raw count. mergeArchive folds a backup in, seeding writes records directly, and clearAll empties
 * both tables.
 */
package com.elsalin.ime.ime.predict

import com.elsalin.ime.data.stats.PredictionBackupArchive
import java.util.concurrent.ConcurrentHashMap

internal class InMemoryPredictionBackend : PredictionStorageBackend {
    /**
     * Outer key is the previous word and inner key is the next word, so each pair has at most one
     * record.
     */
    private val table = ConcurrentHashMap<String, ConcurrentHashMap<String, BigramRecord>>()
    /**
     * Outer key is trigramKey of the two context words. Inner key is the next word.
     */
    private val trigramTable = ConcurrentHashMap<String, ConcurrentHashMap<String, TrigramRecord>>()

    // NUL separator keeps the two context words apart in a single map key.
    private fun trigramKey(prevPrevWord: String, prevWord: String): String = "$prevPrevWord\u0000$prevWord"

    override fun upsertBigram(prevWord: String, nextWord: String, nowMs: Long): BigramRecord {
        val row = table.getOrPut(prevWord) { ConcurrentHashMap() }
        // compute updates one inner entry atomically, so concurrent upserts of the same pair do
        // not lose increments. The lambda always returns a record, which is why the non-null
        // assertion holds.
        return row.compute(nextWord) { _, old ->
            if (old == null) {
                BigramRecord(
                    prevWord = prevWord,
                    nextWord = nextWord,
                    count = 1,
                    lastUsedMs = nowMs
                )
            } else {
                // Example: count 3 with lastUsedMs 1000 and nowMs 900 gives count 4 with
                // lastUsedMs still 1000. A late or skewed clock never moves the timestamp
                // backwards.
                old.copy(
                    count = old.count + 1,
                    lastUsedMs = maxOf(old.lastUsedMs, nowMs)
                )
            }
        }!!
    }

    /**
     * Replaces any existing record for the pair outright, with no merge. The record's count and
     * timestamp are stored exactly as given.
     */
    fun seedRecord(record: BigramRecord) {
        val row = table.getOrPut(record.prevWord) { ConcurrentHashMap() }
        row[record.nextWord] = record
    }

    override fun queryNext(prevWord: String, limit: Int, nowMs: Long): List<BigramRecord> {
        if (limit <= 0) return emptyList()
        val row = table[prevWord] ?: return emptyList()
        // The reference time is derived from the caller's nowMs and the newest timestamp in this
        // row, falling back to 0 when the row has no entries.
        val effectiveNowMs = PredictionStore.resolveReferenceNowMs(
            nowMs = nowMs,
            maxLastUsedMs = row.values.maxOfOrNull { it.lastUsedMs } ?: 0L
        )
        // Orders by decayed score, then by raw count, then by recency, and finally by nextWord
        // alphabetically. Records that tie on every number therefore still come out in a stable
        // order.
        return row.values
            .sortedWith(
                compareByDescending<BigramRecord> { record ->
                    PredictionStore.computeDecayedScore(record.count, record.lastUsedMs, effectiveNowMs)
                }.thenByDescending { it.count }
                    .thenByDescending { it.lastUsedMs }
                    .thenBy { it.nextWord }
            )
            .take(limit)
    }

    override fun getRecord(prevWord: String, nextWord: String): BigramRecord? {
        return table[prevWord]?.get(nextWord)
    }

    /**
     * Same counting rules as upsertBigram, applied to the row for the two-word context.
     */
    override fun upsertTrigram(prevPrevWord: String, prevWord: String, nextWord: String, nowMs: Long): TrigramRecord {
        val key = trigramKey(prevPrevWord, prevWord)
        val row = trigramTable.getOrPut(key) { ConcurrentHashMap() }
        return row.compute(nextWord) { _, old ->
            if (old == null) {
                TrigramRecord(prevPrevWord, prevWord, nextWord, 1, nowMs)
            } else {
                old.copy(count = old.count + 1, lastUsedMs = maxOf(old.lastUsedMs, nowMs))
            }
        }!!
    }

    /**
     * Overwrites any existing entry for this triple without merging.
     */
    fun seedTrigramRecord(record: TrigramRecord) {
        val key = trigramKey(record.prevPrevWord, record.prevWord)
        val row = trigramTable.getOrPut(key) { ConcurrentHashMap() }
        row[record.nextWord] = record
    }

    /**
     * Mirrors queryNext, ranking only the row for this exact two-word context.
     */
    override fun queryNextByTrigram(prevPrevWord: String, prevWord: String, limit: Int, nowMs: Long): List<TrigramRecord> {
        if (limit <= 0) return emptyList()
        val key = trigramKey(prevPrevWord, prevWord)
        val row = trigramTable[key] ?: return emptyList()
        val effectiveNowMs = PredictionStore.resolveReferenceNowMs(
            nowMs = nowMs,
            maxLastUsedMs = row.values.maxOfOrNull { it.lastUsedMs } ?: 0L
        )
        return row.values
            .sortedWith(
                compareByDescending<TrigramRecord> { r ->
                    PredictionStore.computeDecayedScore(r.count, r.lastUsedMs, effectiveNowMs)
                }.thenByDescending { it.count }
                    .thenByDescending { it.lastUsedMs }
                    .thenBy { it.nextWord }
            )
            .take(limit)
    }

    override fun getTrigramRecord(prevPrevWord: String, prevWord: String, nextWord: String): TrigramRecord? {
        val key = trigramKey(prevPrevWord, prevWord)
        return trigramTable[key]?.get(nextWord)
    }

    /**
     * Counts distinct stored triples, not the sum of their usage counts.
     */
    override fun totalTrigramCount(): Int = trigramTable.values.sumOf { m -> m.size }

    /**
     * Ranks across every context by raw count with no decay applied. The prevWord and nextWord
     * tie-breaks make the order deterministic.
     */
    override fun listTopBigrams(limit: Int): List<BigramRecord> {
        if (limit <= 0) return emptyList()
        return table.values
            .asSequence()
            .flatMap { it.values.asSequence() }
            .sortedWith(
                compareByDescending<BigramRecord> { it.count }
                    .thenByDescending { it.lastUsedMs }
                    .thenBy { it.prevWord }
                    .thenBy { it.nextWord }
            )
            .take(limit)
            .toList()
    }

    /**
     * Uses the same ordering as listTopBigrams but returns every record.
     */
    override fun listAllBigrams(): List<BigramRecord> {
        return table.values
            .asSequence()
            .flatMap { row -> row.values.asSequence() }
            .sortedWith(
                compareByDescending<BigramRecord> { it.count }
                    .thenByDescending { it.lastUsedMs }
                    .thenBy { it.prevWord }
                    .thenBy { it.nextWord }
            )
            .toList()
    }

    override fun listAllTrigrams(): List<TrigramRecord> {
        return trigramTable.values
            .asSequence()
            .flatMap { row -> row.values.asSequence() }
            .sortedWith(
                compareByDescending<TrigramRecord> { it.count }
                    .thenByDescending { it.lastUsedMs }
                    .thenBy { it.prevPrevWord }
                    .thenBy { it.prevWord }
                    .thenBy { it.nextWord }
            )
            .toList()
    }

    // Merging keeps the larger count and the newer timestamp of each entry.
    override fun mergeArchive(archive: PredictionBackupArchive): Pair<Int, Int> {
        // These counters count archive items that were accepted, whether they created a new entry
        // or merged into an existing one.
        var mergedBigrams = 0
        var mergedTrigrams = 0

        archive.bigrams.forEach { item ->
            val prevWord = item.prevWord.trim()
            val nextWord = item.nextWord.trim()
            // The words are trimmed first, each must pass isValidWord, and pairs whose two words
            // are the same are skipped without being counted.
            if (!PredictionStore.isValidWord(prevWord) || !PredictionStore.isValidWord(nextWord) || prevWord == nextWord) return@forEach
            // Counts below 1 are raised to 1 and negative timestamps to 0. For example, an item
            // with count 0 is stored with count 1.
            val count = item.count.coerceAtLeast(1)
            val lastUsed = item.lastUsedMs.coerceAtLeast(0L)
            val inner = table.getOrPut(prevWord) { ConcurrentHashMap() }
            inner.compute(nextWord) { _, old ->
                if (old == null) {
                    BigramRecord(prevWord, nextWord, count, lastUsed)
                } else {
                    // Taking the maximum rather than the sum means importing the same archive
                    // twice leaves the counts unchanged. For example, an existing count of 5
                    // merged with an archive count of 3 stays 5.
                    old.copy(
                        count = maxOf(old.count, count),
                        lastUsedMs = maxOf(old.lastUsedMs, lastUsed)
                    )
                }
            }
            mergedBigrams++
        }

        archive.trigrams.forEach { item ->
            val prevPrevWord = item.prevPrevWord.trim()
            val prevWord = item.prevWord.trim()
            val nextWord = item.nextWord.trim()
            // Only prevWord and nextWord are compared with each other. prevPrevWord may equal
            // either of them.
            if (!PredictionStore.isValidWord(prevPrevWord) || !PredictionStore.isValidWord(prevWord) || !PredictionStore.isValidWord(nextWord) || prevWord == nextWord) {
                return@forEach
            }
            val count = item.count.coerceAtLeast(1)
            val lastUsed = item.lastUsedMs.coerceAtLeast(0L)
            val key = trigramKey(prevPrevWord, prevWord)
            val inner = trigramTable.getOrPut(key) { ConcurrentHashMap() }
            inner.compute(nextWord) { _, old ->
                if (old == null) {
                    TrigramRecord(prevPrevWord, prevWord, nextWord, count, lastUsed)
                } else {
                    old.copy(
                        count = maxOf(old.count, count),
                        lastUsedMs = maxOf(old.lastUsedMs, lastUsed)
                    )
                }
            }
            mergedTrigrams++
        }

        return mergedBigrams to mergedTrigrams
    }

    /**
     * The two tables are cleared in separate steps, so a concurrent reader can see one table empty
     * while the other still has entries.
     */
    override fun clearAll() {
        table.clear()
        trigramTable.clear()
    }

    /**
     * Returns the number of distinct stored pairs, not the total of their counts.
     */
    override fun totalBigramCount(): Int = table.values.sumOf { it.size }
}
