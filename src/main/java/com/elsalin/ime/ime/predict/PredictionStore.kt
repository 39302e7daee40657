/*
 * Learns which word follows one or two earlier words and serves those pairs and triples back as
 * next-word suggestions. Each write and most reads are trimmed and checked with isValidWord, then
 * handed to a PredictionStorageBackend chosen by a factory: memory only, SQLite, or a wrapper that
 * waits for a usable Context before opening SQLite. Incognito mode blocks all recording but leaves
 * queries working. The companion also holds the decay and reference-time helpers used for ranking,
 * plus routines that read, export and merge the database file straight from a Context without a
 * store instance.
 */
package com.elsalin.ime.ime.predict

import android.content.Context
import com.elsalin.ime.data.stats.BigramBackupItem
import com.elsalin.ime.data.stats.PredictionBackupArchive
import com.elsalin.ime.data.stats.TrigramBackupItem
import com.elsalin.ime.ime.flypy.FlypyCandidate
import java.util.HashSet

/**
 * Holds no word data itself: the backend owns storage, and this class only normalizes input and
 * applies the validity, self-pair and incognito rules before delegating.
 */
class PredictionStore(
    private val backend: PredictionStorageBackend
) {
    /**
     * Volatile, so a toggle made on one thread is seen by recording calls on another. Recording is
     * blocked when either this field or the isIncognito argument is true, so passing false cannot
     * override a true field.
     */
    @Volatile
    var isIncognitoMode: Boolean = false

    fun recordBigram(
        prevWord: String,
        nextWord: String,
        isIncognito: Boolean = isIncognitoMode,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        // The incognito check runs before any trimming or validation, so nothing typed while
        // private reaches the backend.
        if (isIncognito || isIncognitoMode) return false
        val prev = prevWord.trim()
        val next = nextWord.trim()
        // Words are trimmed before validation, so " 你好 " is stored as "你好". Words failing
        // isValidWord, such as "a" or "123", make the call return false without touching the
        // backend.
        if (!isValidWord(prev) || !isValidWord(next)) return false
        // Self-pairs such as 你好 → 你好 are never learned, which keeps a word from suggesting itself.
        if (prev == next) return false
        backend.upsertBigram(prev, next, nowMs)
        return true
    }

    fun recordTrigram(
        prevPrevWord: String,
        prevWord: String,
        nextWord: String,
        isIncognito: Boolean = isIncognitoMode,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        if (isIncognito || isIncognitoMode) return false
        val prevPrev = prevPrevWord.trim()
        val prev = prevWord.trim()
        val next = nextWord.trim()
        // All three words must pass isValidWord, but only prev and next are compared below, so a
        // triple such as 你好 世界 你好 is accepted.
        if (!isValidWord(prevPrev) || !isValidWord(prev) || !isValidWord(next)) return false
        if (prev == next) return false
        backend.upsertTrigram(prevPrev, prev, next, nowMs)
        return true
    }

    fun queryRecords(
        prevWord: String,
        limit: Int = DEFAULT_LIMIT,
        nowMs: Long = System.currentTimeMillis()
    ): List<BigramRecord> {
        val prev = prevWord.trim()
        // A non-positive limit or an invalid previous word returns an empty list without querying
        // the backend.
        if (!isValidWord(prev) || limit <= 0) return emptyList()
        // 仅展示其他词，避免当前词本身混入候选。
        return backend.queryNext(prev, limit, nowMs).filter { it.nextWord != prev }
    }

    fun queryTrigramRecords(
        prevPrevWord: String,
        prevWord: String,
        limit: Int = DEFAULT_LIMIT,
        nowMs: Long = System.currentTimeMillis()
    ): List<TrigramRecord> {
        val prevPrev = prevPrevWord.trim()
        val prev = prevWord.trim()
        if (!isValidWord(prevPrev) || !isValidWord(prev) || limit <= 0) return emptyList()
        // As with bigrams, filtering happens after the backend's limit, so the result may be
        // shorter than limit.
        return backend.queryNextByTrigram(prevPrev, prev, limit, nowMs).filter { it.nextWord != prev }
    }

    fun queryNextWords(
        prevWord: String,
        limit: Int = DEFAULT_LIMIT,
        nowMs: Long = System.currentTimeMillis()
    ): List<String> {
        // Drops counts and times and keeps the backend's order.
        return queryRecords(prevWord, limit, nowMs).map { it.nextWord }
    }

    fun queryNextWordsWithContext(
        prevPrevWord: String?,
        prevWord: String,
        limit: Int = DEFAULT_LIMIT,
        nowMs: Long = System.currentTimeMillis()
    ): List<String> {
        // Checked first, because limit also sizes the list and set below.
        if (limit <= 0) return emptyList()
        val prev = prevWord.trim()
        if (!isValidWord(prev)) return emptyList()
        val merged = ArrayList<String>(limit)
        // Pre-sized at twice the limit to hold the previous word plus every candidate from both
        // sources without rehashing.
        val seen = HashSet<String>(limit * 2)
        // 避免续写链路把当前词本身带到候选区（如“你好世界|你好”）。
        seen.add(prev)

        // Trigram matches, which carry more context, fill the list first; bigram matches only top
        // up the remaining slots.
        if (!prevPrevWord.isNullOrBlank()) {
            // prevPrevWord is passed untrimmed; queryTrigramRecords trims and validates it and
            // returns nothing if it fails.
            for (record in queryTrigramRecords(prevPrevWord, prev, limit, nowMs)) {
                if (seen.add(record.nextWord)) {
                    merged.add(record.nextWord)
                    // Stops as soon as the list is full, so the bigram query is skipped entirely
                    // when trigrams alone supply limit words.
                    if (merged.size >= limit) return merged
                }
            }
        }
        // Each source is asked for at most limit records on its own, so duplicates can leave the
        // result short. Example with limit 3: trigrams give 世界, 朋友 and bigrams give 朋友, 吗, 呀,
        // which merges to 世界, 朋友, 吗.
        for (record in queryRecords(prev, limit, nowMs)) {
            if (seen.add(record.nextWord)) {
                merged.add(record.nextWord)
                if (merged.size >= limit) return merged
            }
        }
        return merged
    }

    fun queryCandidates(
        prevWord: String,
        limit: Int = DEFAULT_LIMIT,
        nowMs: Long = System.currentTimeMillis()
    ): List<FlypyCandidate> {
        // Each record becomes a candidate built from its next word alone; counts and times are not
        // carried over.
        return queryRecords(prevWord, limit, nowMs).map { record ->
            FlypyCandidate(record.nextWord)
        }
    }

    /**
     * Unlike the query methods, this only trims and does no isValidWord check before asking the
     * backend.
     */
    fun getRecord(prevWord: String, nextWord: String): BigramRecord? {
        return backend.getRecord(prevWord.trim(), nextWord.trim())
    }

    fun getBigramCount(prevWord: String, nextWord: String): Int {
        // A missing pair reports 0 rather than null.
        return getRecord(prevWord, nextWord)?.count ?: 0
    }

    fun getTrigramCount(prevPrevWord: String, prevWord: String, nextWord: String): Int {
        // Same lookup for triples: trimmed words only, with 0 when no record exists.
        return backend.getTrigramRecord(prevPrevWord.trim(), prevWord.trim(), nextWord.trim())?.count ?: 0
    }

    fun clearAll() {
        // Not gated by incognito mode; clearing works whether or not recording is allowed.
        backend.clearAll()
    }

    fun totalBigramCount(): Int {
        return backend.totalBigramCount()
    }

    fun totalTrigramCount(): Int {
        return backend.totalTrigramCount()
    }

    /**
     * The limit goes to the backend unchecked, unlike the query methods, which return empty for
     * non-positive limits.
     */
    fun listTopBigrams(limit: Int = DEFAULT_LIMIT): List<BigramRecord> {
        return backend.listTopBigrams(limit)
    }

    fun exportArchive(): PredictionBackupArchive {
        // Copies every backend record one-to-one without the isValidWord filtering or count
        // clamping that the companion's exportBackupArchive applies to rows read from the file.
        val bigramItems = backend.listAllBigrams().map { item ->
            BigramBackupItem(
                prevWord = item.prevWord,
                nextWord = item.nextWord,
                count = item.count,
                lastUsedMs = item.lastUsedMs
            )
        }
        val trigramItems = backend.listAllTrigrams().map { item ->
            TrigramBackupItem(
                prevPrevWord = item.prevPrevWord,
                prevWord = item.prevWord,
                nextWord = item.nextWord,
                count = item.count,
                lastUsedMs = item.lastUsedMs
            )
        }
        return PredictionBackupArchive(
            bigrams = bigramItems,
            trigrams = trigramItems
        )
    }

    fun mergeArchive(archive: PredictionBackupArchive): Pair<Int, Int> {
        // An empty archive never reaches the backend; otherwise the pair is whatever the backend's
        // merge reports.
        if (archive.isEmpty) return 0 to 0
        return backend.mergeArchive(archive)
    }

    companion object {
        const val DEFAULT_LIMIT = 8
        /**
         * The companion routines below open this file name and these table names directly, so
         * renaming them changes what those routines read.
         */
        const val DB_NAME = "typefree_predictions.db"
        const val DB_VERSION = 2
        const val TABLE_BIGRAMS = "user_bigrams"
        const val TABLE_TRIGRAMS = "user_trigrams"
        private const val REAL_EPOCH_THRESHOLD_MS = 946_684_800_000L // 2000-01-01T00:00:00Z
        private const val MS_PER_DAY = 86_400_000.0
        /**
         * In computeDecayedScore a record's weight halves for every 30 days since its last use.
         */
        const val RECENCY_HALF_LIFE_DAYS = 30.0
        /**
         * Listed explicitly so these ASCII and full-width marks count as punctuation before the
         * Unicode category check runs.
         */
        private val EXPLICIT_PUNCTUATION_CHARS: Set<Char> = setOf(
            '，', '。', '？', '！', '；', '：', '、', '“', '”', '‘', '’',
            '（', '）', '【', '】', '《', '》', '…', '—', '～', '·', '「', '」',
            '『', '』', '〖', '〗', '￥', '％',
            ',', '.', '?', '!', ';', ':', '\'', '"', '(', ')', '[', ']', '{', '}', '<', '>',
            '-', '_', '+', '=', '*', '/', '\\', '|', '@', '#', '$', '%', '^', '&', '~', '`'
        )

        /**
         * Blank text returns false, so "" and "  " are not punctuation-only, while " ，。 " is.
         */
        fun isPunctuationOrSymbolOnly(text: String): Boolean {
            val compact = text.trim()
            if (compact.isEmpty()) return false
            return compact.all { ch -> isPunctuationChar(ch) || ch.isWhitespace() }
        }

        /**
         * A valid word is 1 to 24 trimmed characters with no control, whitespace or punctuation
         * character, is not a single ASCII character, and is not all digits.
         */
        fun isValidWord(word: String): Boolean {
            val trimmed = word.trim()
            if (trimmed.isEmpty() || trimmed.length > 24) return false
            if (trimmed.any { ch ->
                    ch.isISOControl() ||
                        ch.isWhitespace() ||
                        isPunctuationChar(ch)
                }
            ) {
                return false
            }
            // A single ASCII character such as "a" is rejected, while a single CJK character such
            // as "我" passes.
            if (trimmed.length == 1 && trimmed[0].code < 128) return false
            // All-digit words such as "123" are rejected, but mixed ones such as "3D" pass.
            return trimmed.any { !it.isDigit() }
        }

        fun isPunctuationChar(ch: Char): Boolean {
            if (ch in EXPLICIT_PUNCTUATION_CHARS) return true
            // Characters outside the explicit set are judged by their Unicode general category;
            // every punctuation and symbol category listed counts, and letters, digits and marks
            // do not.
            return when (Character.getType(ch).toByte()) {
                Character.DASH_PUNCTUATION,
                Character.START_PUNCTUATION,
                Character.END_PUNCTUATION,
                Character.CONNECTOR_PUNCTUATION,
                Character.OTHER_PUNCTUATION,
                Character.INITIAL_QUOTE_PUNCTUATION,
                Character.FINAL_QUOTE_PUNCTUATION,
                Character.MATH_SYMBOL,
                Character.CURRENCY_SYMBOL,
                Character.MODIFIER_SYMBOL,
                Character.OTHER_SYMBOL -> true
                else -> false
            }
        }

        fun computeDecayedScore(
            count: Int,
            lastUsedMs: Long,
            referenceNowMs: Long
        ): Double {
            // Non-positive counts score 0, whatever the timestamps.
            if (count <= 0) return 0.0
            // A missing time, or a last use not earlier than the reference time, gets the full
            // count with no decay.
            if (lastUsedMs <= 0L || referenceNowMs <= lastUsedMs) {
                return count.toDouble()
            }
            val ageMs = referenceNowMs - lastUsedMs
            // Anything used within the last hour also keeps its full count.
            if (ageMs <= 3_600_000L) {
                return count.toDouble()
            }
            val ageDays = ageMs / MS_PER_DAY
            // Example: count 8 last used 30 days ago gives 8 × 0.5 = 4.0; at 60 days it gives 2.0.
            val decayFactor = Math.pow(0.5, ageDays / RECENCY_HALF_LIFE_DAYS)
            // The floor keeps any positive count above zero, so an old record still scores higher
            // than a count of 0.
            return (count * decayFactor).coerceAtLeast(1e-9)
        }

        /**
         * Picks the time that ages are measured from when scoring stored records.
         */
        internal fun resolveReferenceNowMs(nowMs: Long, maxLastUsedMs: Long): Long {
            val shouldUseScoreAxis = maxLastUsedMs > 0L &&
                maxLastUsedMs < REAL_EPOCH_THRESHOLD_MS && nowMs >= REAL_EPOCH_THRESHOLD_MS
            // If stored times are positive but below the threshold while nowMs is above it, the
            // two are not compared: with nowMs at 1.7e12 and maxLastUsedMs at 5000, the reference
            // is 5000.
            if (shouldUseScoreAxis) return maxLastUsedMs
            // Otherwise the later of the two is used, so the reference never falls behind the
            // newest stored time and ages stay non-negative.
            return maxOf(nowMs, maxLastUsedMs)
        }

        fun inMemory(): PredictionStore {
            return PredictionStore(InMemoryPredictionBackend())
        }

        fun create(context: Context): PredictionStore {
            return PredictionStore(SqlitePredictionBackend(context))
        }

        /**
         * Wraps a lazily chosen backend so the store can be built before a Context exists.
         */
        fun fromContextOrInMemory(contextProvider: () -> Context?): PredictionStore {
            return PredictionStore(
                object : PredictionStorageBackend {
                    // Set once a SQLite backend has opened; after that every call goes straight to
                    // it.
                    @Volatile
                    private var resolvedBackend: PredictionStorageBackend? = null
                    // Receives every call made while no usable Context exists.
                    private val fallbackMemory = InMemoryPredictionBackend()

                    private fun backend(): PredictionStorageBackend {
                        resolvedBackend?.let { return it }
                        val context = runCatching {
                            val raw = contextProvider()
                            // Prefers the application context; a context with no filesDir counts
                            // as not ready, and any exception from the provider or filesDir is
                            // treated the same way.
                            val app = raw?.applicationContext ?: raw
                            if (app?.filesDir != null) app else null
                        }.getOrNull()
                        if (context == null) {
                            // No usable context yet: fall back to memory-only learning.
                            return fallbackMemory
                        }
                        // Once SQLite opens, the memory fallback is no longer used, and nothing
                        // learned in it is copied into the database.
                        val opened = SqlitePredictionBackend(context)
                        resolvedBackend = opened
                        return opened
                    }

                    // Every override resolves the backend per call, so early calls reach memory
                    // and later ones reach the database.
                    override fun upsertBigram(prevWord: String, nextWord: String, nowMs: Long): BigramRecord {
                        return backend().upsertBigram(prevWord, nextWord, nowMs)
                    }

                    override fun queryNext(prevWord: String, limit: Int, nowMs: Long): List<BigramRecord> {
                        return backend().queryNext(prevWord, limit, nowMs)
                    }

                    override fun getRecord(prevWord: String, nextWord: String): BigramRecord? {
                        return backend().getRecord(prevWord, nextWord)
                    }

                    override fun upsertTrigram(
                        prevPrevWord: String,
                        prevWord: String,
                        nextWord: String,
                        nowMs: Long
                    ): TrigramRecord {
                        return backend().upsertTrigram(prevPrevWord, prevWord, nextWord, nowMs)
                    }

                    override fun queryNextByTrigram(
                        prevPrevWord: String,
                        prevWord: String,
                        limit: Int,
                        nowMs: Long
                    ): List<TrigramRecord> {
                        return backend().queryNextByTrigram(prevPrevWord, prevWord, limit, nowMs)
                    }

                    override fun getTrigramRecord(
                        prevPrevWord: String,
                        prevWord: String,
                        nextWord: String
                    ): TrigramRecord? {
                        return backend().getTrigramRecord(prevPrevWord, prevWord, nextWord)
                    }

                    override fun clearAll() {
                        backend().clearAll()
                    }

                    override fun totalBigramCount(): Int {
                        return backend().totalBigramCount()
                    }

                    override fun totalTrigramCount(): Int {
                        return backend().totalTrigramCount()
                    }

                    override fun listTopBigrams(limit: Int): List<BigramRecord> {
                        return backend().listTopBigrams(limit)
                    }

                    override fun listAllBigrams(): List<BigramRecord> {
                        return backend().listAllBigrams()
                    }

                    override fun listAllTrigrams(): List<TrigramRecord> {
                        return backend().listAllTrigrams()
                    }

                    override fun mergeArchive(archive: PredictionBackupArchive): Pair<Int, Int> {
                        return backend().mergeArchive(archive)
                    }
                }
            )
        }

        /**
         * 读取候选学习文件库的统计信息（总量 + Top 词组串），失败时返回空结果。
         */
        fun readTopWordChainsSummary(
            context: Context,
            limit: Int = DEFAULT_LIMIT
        ): Triple<Int, Int, List<String>> {
            // The file must already exist, so reading a summary never creates an empty database;
            // it is opened read-only.
            val app = context.applicationContext ?: context
            val dbFile = runCatching { app.getDatabasePath(DB_NAME) }.getOrNull()
            if (dbFile == null || !dbFile.exists() || !dbFile.isFile) return Triple(0, 0, emptyList())
            return runCatching {
                val db = android.database.sqlite.SQLiteDatabase.openDatabase(
                    dbFile.path,
                    null,
                    android.database.sqlite.SQLiteDatabase.OPEN_READONLY
                )
                db.use { sqlite ->
                    val bigramCount = runCatching {
                        sqlite.rawQuery("SELECT COUNT(*) FROM $TABLE_BIGRAMS", null).use { cursor ->
                            if (cursor.moveToFirst()) cursor.getInt(0).coerceAtLeast(0) else 0
                        }
                    }.getOrDefault(0)
                    val trigramCount = runCatching {
                        sqlite.rawQuery("SELECT COUNT(*) FROM $TABLE_TRIGRAMS", null).use { cursor ->
                            if (cursor.moveToFirst()) cursor.getInt(0).coerceAtLeast(0) else 0
                        }
                    }.getOrDefault(0)
                    val chains = runCatching {
                        // Skips the query when there are no bigrams or no slots to fill.
                        if (limit <= 0 || bigramCount <= 0) {
                            emptyList<String>()
                        } else {
                            val output = ArrayList<String>(limit)
                            // Rows come most frequent first, with ties broken by most recent use,
                            // and the limit is applied in SQL.
                            sqlite.query(
                                TABLE_BIGRAMS,
                                arrayOf("prev_word", "next_word"),
                                null,
                                null,
                                null,
                                null,
                                "freq_count DESC, last_used_ms DESC",
                                limit.toString()
                            ).use { cursor ->
                                val prevIdx = cursor.getColumnIndexOrThrow("prev_word")
                                val nextIdx = cursor.getColumnIndexOrThrow("next_word")
                                while (cursor.moveToNext()) {
                                    val prev = cursor.getString(prevIdx).orEmpty().trim()
                                    val next = cursor.getString(nextIdx).orEmpty().trim()
                                    // Rows that are blank after trimming are skipped, so fewer
                                    // than limit chains can come back; each kept row is formatted
                                    // as "prev → next".
                                    if (prev.isNotEmpty() && next.isNotEmpty()) {
                                        output.add("$prev → $next")
                                    }
                                }
                            }
                            output
                        }
                    }.getOrDefault(emptyList())
                    Triple(bigramCount, trigramCount, chains)
                }
            }.getOrElse { Triple(0, 0, emptyList()) }
        }

        /**
         * 导出候选学习文件库中的全量词频结构（含三元组）。
         */
        fun exportBackupArchive(context: Context): PredictionBackupArchive {
            val app = context.applicationContext ?: context
            val dbFile = runCatching { app.getDatabasePath(DB_NAME) }.getOrNull()
            // No file gives an empty archive instead of opening or creating one.
            if (dbFile == null || !dbFile.exists() || !dbFile.isFile) return PredictionBackupArchive()
            return runCatching {
                val db = android.database.sqlite.SQLiteDatabase.openDatabase(
                    dbFile.path,
                    null,
                    android.database.sqlite.SQLiteDatabase.OPEN_READONLY
                )
                db.use { sqlite ->
                    val bigrams = ArrayList<BigramBackupItem>()
                    // Each table is read inside its own runCatching, so a failure in one table
                    // keeps the other, and rows appended before a failure stay in the list.
                    runCatching {
                        sqlite.query(
                            TABLE_BIGRAMS,
                            arrayOf("prev_word", "next_word", "freq_count", "last_used_ms"),
                            null, null, null, null,
                            "freq_count DESC, last_used_ms DESC"
                        ).use { cursor ->
                            val prevIdx = cursor.getColumnIndexOrThrow("prev_word")
                            val nextIdx = cursor.getColumnIndexOrThrow("next_word")
                            val countIdx = cursor.getColumnIndexOrThrow("freq_count")
                            val lastIdx = cursor.getColumnIndexOrThrow("last_used_ms")
                            while (cursor.moveToNext()) {
                                val prev = cursor.getString(prevIdx).orEmpty().trim()
                                val next = cursor.getString(nextIdx).orEmpty().trim()
                                // Rows are filtered by the same rules as recordBigram, so invalid
                                // words and self-pairs are left out of the backup.
                                if (!isValidWord(prev) || !isValidWord(next) || prev == next) continue
                                bigrams.add(
                                    BigramBackupItem(
                                        prevWord = prev,
                                        nextWord = next,
                                        count = cursor.getInt(countIdx).coerceAtLeast(1),
                                        lastUsedMs = cursor.getLong(lastIdx).coerceAtLeast(0L)
                                    )
                                )
                            }
                        }
                    }

                    val trigrams = ArrayList<TrigramBackupItem>()
                    runCatching {
                        sqlite.query(
                            TABLE_TRIGRAMS,
                            arrayOf("prev_prev_word", "prev_word", "next_word", "freq_count", "last_used_ms"),
                            null, null, null, null,
                            "freq_count DESC, last_used_ms DESC"
                        ).use { cursor ->
                            val ppIdx = cursor.getColumnIndexOrThrow("prev_prev_word")
                            val prevIdx = cursor.getColumnIndexOrThrow("prev_word")
                            val nextIdx = cursor.getColumnIndexOrThrow("next_word")
                            val countIdx = cursor.getColumnIndexOrThrow("freq_count")
                            val lastIdx = cursor.getColumnIndexOrThrow("last_used_ms")
                            while (cursor.moveToNext()) {
                                val pp = cursor.getString(ppIdx).orEmpty().trim()
                                val prev = cursor.getString(prevIdx).orEmpty().trim()
                                val next = cursor.getString(nextIdx).orEmpty().trim()
                                // Triples follow the same filter as recordTrigram: all three words
                                // must be valid and prev must differ from next.
                                if (!isValidWord(pp) || !isValidWord(prev) || !isValidWord(next) || prev == next) continue
                                trigrams.add(
                                    TrigramBackupItem(
                                        prevPrevWord = pp,
                                        prevWord = prev,
                                        nextWord = next,
                                        count = cursor.getInt(countIdx).coerceAtLeast(1),
                                        lastUsedMs = cursor.getLong(lastIdx).coerceAtLeast(0L)
                                    )
                                )
                            }
                        }
                    }

                    PredictionBackupArchive(bigrams = bigrams, trigrams = trigrams)
                }
            }.getOrElse { PredictionBackupArchive() }
        }

        /**
         * 将备份数据合并到候选学习文件库，失败时返回 (0, 0)。
         */
        fun importAndMergeArchive(context: Context, archive: PredictionBackupArchive): Pair<Int, Int> {
            // An empty archive returns at once without opening the database.
            if (archive.isEmpty) return 0 to 0
            return runCatching {
                // Uses its own backend instance, closed in finally even when the merge throws; an
                // exception from close is swallowed so it cannot replace the merge result, and any
                // other failure gives (0, 0).
                val import = SqlitePredictionBackend(context)
                try {
                    import.mergeArchive(archive)
                } finally {
                    runCatching { import.close() }
                }
            }.getOrElse { 0 to 0 }
        }
    }
}
