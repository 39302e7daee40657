/*
 * Keeps one row of input statistics per date key in a local SQLite table, behind the
 * DailyStatsBackend interface. loadAll reads every row in date order into DailyStatsRecord
 * objects. While reading, it clamps negative counters to zero and parses the JSON text columns
 * with Gson. upsertBatch writes records back in one transaction, replacing any row with the same
 * date key; it applies the same clamps and serializes lists and maps to JSON. Database work runs
 * through safeDbOp, which returns a fallback value on failure and deletes the database file on a
 * corruption error, while onUpgrade and loadAll cope with tables lacking the nine columns listed
 * in ensureV2Columns.
 */
package com.elsalin.ime.data.stats

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * Both the helper base and appContext receive the application context when one exists, falling
 * back to the passed Context otherwise.
 */
class SqliteDailyStatsBackend(
    context: Context,
) : SQLiteOpenHelper(
    context.applicationContext ?: context,
    DB_NAME,
    null,
    DB_VERSION
), DailyStatsBackend {

    /**
     * Used only for file-level work: locating the database in getDbSizeBytes and deleting it in
     * safeDbOp.
     */
    private val appContext = context.applicationContext ?: context
    private val gson: Gson = GsonBuilder().create()
    /**
     * Gson loses generic element types at runtime, so these TypeTokens tell fromJson to build a
     * List<Int> or a Map instead of a raw list or map.
     */
    private val intListType = object : TypeToken<List<Int>>() {}.type
    private val stringIntMapType = object : TypeToken<Map<String, Int>>() {}.type
    /**
     * Values are read as Number here so parseLongCountMap can turn each one into a Long.
     */
    private val stringNumberMapType = object : TypeToken<Map<String, Number>>() {}.type

    /**
     * Every column is NOT NULL with a default, so a row written with only date_key still reads
     * back as zeros, an empty list '[]' or an empty map '{}'.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_DAILY_STATS (
                date_key INTEGER PRIMARY KEY NOT NULL,
                voice_chars INTEGER NOT NULL DEFAULT 0,
                voice_count INTEGER NOT NULL DEFAULT 0,
                voice_duration_ms INTEGER NOT NULL DEFAULT 0,
                voice_latency_sum_ms INTEGER NOT NULL DEFAULT 0,
                voice_latency_count INTEGER NOT NULL DEFAULT 0,
                help_write_raw_chars INTEGER NOT NULL DEFAULT 0,
                help_write_polished_chars INTEGER NOT NULL DEFAULT 0,
                help_write_count INTEGER NOT NULL DEFAULT 0,
                key_chars INTEGER NOT NULL DEFAULT 0,
                key_commits INTEGER NOT NULL DEFAULT 0,
                offline_count INTEGER NOT NULL DEFAULT 0,
                cloud_count INTEGER NOT NULL DEFAULT 0,
                snippet_hits INTEGER NOT NULL DEFAULT 0,
                snippet_saved_chars INTEGER NOT NULL DEFAULT 0,
                prediction_hits INTEGER NOT NULL DEFAULT 0,
                prediction_saved_keys INTEGER NOT NULL DEFAULT 0,
                jev_adopts INTEGER NOT NULL DEFAULT 0,
                hourly_voice_json TEXT NOT NULL DEFAULT '[]',
                hourly_key_json TEXT NOT NULL DEFAULT '[]',
                scheme_chars_json TEXT NOT NULL DEFAULT '{}',
                intent_counts_json TEXT NOT NULL DEFAULT '{}',
                app_counts_json TEXT NOT NULL DEFAULT '{}',
                style_counts_json TEXT NOT NULL DEFAULT '{}',
                cloud_prompt_tokens INTEGER NOT NULL DEFAULT 0,
                cloud_cached_tokens INTEGER NOT NULL DEFAULT 0,
                cloud_completion_tokens INTEGER NOT NULL DEFAULT 0,
                cloud_reasoning_tokens INTEGER NOT NULL DEFAULT 0,
                cloud_estimated_token_calls INTEGER NOT NULL DEFAULT 0,
                cloud_voice_duration_ms INTEGER NOT NULL DEFAULT 0,
                offline_voice_duration_ms INTEGER NOT NULL DEFAULT 0,
                token_by_model_json TEXT NOT NULL DEFAULT '{}',
                token_by_feature_json TEXT NOT NULL DEFAULT '{}'
            )
            """.trimIndent()
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // IF NOT EXISTS makes this call create the table only when it is missing and leave an
        // existing table and its rows untouched; it does not add columns to an existing table,
        // which is why ensureV2Columns follows.
        onCreate(db)
        if (oldVersion < 2) {
            // 升级旧库：仅补新增列，避免破坏既有历史数据
            ensureV2Columns(db)
        }
    }

    private fun ensureV2Columns(db: SQLiteDatabase) {
        val existing = HashSet<String>()
        db.rawQuery("PRAGMA table_info($TABLE_DAILY_STATS)", null).use { c ->
            val idx = c.getColumnIndex("name")
            // If the name column cannot be found, existing stays empty and every listed column is
            // attempted.
            if (idx >= 0) {
                while (c.moveToNext()) {
                    c.getString(idx)?.let { existing += it }
                }
            }
        }
        val columns = listOf(
            "cloud_prompt_tokens" to "INTEGER NOT NULL DEFAULT 0",
            "cloud_cached_tokens" to "INTEGER NOT NULL DEFAULT 0",
            "cloud_completion_tokens" to "INTEGER NOT NULL DEFAULT 0",
            "cloud_reasoning_tokens" to "INTEGER NOT NULL DEFAULT 0",
            "cloud_estimated_token_calls" to "INTEGER NOT NULL DEFAULT 0",
            "cloud_voice_duration_ms" to "INTEGER NOT NULL DEFAULT 0",
            "offline_voice_duration_ms" to "INTEGER NOT NULL DEFAULT 0",
            "token_by_model_json" to "TEXT NOT NULL DEFAULT '{}'",
            "token_by_feature_json" to "TEXT NOT NULL DEFAULT '{}'"
        )
        columns.forEach { (name, type) ->
            if (name !in existing) {
                db.execSQL("ALTER TABLE $TABLE_DAILY_STATS ADD COLUMN $name $type")
            }
        }
    }

    /**
     * Any exception, including a missing required column, makes safeDbOp return an empty list
     * rather than a partial one.
     */
    override fun loadAll(): List<DailyStatsRecord> = safeDbOp(emptyList()) {
        val out = ArrayList<DailyStatsRecord>()
        readableDatabase.query(
            TABLE_DAILY_STATS,
            null,
            null,
            null,
            null,
            null,
            "date_key ASC"
        ).use { c ->
            val idxDateKey = c.getColumnIndexOrThrow("date_key")
            val idxVoiceChars = c.getColumnIndexOrThrow("voice_chars")
            val idxVoiceCount = c.getColumnIndexOrThrow("voice_count")
            val idxVoiceDurationMs = c.getColumnIndexOrThrow("voice_duration_ms")
            val idxVoiceLatencySumMs = c.getColumnIndexOrThrow("voice_latency_sum_ms")
            val idxVoiceLatencyCount = c.getColumnIndexOrThrow("voice_latency_count")
            val idxHelpWriteRawChars = c.getColumnIndexOrThrow("help_write_raw_chars")
            val idxHelpWritePolishedChars = c.getColumnIndexOrThrow("help_write_polished_chars")
            val idxHelpWriteCount = c.getColumnIndexOrThrow("help_write_count")
            val idxKeyChars = c.getColumnIndexOrThrow("key_chars")
            val idxKeyCommits = c.getColumnIndexOrThrow("key_commits")
            val idxOfflineCount = c.getColumnIndexOrThrow("offline_count")
            val idxCloudCount = c.getColumnIndexOrThrow("cloud_count")
            val idxSnippetHits = c.getColumnIndexOrThrow("snippet_hits")
            val idxSnippetSavedChars = c.getColumnIndexOrThrow("snippet_saved_chars")
            val idxPredictionHits = c.getColumnIndexOrThrow("prediction_hits")
            val idxPredictionSavedKeys = c.getColumnIndexOrThrow("prediction_saved_keys")
            val idxJevAdopts = c.getColumnIndexOrThrow("jev_adopts")
            val idxHourlyVoiceJson = c.getColumnIndexOrThrow("hourly_voice_json")
            val idxHourlyKeyJson = c.getColumnIndexOrThrow("hourly_key_json")
            val idxSchemeCharsJson = c.getColumnIndexOrThrow("scheme_chars_json")
            val idxIntentCountsJson = c.getColumnIndexOrThrow("intent_counts_json")
            val idxAppCountsJson = c.getColumnIndexOrThrow("app_counts_json")
            val idxStyleCountsJson = c.getColumnIndexOrThrow("style_counts_json")
            // The nine columns from here on use getColumnIndex, which gives -1 when a column is
            // absent, instead of throwing; each read below checks for -1 and substitutes 0 or an
            // empty map.
            val idxCloudPromptTokens = c.getColumnIndex("cloud_prompt_tokens")
            val idxCloudCachedTokens = c.getColumnIndex("cloud_cached_tokens")
            val idxCloudCompletionTokens = c.getColumnIndex("cloud_completion_tokens")
            val idxCloudReasoningTokens = c.getColumnIndex("cloud_reasoning_tokens")
            val idxCloudEstimatedTokenCalls = c.getColumnIndex("cloud_estimated_token_calls")
            val idxCloudVoiceDurationMs = c.getColumnIndex("cloud_voice_duration_ms")
            val idxOfflineVoiceDurationMs = c.getColumnIndex("offline_voice_duration_ms")
            val idxTokenByModelJson = c.getColumnIndex("token_by_model_json")
            val idxTokenByFeatureJson = c.getColumnIndex("token_by_feature_json")
            while (c.moveToNext()) {
                val dateKey = c.getInt(idxDateKey)
                // Rows whose date key is zero or negative are skipped; upsertBatch does not clamp
                // date_key, so such rows can exist in the table.
                if (dateKey <= 0) continue
                val cloudPromptTokens = if (idxCloudPromptTokens >= 0) c.getLong(idxCloudPromptTokens).coerceAtLeast(0L) else 0L
                // Cached tokens are kept between 0 and the prompt count, e.g. prompt 100 and
                // cached 150 gives 100. A negative prompt count is first raised to 0, so cached
                // also becomes 0, and the range is never inverted.
                val cloudCachedTokens = if (idxCloudCachedTokens >= 0) c.getLong(idxCloudCachedTokens).coerceIn(0L, cloudPromptTokens) else 0L
                out += DailyStatsRecord(
                    dateKey = dateKey,
                    voiceChars = c.getInt(idxVoiceChars).coerceAtLeast(0),
                    voiceCount = c.getInt(idxVoiceCount).coerceAtLeast(0),
                    voiceDurationMs = c.getLong(idxVoiceDurationMs).coerceAtLeast(0L),
                    voiceLatencySumMs = c.getLong(idxVoiceLatencySumMs).coerceAtLeast(0L),
                    voiceLatencyCount = c.getInt(idxVoiceLatencyCount).coerceAtLeast(0),
                    helpWriteRawChars = c.getInt(idxHelpWriteRawChars).coerceAtLeast(0),
                    helpWritePolishedChars = c.getInt(idxHelpWritePolishedChars).coerceAtLeast(0),
                    helpWriteCount = c.getInt(idxHelpWriteCount).coerceAtLeast(0),
                    keyChars = c.getInt(idxKeyChars).coerceAtLeast(0),
                    keyCommits = c.getInt(idxKeyCommits).coerceAtLeast(0),
                    offlineCount = c.getInt(idxOfflineCount).coerceAtLeast(0),
                    cloudCount = c.getInt(idxCloudCount).coerceAtLeast(0),
                    snippetHits = c.getInt(idxSnippetHits).coerceAtLeast(0),
                    snippetSavedChars = c.getInt(idxSnippetSavedChars).coerceAtLeast(0),
                    predictionHits = c.getInt(idxPredictionHits).coerceAtLeast(0),
                    predictionSavedKeys = c.getInt(idxPredictionSavedKeys).coerceAtLeast(0),
                    jevAdopts = c.getInt(idxJevAdopts).coerceAtLeast(0),
                    hourlyVoiceChars = parseHourlyList(c.getString(idxHourlyVoiceJson)),
                    hourlyKeyChars = parseHourlyList(c.getString(idxHourlyKeyJson)),
                    schemeChars = parseCountMap(c.getString(idxSchemeCharsJson)),
                    intentCounts = parseCountMap(c.getString(idxIntentCountsJson)),
                    appCounts = parseCountMap(c.getString(idxAppCountsJson)),
                    styleCounts = parseCountMap(c.getString(idxStyleCountsJson)),
                    cloudPromptTokens = cloudPromptTokens,
                    cloudCachedTokens = cloudCachedTokens,
                    cloudCompletionTokens = if (idxCloudCompletionTokens >= 0) c.getLong(idxCloudCompletionTokens).coerceAtLeast(0L) else 0L,
                    cloudReasoningTokens = if (idxCloudReasoningTokens >= 0) c.getLong(idxCloudReasoningTokens).coerceAtLeast(0L) else 0L,
                    cloudEstimatedTokenCalls = if (idxCloudEstimatedTokenCalls >= 0) c.getInt(idxCloudEstimatedTokenCalls).coerceAtLeast(0) else 0,
                    cloudVoiceDurationMs = if (idxCloudVoiceDurationMs >= 0) c.getLong(idxCloudVoiceDurationMs).coerceAtLeast(0L) else 0L,
                    offlineVoiceDurationMs = if (idxOfflineVoiceDurationMs >= 0) c.getLong(idxOfflineVoiceDurationMs).coerceAtLeast(0L) else 0L,
                    tokenByModel = if (idxTokenByModelJson >= 0) parseLongCountMap(c.getString(idxTokenByModelJson)) else emptyMap(),
                    tokenByFeature = if (idxTokenByFeatureJson >= 0) parseLongCountMap(c.getString(idxTokenByFeatureJson)) else emptyMap(),
                )
            }
        }
        out
    }

    /**
     * An empty batch returns before writableDatabase is touched, so no database is opened or
     * created.
     */
    override fun upsertBatch(records: List<DailyStatsRecord>) {
        if (records.isEmpty()) return
        safeDbOp(Unit) {
            val db = writableDatabase
            // All rows in the batch commit together. If any put or insert throws,
            // setTransactionSuccessful is skipped, endTransaction in finally rolls the whole batch
            // back, and safeDbOp swallows the exception.
            db.beginTransaction()
            try {
                records.forEach { r ->
                    val cv = ContentValues().apply {
                        // The date key is the primary key and the conflict target for
                        // CONFLICT_REPLACE below.
                        put("date_key", r.dateKey)
                        put("voice_chars", r.voiceChars.coerceAtLeast(0))
                        put("voice_count", r.voiceCount.coerceAtLeast(0))
                        put("voice_duration_ms", r.voiceDurationMs.coerceAtLeast(0L))
                        put("voice_latency_sum_ms", r.voiceLatencySumMs.coerceAtLeast(0L))
                        put("voice_latency_count", r.voiceLatencyCount.coerceAtLeast(0))
                        put("help_write_raw_chars", r.helpWriteRawChars.coerceAtLeast(0))
                        put("help_write_polished_chars", r.helpWritePolishedChars.coerceAtLeast(0))
                        put("help_write_count", r.helpWriteCount.coerceAtLeast(0))
                        put("key_chars", r.keyChars.coerceAtLeast(0))
                        put("key_commits", r.keyCommits.coerceAtLeast(0))
                        put("offline_count", r.offlineCount.coerceAtLeast(0))
                        put("cloud_count", r.cloudCount.coerceAtLeast(0))
                        put("snippet_hits", r.snippetHits.coerceAtLeast(0))
                        put("snippet_saved_chars", r.snippetSavedChars.coerceAtLeast(0))
                        put("prediction_hits", r.predictionHits.coerceAtLeast(0))
                        put("prediction_saved_keys", r.predictionSavedKeys.coerceAtLeast(0))
                        put("jev_adopts", r.jevAdopts.coerceAtLeast(0))
                        // Hourly lists are padded or cut to exactly 24 entries before storing,
                        // matching what parseHourlyList returns on read.
                        put("hourly_voice_json", gson.toJson(normalizeHourlyList(r.hourlyVoiceChars)))
                        put("hourly_key_json", gson.toJson(normalizeHourlyList(r.hourlyKeyChars)))
                        put("scheme_chars_json", gson.toJson(r.schemeChars))
                        put("intent_counts_json", gson.toJson(r.intentCounts))
                        put("app_counts_json", gson.toJson(r.appCounts))
                        put("style_counts_json", gson.toJson(r.styleCounts))
                        val pt = r.cloudPromptTokens.coerceAtLeast(0L)
                        put("cloud_prompt_tokens", pt)
                        // The same clamp as in loadAll, computed against the already-clamped
                        // prompt count pt.
                        put("cloud_cached_tokens", r.cloudCachedTokens.coerceIn(0L, pt))
                        put("cloud_completion_tokens", r.cloudCompletionTokens.coerceAtLeast(0L))
                        put("cloud_reasoning_tokens", r.cloudReasoningTokens.coerceAtLeast(0L))
                        put("cloud_estimated_token_calls", r.cloudEstimatedTokenCalls.coerceAtLeast(0))
                        put("cloud_voice_duration_ms", r.cloudVoiceDurationMs.coerceAtLeast(0L))
                        put("offline_voice_duration_ms", r.offlineVoiceDurationMs.coerceAtLeast(0L))
                        put("token_by_model_json", gson.toJson(r.tokenByModel))
                        put("token_by_feature_json", gson.toJson(r.tokenByFeature))
                    }
                    // CONFLICT_REPLACE swaps the whole stored row for the new one; nothing is
                    // summed, so each record must hold the full totals for its day.
                    db.insertWithOnConflict(
                        TABLE_DAILY_STATS,
                        null,
                        cv,
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
                // Marks the transaction for commit only after every row has been inserted without
                // an exception.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Removes every row but keeps the table and the database file.
     */
    override fun deleteAll() {
        safeDbOp(Unit) {
            writableDatabase.delete(TABLE_DAILY_STATS, null, null)
        }
    }

    /**
     * Sums the main database file with any -wal or -journal side file that exists; any exception,
     * or a null path, yields 0.
     */
    override fun getDbSizeBytes(): Long {
        return runCatching {
            val dbFile = appContext.getDatabasePath(DB_NAME) ?: return@runCatching 0L
            var total = 0L
            if (dbFile.exists()) total += dbFile.length()
            val walFile = File(dbFile.path + "-wal")
            if (walFile.exists()) total += walFile.length()
            val journalFile = File(dbFile.path + "-journal")
            if (journalFile.exists()) total += journalFile.length()
            total.coerceAtLeast(0L)
        }.getOrDefault(0L)
    }

    private fun parseHourlyList(rawJson: String?): List<Int> {
        // A null or blank column value yields 24 zero buckets instead of an empty list.
        if (rawJson.isNullOrBlank()) return List(24) { 0 }
        // Malformed JSON is caught by runCatching and also yields 24 zeros.
        val raw = runCatching { gson.fromJson<List<Int>>(rawJson, intListType) }.getOrNull() ?: return List(24) { 0 }
        return normalizeHourlyList(raw)
    }

    /**
     * Produces exactly 24 non-negative values, e.g. [5, -2] becomes 5, 0 and then 22 more zeros,
     * and a 30-entry list keeps only its first 24.
     */
    private fun normalizeHourlyList(raw: List<Int>): List<Int> {
        val out = ArrayList<Int>(24)
        for (h in 0 until 24) {
            out += raw.getOrElse(h) { 0 }.coerceAtLeast(0)
        }
        return out
    }

    /**
     * Gson can put nulls into the map despite its declared types, so keys and values are
     * null-checked. Keys are trimmed, and entries with an empty key or a value of 0 or less are
     * dropped. For example, {" zh ": 3, "": 5, "en": 0} becomes {"zh": 3}. Keys that become equal
     * after trimming collapse to one entry, and the later one wins.
     */
    private fun parseCountMap(rawJson: String?): Map<String, Int> {
        if (rawJson.isNullOrBlank()) return emptyMap()
        val raw = runCatching { gson.fromJson<Map<String, Int>>(rawJson, stringIntMapType) }.getOrNull() ?: return emptyMap()
        if (raw.isEmpty()) return emptyMap()
        // LinkedHashMap keeps the JSON key order.
        val out = LinkedHashMap<String, Int>(raw.size)
        raw.forEach { (key, value) ->
            val normalizedKey = key?.trim().orEmpty()
            val normalizedValue = value ?: 0
            if (normalizedKey.isNotEmpty() && normalizedValue > 0) {
                out[normalizedKey] = normalizedValue
            }
        }
        return out
    }

    /**
     * Works like parseCountMap but builds Long values. toLong drops any fractional part, so 2.9
     * becomes 2 and 0.5 becomes 0, and is then removed by the check that keeps only values above
     * 0.
     */
    private fun parseLongCountMap(rawJson: String?): Map<String, Long> {
        if (rawJson.isNullOrBlank()) return emptyMap()
        val raw = runCatching { gson.fromJson<Map<String, Number>>(rawJson, stringNumberMapType) }.getOrNull() ?: return emptyMap()
        if (raw.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, Long>(raw.size)
        raw.forEach { (key, value) ->
            val normalizedKey = key?.trim().orEmpty()
            val normalizedValue = value?.toLong() ?: 0L
            if (normalizedKey.isNotEmpty() && normalizedValue > 0L) {
                out[normalizedKey] = normalizedValue
            }
        }
        return out
    }
    /**
     * On a corruption error, the helper is closed and the database file deleted, and the default
     * is returned. The next readableDatabase or writableDatabase call then opens a new empty file
     * through onCreate. Failures in close or deleteDatabase are themselves ignored. Any other
     * exception just returns the default and leaves the file in place.
     */
    private inline fun <T> safeDbOp(default: T, block: () -> T): T {
        return try {
            block()
        } catch (_: SQLiteDatabaseCorruptException) {
            runCatching { close(); appContext.deleteDatabase(DB_NAME) }
            default
        } catch (_: Exception) {
            default
        }
    }

    companion object {
        const val DB_NAME = "typefree_daily_stats.db"
        /**
         * Opening a database stored with a lower version number triggers onUpgrade, and
         * ensureV2Columns runs only when the old version is below 2.
         */
        const val DB_VERSION = 2
        const val TABLE_DAILY_STATS = "daily_input_stats"
    }
}
