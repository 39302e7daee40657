/*
 * Stores learned bigram and trigram counts in SQLite and ranks them in memory. Upserts read the
 * existing row and write it back with insert-or-replace inside one transaction. Lookups pull every
 * row matching the leading words, then sort them by a decayed score from PredictionStore, with
 * count, recency and word as tie-breaks. Archive import merges rows by taking the larger count and
 * the later time, so importing one archive twice leaves the same data. Column names written here
 * must match the projections in the read helpers, which read columns by position.
 */
package com.elsalin.ime.ime.predict

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.elsalin.ime.data.stats.PredictionBackupArchive

/**
 * Bigram and trigram store in [PredictionStore.DB_NAME], with the table and column names the
 * export and count helpers of [PredictionStore] read.
 */
class SqlitePredictionBackend(context: Context) :
    SQLiteOpenHelper(context.applicationContext ?: context, PredictionStore.DB_NAME, null, PredictionStore.DB_VERSION),
    PredictionStorageBackend {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS ${PredictionStore.TABLE_BIGRAMS} (" +
                "prev_word TEXT NOT NULL, next_word TEXT NOT NULL, freq_count INTEGER NOT NULL, " +
                "last_used_ms INTEGER NOT NULL, PRIMARY KEY (prev_word, next_word))"
        )
        // Reuses onUpgrade to add the trigram table, so a fresh database and an upgraded one end
        // up with the same two tables.
        onUpgrade(db, 1, PredictionStore.DB_VERSION)
    }

    /**
     * Ignores both versions: its single statement uses IF NOT EXISTS, so running it from any
     * version, or more than once, only adds a missing trigram table and keeps existing rows.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS ${PredictionStore.TABLE_TRIGRAMS} (" +
                "prev_prev_word TEXT NOT NULL, prev_word TEXT NOT NULL, next_word TEXT NOT NULL, " +
                "freq_count INTEGER NOT NULL, last_used_ms INTEGER NOT NULL, " +
                "PRIMARY KEY (prev_prev_word, prev_word, next_word))"
        )
    }

    override fun upsertBigram(prevWord: String, nextWord: String, nowMs: Long): BigramRecord {
        val db = writableDatabase
        // The read of the current row and the replacing write sit in one transaction, so they
        // commit together or not at all.
        db.beginTransaction()
        try {
            val old = getRecord(prevWord, nextWord)
            val record = if (old == null) {
                BigramRecord(prevWord, nextWord, 1, nowMs)
            } else {
                // Adds one use and only moves the time forward, e.g. a stored count 3 at 1000 with
                // nowMs 900 gives count 4 at 1000.
                old.copy(count = old.count + 1, lastUsedMs = maxOf(old.lastUsedMs, nowMs))
            }
            writeBigram(db, record)
            // Marked successful only after the write; if the lookup or the write throws,
            // endTransaction rolls the change back.
            db.setTransactionSuccessful()
            return record
        } finally {
            db.endTransaction()
        }
    }

    override fun upsertTrigram(prevPrevWord: String, prevWord: String, nextWord: String, nowMs: Long): TrigramRecord {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val old = getTrigramRecord(prevPrevWord, prevWord, nextWord)
            val record = if (old == null) {
                TrigramRecord(prevPrevWord, prevWord, nextWord, 1, nowMs)
            } else {
                // Same rule as for bigrams: count plus one, and the newer of the two times is
                // kept.
                old.copy(count = old.count + 1, lastUsedMs = maxOf(old.lastUsedMs, nowMs))
            }
            writeTrigram(db, record)
            db.setTransactionSuccessful()
            return record
        } finally {
            db.endTransaction()
        }
    }

    override fun queryNext(prevWord: String, limit: Int, nowMs: Long): List<BigramRecord> {
        // A zero or negative limit returns an empty list without touching the database.
        if (limit <= 0) return emptyList()
        val rows = readBigrams("prev_word = ?", arrayOf(prevWord))
        // The reference time for decay is resolved by PredictionStore from nowMs and the newest
        // matching row, with 0 passed when there are no rows.
        val effectiveNowMs = PredictionStore.resolveReferenceNowMs(nowMs, rows.maxOfOrNull { it.lastUsedMs } ?: 0L)
        // All rows for prevWord are sorted in memory; ties on score fall to the higher count, then
        // the newer use, then nextWord alphabetically, so equal data always gives the same order.
        return rows.sortedWith(
            compareByDescending<BigramRecord> { PredictionStore.computeDecayedScore(it.count, it.lastUsedMs, effectiveNowMs) }
                .thenByDescending { it.count }
                .thenByDescending { it.lastUsedMs }
                .thenBy { it.nextWord }
        ).take(limit)
    }

    override fun queryNextByTrigram(prevPrevWord: String, prevWord: String, limit: Int, nowMs: Long): List<TrigramRecord> {
        if (limit <= 0) return emptyList()
        // Both leading words must match exactly; this query has no fallback to bigrams.
        val rows = readTrigrams("prev_prev_word = ? AND prev_word = ?", arrayOf(prevPrevWord, prevWord))
        val effectiveNowMs = PredictionStore.resolveReferenceNowMs(nowMs, rows.maxOfOrNull { it.lastUsedMs } ?: 0L)
        return rows.sortedWith(
            compareByDescending<TrigramRecord> { PredictionStore.computeDecayedScore(it.count, it.lastUsedMs, effectiveNowMs) }
                .thenByDescending { it.count }
                .thenByDescending { it.lastUsedMs }
                .thenBy { it.nextWord }
        ).take(limit)
    }

    /**
     * The primary key on all three words allows at most one row, so firstOrNull returns that row
     * or null.
     */
    override fun getTrigramRecord(prevPrevWord: String, prevWord: String, nextWord: String): TrigramRecord? =
        readTrigrams(
            "prev_prev_word = ? AND prev_word = ? AND next_word = ?",
            arrayOf(prevPrevWord, prevWord, nextWord),
        ).firstOrNull()

    override fun getRecord(prevWord: String, nextWord: String): BigramRecord? =
        readBigrams("prev_word = ? AND next_word = ?", arrayOf(prevWord, nextWord)).firstOrNull()

    /**
     * Reads and sorts every bigram, then cuts to the limit; the ranking here is by raw count and
     * recency, not by the decayed score used in queryNext.
     */
    override fun listTopBigrams(limit: Int): List<BigramRecord> {
        if (limit <= 0) return emptyList()
        return listAllBigrams().take(limit)
    }

    override fun listAllBigrams(): List<BigramRecord> =
        readBigrams(null, null).sortedWith(
            compareByDescending<BigramRecord> { it.count }
                .thenByDescending { it.lastUsedMs }
                .thenBy { it.prevWord }
                .thenBy { it.nextWord }
        )

    override fun listAllTrigrams(): List<TrigramRecord> =
        readTrigrams(null, null).sortedWith(
            compareByDescending<TrigramRecord> { it.count }
                .thenByDescending { it.lastUsedMs }
                .thenBy { it.prevPrevWord }
                .thenBy { it.prevWord }
                .thenBy { it.nextWord }
        )

    override fun totalBigramCount(): Int = countRows(PredictionStore.TABLE_BIGRAMS)

    override fun totalTrigramCount(): Int = countRows(PredictionStore.TABLE_TRIGRAMS)

    /**
     * Empties both tables but keeps the schema; the two deletes run as separate statements.
     */
    override fun clearAll() {
        val db = writableDatabase
        db.delete(PredictionStore.TABLE_BIGRAMS, null, null)
        db.delete(PredictionStore.TABLE_TRIGRAMS, null, null)
    }

    // Same rules as the in-memory backend: trimmed valid words, larger count and newer time win.
    override fun mergeArchive(archive: PredictionBackupArchive): Pair<Int, Int> {
        var mergedBigrams = 0
        var mergedTrigrams = 0
        // The whole import is one transaction: an exception on any row rolls back every row
        // written so far and propagates instead of returning counts.
        val db = writableDatabase
        db.beginTransaction()
        try {
            archive.bigrams.forEach { item ->
                val prevWord = item.prevWord.trim()
                val nextWord = item.nextWord.trim()
                // Rows with an invalid word, or with the same word on both sides, are skipped and
                // not counted.
                if (!PredictionStore.isValidWord(prevWord) || !PredictionStore.isValidWord(nextWord) || prevWord == nextWord) return@forEach
                // Out-of-range values are clamped: a count of 0 or less becomes 1, and a negative
                // time becomes 0.
                val count = item.count.coerceAtLeast(1)
                val lastUsed = item.lastUsedMs.coerceAtLeast(0L)
                val old = getRecord(prevWord, nextWord)
                // Merging takes the maximum, not the sum: a stored count 5 at 2000 and an archive
                // count 3 at 4000 give count 5 at 4000.
                writeBigram(
                    db,
                    if (old == null) BigramRecord(prevWord, nextWord, count, lastUsed)
                    else old.copy(count = maxOf(old.count, count), lastUsedMs = maxOf(old.lastUsedMs, lastUsed)),
                )
                // Counts every row written, including rows whose stored values did not change.
                mergedBigrams++
            }
            archive.trigrams.forEach { item ->
                val prevPrevWord = item.prevPrevWord.trim()
                val prevWord = item.prevWord.trim()
                val nextWord = item.nextWord.trim()
                // For trigrams only prevWord and nextWord are compared, so prevPrevWord may equal
                // either of them.
                if (!PredictionStore.isValidWord(prevPrevWord) || !PredictionStore.isValidWord(prevWord) ||
                    !PredictionStore.isValidWord(nextWord) || prevWord == nextWord
                ) {
                    return@forEach
                }
                val count = item.count.coerceAtLeast(1)
                val lastUsed = item.lastUsedMs.coerceAtLeast(0L)
                val old = getTrigramRecord(prevPrevWord, prevWord, nextWord)
                writeTrigram(
                    db,
                    if (old == null) TrigramRecord(prevPrevWord, prevWord, nextWord, count, lastUsed)
                    else old.copy(count = maxOf(old.count, count), lastUsedMs = maxOf(old.lastUsedMs, lastUsed)),
                )
                mergedTrigrams++
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return mergedBigrams to mergedTrigrams
    }

    /**
     * CONFLICT_REPLACE on the (prev_word, next_word) primary key makes this an insert or an
     * overwrite, so the record must already hold the final count and time.
     */
    private fun writeBigram(db: SQLiteDatabase, record: BigramRecord) {
        val values = ContentValues().apply {
            put("prev_word", record.prevWord)
            put("next_word", record.nextWord)
            put("freq_count", record.count)
            put("last_used_ms", record.lastUsedMs)
        }
        db.insertWithOnConflict(PredictionStore.TABLE_BIGRAMS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun writeTrigram(db: SQLiteDatabase, record: TrigramRecord) {
        val values = ContentValues().apply {
            put("prev_prev_word", record.prevPrevWord)
            put("prev_word", record.prevWord)
            put("next_word", record.nextWord)
            put("freq_count", record.count)
            put("last_used_ms", record.lastUsedMs)
        }
        db.insertWithOnConflict(PredictionStore.TABLE_TRIGRAMS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * A null selection reads the whole table; the column indexes below follow the projection
     * order, and use closes the cursor.
     */
    private fun readBigrams(selection: String?, args: Array<String>?): List<BigramRecord> =
        readableDatabase.query(
            PredictionStore.TABLE_BIGRAMS,
            arrayOf("prev_word", "next_word", "freq_count", "last_used_ms"),
            selection, args, null, null, null,
        ).use { c ->
            val out = ArrayList<BigramRecord>()
            while (c.moveToNext()) out.add(BigramRecord(c.getString(0), c.getString(1), c.getInt(2), c.getLong(3)))
            out
        }

    private fun readTrigrams(selection: String?, args: Array<String>?): List<TrigramRecord> =
        readableDatabase.query(
            PredictionStore.TABLE_TRIGRAMS,
            arrayOf("prev_prev_word", "prev_word", "next_word", "freq_count", "last_used_ms"),
            selection, args, null, null, null,
        ).use { c ->
            val out = ArrayList<TrigramRecord>()
            while (c.moveToNext()) {
                out.add(TrigramRecord(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getLong(4)))
            }
            out
        }

    /**
     * The table name is inlined into the SQL and comes only from PredictionStore constants; an
     * empty result yields 0.
     */
    private fun countRows(table: String): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $table", null).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
}
