/*
 * Contract for storing and querying word-pair and word-triple prediction records. Only the bigram
 * upsert, query, lookup, count and clear methods are required. The trigram, listing and
 * archive-merge methods have defaults that return empty results or zero, so an implementation can
 * support bigrams only.
 */
package com.elsalin.ime.ime.predict

import com.elsalin.ime.data.stats.PredictionBackupArchive

interface PredictionStorageBackend {
    fun upsertBigram(prevWord: String, nextWord: String, nowMs: Long): BigramRecord
    /**
     * By default this builds a TrigramRecord with 1 and nowMs and stores nothing.
     */
    fun upsertTrigram(
        prevPrevWord: String,
        prevWord: String,
        nextWord: String,
        nowMs: Long,
    ): TrigramRecord = TrigramRecord(prevPrevWord, prevWord, nextWord, 1, nowMs)

    fun queryNext(prevWord: String, limit: Int, nowMs: Long = System.currentTimeMillis()): List<BigramRecord>
    fun queryNextByTrigram(
        prevPrevWord: String,
        prevWord: String,
        limit: Int,
        nowMs: Long = System.currentTimeMillis(),
    ): List<TrigramRecord> = emptyList()

    fun getTrigramRecord(prevPrevWord: String, prevWord: String, nextWord: String): TrigramRecord? = null
    fun getRecord(prevWord: String, nextWord: String): BigramRecord?
    fun listTopBigrams(limit: Int = 8): List<BigramRecord> = emptyList()
    fun listAllBigrams(): List<BigramRecord> = emptyList()
    fun listAllTrigrams(): List<TrigramRecord> = emptyList()
    fun totalBigramCount(): Int
    fun totalTrigramCount(): Int = 0
    fun clearAll()
    /**
     * By default merges nothing and reports 0 to 0.
     */
    fun mergeArchive(archive: PredictionBackupArchive): Pair<Int, Int> = 0 to 0
}
