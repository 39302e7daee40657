/*
 * Stores the input method's memory in a local SQLite file and implements JevMemoryBackend:
 * per-session records, anchor-hash aliases that point at sessions, and per-bucket style profiles.
 * loadAllSnapshot reads all three tables into one JevMemorySnapshot. The write methods upsert
 * single rows with replace-on-conflict, or delete rows inside a transaction. Nested stat maps are
 * kept as Gson JSON text and parsed back leniently. If any operation hits
 * SQLiteDatabaseCorruptException, it closes the helper and deletes the database file and its
 * -journal and -wal companions, so the next access rebuilds an empty schema through onCreate.
 * Other errors are swallowed, and reads then return an empty snapshot.
 */
package com.elsalin.ime.ime.jev.memory

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

// ─────────────────────────────────────────────
//  SQLite 持久化后端
//
//  设计原则：
//  1. 纯本地离线，零网络
//  2. 所有 CREATE/INSERT 用 IF NOT EXISTS / INSERT OR REPLACE
//  3. 读取失败返回空 Snapshot，写入失败静默跳过 —— 绝不能让 IME 崩溃
// ─────────────────────────────────────────────

class SqliteJevMemoryBackend(
    context: Context,
) : SQLiteOpenHelper(context.applicationContext ?: context, DB_NAME, null, DB_VERSION), JevMemoryBackend {
    companion object {
        /**
         * Used both to open the helper and to find the file to delete during corruption recovery,
         * so both always point at the same file.
         */
        const val DB_NAME = "jev_memory_v2.db"
        /**
         * Raising this only reruns onCreate through onUpgrade, which adds missing tables and
         * indexes but never changes columns of tables that already exist.
         */
        const val DB_VERSION = 1

        /**
         * Table names are spliced directly into the SQL strings below, so they must stay valid SQL
         * identifiers.
         */
        private const val TABLE_SESSIONS = "jev_session_memory"
        private const val TABLE_ALIASES  = "jev_anchor_alias"
        private const val TABLE_BUCKETS  = "jev_bucket_style_profile"
    }

    /**
     * Kept so getDatabasePath still works in the recovery blocks after close().
     */
    private val appContext = context.applicationContext ?: context

    /**
     * Default Gson settings: JSON written by toJson in the upserts must be readable by the parse
     * helpers with this same instance.
     */
    private val gson: Gson = GsonBuilder()
        .create()

    /**
     * The TypeToken captures the full generic type, so Gson builds keys and values of these
     * classes instead of generic maps of strings.
     */
    private val axisMapType = object : TypeToken<Map<JevAxisGroup, AxisPreferenceStats>>() {}.type
    private val featureMapType = object : TypeToken<Map<StyleFeatureKey, FeatureCounter>>() {}.type

    /**
     * SQLiteOpenHelper runs this when the file has no schema version yet; every statement uses IF
     * NOT EXISTS, so onUpgrade can call it again without errors.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Booleans are stored as 0/1 integers and the two stat maps as JSON text defaulting to
        // '{}', which the parse helpers treat as empty.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_SESSIONS (
                session_uid TEXT PRIMARY KEY NOT NULL,
                canonical_app TEXT NOT NULL,
                topology_kind TEXT NOT NULL,
                confirmed_is_group INTEGER NOT NULL DEFAULT 0,
                private_tag TEXT NOT NULL DEFAULT 'unset',
                group_tag TEXT NOT NULL DEFAULT 'unset',
                redacted_custom_note TEXT,
                masked_title_hint TEXT,
                axis_stats_json TEXT NOT NULL DEFAULT '{}',
                feature_counters_json TEXT NOT NULL DEFAULT '{}',
                interaction_count INTEGER NOT NULL DEFAULT 0,
                is_pinned INTEGER NOT NULL DEFAULT 0,
                created_at_ms INTEGER NOT NULL,
                last_active_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        
        // Composite index ordered by pinned flag first, then last activity, so unpinned and least
        // recently active rows come first in a scan.
        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS idx_jev_session_lru
            ON $TABLE_SESSIONS(is_pinned ASC, last_active_ms ASC)
            """.trimIndent()
        )

        // anchor_hash is the primary key, so one hash maps to at most one session, while one
        // session may own many hashes.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_ALIASES (
                anchor_hash TEXT PRIMARY KEY NOT NULL,
                session_uid TEXT NOT NULL,
                bound_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        
        // Serves the deletes by session_uid in deleteSessionCascade and pruneSessionsExcept.
        db.execSQL(
            """
            CREATE INDEX IF NOT EXISTS idx_jev_alias_uid
            ON $TABLE_ALIASES(session_uid)
            """.trimIndent()
        )

        // Bucket profiles hold no session_uid, so session deletes and pruning never touch them;
        // only wipeAll clears this table.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_BUCKETS (
                bucket_key TEXT PRIMARY KEY NOT NULL,
                axis_stats_json TEXT NOT NULL DEFAULT '{}',
                feature_counters_json TEXT NOT NULL DEFAULT '{}',
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /**
     * Reads the three tables in turn with one readable handle, and any failure discards all
     * partial results, so callers get either a full snapshot or an empty one.
     */
    override fun loadAllSnapshot(): JevMemorySnapshot {
        return try {
            val db = readableDatabase
            val sessions = mutableListOf<SessionMemoryRecord>()
            // No ORDER BY, so the order of rows in the snapshot is whatever SQLite returns.
            db.query(TABLE_SESSIONS, null, null, null, null, null, null).use { c ->
                val idxUid = c.getColumnIndexOrThrow("session_uid")
                val idxApp = c.getColumnIndexOrThrow("canonical_app")
                val idxTop = c.getColumnIndexOrThrow("topology_kind")
                val idxCgr = c.getColumnIndexOrThrow("confirmed_is_group")
                val idxPtg = c.getColumnIndexOrThrow("private_tag")
                val idxGtg = c.getColumnIndexOrThrow("group_tag")
                val idxNot = c.getColumnIndexOrThrow("redacted_custom_note")
                val idxTit = c.getColumnIndexOrThrow("masked_title_hint")
                val idxAxs = c.getColumnIndexOrThrow("axis_stats_json")
                val idxFcs = c.getColumnIndexOrThrow("feature_counters_json")
                val idxInt = c.getColumnIndexOrThrow("interaction_count")
                val idxPin = c.getColumnIndexOrThrow("is_pinned")
                val idxCre = c.getColumnIndexOrThrow("created_at_ms")
                val idxLas = c.getColumnIndexOrThrow("last_active_ms")
                while (c.moveToNext()) {
                    // A null uid becomes "" and that row is skipped, so each record in the result
                    // has a usable key.
                    val uid = c.getString(idxUid) ?: ""
                    if (uid.isEmpty()) continue
                    // An unknown or null stored name falls back to PRIV: for example, "FOO" makes
                    // valueOf throw IllegalArgumentException, which runCatching turns into the
                    // default.
                    val topologyKind = runCatching {
                        TopologyKind.valueOf(c.getString(idxTop) ?: "")
                    }.getOrDefault(TopologyKind.PRIV)
                    sessions += SessionMemoryRecord(
                        sessionUid = uid,
                        canonicalApp = c.getString(idxApp) ?: "",
                        topologyKind = topologyKind,
                        confirmedIsGroup = c.getInt(idxCgr) != 0,
                        privateTag = PrivateRelationTag.fromCode(c.getString(idxPtg)),
                        groupTag = GroupSceneTag.fromCode(c.getString(idxGtg)),
                        redactedCustomNote = c.getString(idxNot),
                        maskedTitleHint = c.getString(idxTit),
                        axisStats = parseAxisMap(c.getString(idxAxs)),
                        featureCounters = parseFeatureMap(c.getString(idxFcs)),
                        interactionCount = c.getInt(idxInt),
                        isPinned = c.getInt(idxPin) != 0,
                        createdAtMs = c.getLong(idxCre),
                        lastActiveAtMs = c.getLong(idxLas),
                    )
                }
            }

            val aliases = mutableListOf<AnchorAliasRecord>()
            db.query(TABLE_ALIASES, null, null, null, null, null, null).use { c ->
                val idxH = c.getColumnIndexOrThrow("anchor_hash")
                val idxU = c.getColumnIndexOrThrow("session_uid")
                val idxB = c.getColumnIndexOrThrow("bound_at_ms")
                while (c.moveToNext()) {
                    val h = c.getString(idxH) ?: ""
                    val u = c.getString(idxU) ?: ""
                    // An alias is dropped if either key is empty; aliases whose session_uid has no
                    // session row are still returned.
                    if (h.isEmpty() || u.isEmpty()) continue
                    aliases += AnchorAliasRecord(
                        anchorHash = h,
                        sessionUid = u,
                        boundAtMs = c.getLong(idxB),
                    )
                }
            }

            val buckets = mutableListOf<BucketStyleProfile>()
            db.query(TABLE_BUCKETS, null, null, null, null, null, null).use { c ->
                val idxK = c.getColumnIndexOrThrow("bucket_key")
                val idxA = c.getColumnIndexOrThrow("axis_stats_json")
                val idxF = c.getColumnIndexOrThrow("feature_counters_json")
                val idxU = c.getColumnIndexOrThrow("updated_at_ms")
                while (c.moveToNext()) {
                    val k = c.getString(idxK) ?: ""
                    if (k.isEmpty()) continue
                    buckets += BucketStyleProfile(
                        bucketKey = k,
                        axisStats = parseAxisMap(c.getString(idxA)),
                        featureCounters = parseFeatureMap(c.getString(idxF)),
                        updatedAtMs = c.getLong(idxU),
                    )
                }
            }

            JevMemorySnapshot(sessions = sessions, aliases = aliases, buckets = buckets)
        } catch (e: SQLiteDatabaseCorruptException) {
            // Closing first releases the helper's open handle before the files are deleted; the
            // next readableDatabase or writableDatabase call then creates a fresh file and runs
            // onCreate.
            runCatching {
                close()
                val dbFile = appContext.getDatabasePath(DB_NAME)
                if (dbFile.exists()) { dbFile.delete() }
                java.io.File(dbFile.path + "-journal").delete()
                java.io.File(dbFile.path + "-wal").delete()
            }
            // After recovery the caller sees no memory at all, the same as on first install.
            JevMemorySnapshot()
        } catch (e: Throwable) {
            // Non-corruption errors leave the file in place and return an empty snapshot for this
            // call only.
            JevMemorySnapshot()
        }
    }

    /**
     * CONFLICT_REPLACE removes the existing row with the same session_uid and inserts this one, so
     * every column is overwritten; the record must carry the original createdAtMs to keep it.
     */
    override fun upsertSession(record: SessionMemoryRecord) {
        try {
            val values = ContentValues().apply {
                put("session_uid", record.sessionUid)
                put("canonical_app", record.canonicalApp)
                put("topology_kind", record.topologyKind.name)
                put("confirmed_is_group", if (record.confirmedIsGroup) 1 else 0)
                put("private_tag", record.privateTag.code)
                put("group_tag", record.groupTag.code)
                // A null note or title is stored as SQL NULL, which loadAllSnapshot reads back as
                // null.
                put("redacted_custom_note", record.redactedCustomNote)
                put("masked_title_hint", record.maskedTitleHint)
                // Serialized here and read back through parseAxisMap and parseFeatureMap with the
                // same Gson instance.
                put("axis_stats_json", gson.toJson(record.axisStats))
                put("feature_counters_json", gson.toJson(record.featureCounters))
                put("interaction_count", record.interactionCount)
                put("is_pinned", if (record.isPinned) 1 else 0)
                put("created_at_ms", record.createdAtMs)
                put("last_active_ms", record.lastActiveAtMs)
            }
            writableDatabase.insertWithOnConflict(
                TABLE_SESSIONS,
                null,
                values,
                android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE,
            )
        } catch (e: SQLiteDatabaseCorruptException) {
            // On corruption the database is deleted and this write is lost; the caller is not
            // told.
            runCatching {
                close()
                val dbFile = appContext.getDatabasePath(DB_NAME)
                if (dbFile.exists()) { dbFile.delete() }
                java.io.File(dbFile.path + "-journal").delete()
                java.io.File(dbFile.path + "-wal").delete()
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    /**
     * Replacing on anchor_hash rebinds an existing hash to the new session and bound time instead
     * of adding a second row.
     */
    override fun upsertAlias(alias: AnchorAliasRecord) {
        try {
            val values = ContentValues().apply {
                put("anchor_hash", alias.anchorHash)
                put("session_uid", alias.sessionUid)
                put("bound_at_ms", alias.boundAtMs)
            }
            writableDatabase.insertWithOnConflict(
                TABLE_ALIASES,
                null,
                values,
                android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE,
            )
        } catch (e: SQLiteDatabaseCorruptException) {
            runCatching {
                close()
                val dbFile = appContext.getDatabasePath(DB_NAME)
                if (dbFile.exists()) { dbFile.delete() }
                java.io.File(dbFile.path + "-journal").delete()
                java.io.File(dbFile.path + "-wal").delete()
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    /**
     * Replaces the whole bucket row, so both maps and the timestamp come only from the profile
     * passed in.
     */
    override fun upsertBucket(profile: BucketStyleProfile) {
        try {
            val values = ContentValues().apply {
                put("bucket_key", profile.bucketKey)
                put("axis_stats_json", gson.toJson(profile.axisStats))
                put("feature_counters_json", gson.toJson(profile.featureCounters))
                put("updated_at_ms", profile.updatedAtMs)
            }
            writableDatabase.insertWithOnConflict(
                TABLE_BUCKETS,
                null,
                values,
                android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE,
            )
        } catch (e: SQLiteDatabaseCorruptException) {
            runCatching {
                close()
                val dbFile = appContext.getDatabasePath(DB_NAME)
                if (dbFile.exists()) { dbFile.delete() }
                java.io.File(dbFile.path + "-journal").delete()
                java.io.File(dbFile.path + "-wal").delete()
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    /**
     * Deletes the session's aliases and its row in one transaction, so both go or neither; an
     * unknown uid deletes nothing.
     */
    override fun deleteSessionCascade(sessionUid: String) {
        try {
            val db = writableDatabase
            db.beginTransaction()
            try {
                db.delete(TABLE_ALIASES, "session_uid = ?", arrayOf(sessionUid))
                db.delete(TABLE_SESSIONS, "session_uid = ?", arrayOf(sessionUid))
                // Marked successful only if both deletes returned without throwing; otherwise
                // endTransaction rolls them back.
                db.setTransactionSuccessful()
            } finally {
                // In finally, so the transaction is always closed, committing or rolling back,
                // before any exception reaches the outer catch.
                db.endTransaction()
            }
        } catch (e: SQLiteDatabaseCorruptException) {
            runCatching {
                close()
                val dbFile = appContext.getDatabasePath(DB_NAME)
                if (dbFile.exists()) { dbFile.delete() }
                java.io.File(dbFile.path + "-journal").delete()
                java.io.File(dbFile.path + "-wal").delete()
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    /**
     * Keeps only the listed sessions: with stored uids {a, b, c} and keep set {b}, sessions a and
     * c and their aliases are deleted; bucket profiles are untouched.
     */
    override fun pruneSessionsExcept(keepSessionUids: Set<String>) {
        try {
            val db = writableDatabase
            db.beginTransaction()
            try {
                // An empty keep set clears every session and every alias, including aliases whose
                // session row no longer exists.
                if (keepSessionUids.isEmpty()) {
                    db.delete(TABLE_ALIASES, null, null)
                    db.delete(TABLE_SESSIONS, null, null)
                } else {
                    // Uids are collected first and deleted after the cursor is closed, so the
                    // table is not changed while it is being read.
                    val toDelete = mutableListOf<String>()
                    db.query(
                        TABLE_SESSIONS,
                        arrayOf("session_uid"),
                        null,
                        null,
                        null,
                        null,
                        null,
                    ).use { c ->
                        while (c.moveToNext()) {
                            // Index 0 is safe because the query asks for the session_uid column
                            // only.
                            val uid = c.getString(0)
                            if (uid !in keepSessionUids) toDelete += uid
                        }
                    }
                    // The else branch only removes aliases of uids found in the session table, so
                    // aliases already pointing at missing sessions stay.
                    for (u in toDelete) {
                        db.delete(TABLE_ALIASES, "session_uid = ?", arrayOf(u))
                        db.delete(TABLE_SESSIONS, "session_uid = ?", arrayOf(u))
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: SQLiteDatabaseCorruptException) {
            runCatching {
                close()
                val dbFile = appContext.getDatabasePath(DB_NAME)
                if (dbFile.exists()) { dbFile.delete() }
                java.io.File(dbFile.path + "-journal").delete()
                java.io.File(dbFile.path + "-wal").delete()
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    /**
     * Clears all three tables in one transaction, then compacts the file.
     */
    override fun wipeAll() {
        try {
            val db = writableDatabase
            db.beginTransaction()
            try {
                db.delete(TABLE_ALIASES, null, null)
                db.delete(TABLE_SESSIONS, null, null)
                db.delete(TABLE_BUCKETS, null, null)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // VACUUM runs after endTransaction because SQLite refuses it inside a transaction; a
            // failed VACUUM is ignored since the rows are already gone.
            runCatching { db.execSQL("VACUUM") }
        } catch (e: SQLiteDatabaseCorruptException) {
            runCatching {
                close()
                val dbFile = appContext.getDatabasePath(DB_NAME)
                if (dbFile.exists()) { dbFile.delete() }
                java.io.File(dbFile.path + "-journal").delete()
                java.io.File(dbFile.path + "-wal").delete()
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    /**
     * Blank, null and "{}" input skip Gson entirely and give an empty map.
     */
    private fun parseAxisMap(json: String?): Map<JevAxisGroup, AxisPreferenceStats> {
        if (json.isNullOrBlank() || json == "{}") return emptyMap()
        return try {
            // Declared with nullable keys and values because Gson does not enforce Kotlin non-null
            // types; null entries are then filtered out and each value goes through sanitized().
            val raw: Map<JevAxisGroup?, AxisPreferenceStats?>? = gson.fromJson(json, axisMapType)
            raw.orEmpty()
                .mapNotNull { (k, v) -> if (k == null || v == null) null else k to v.sanitized() }
                .toMap()
        } catch (e: Throwable) {
            // Any parse error yields an empty map rather than failing the whole snapshot load.
            emptyMap()
        }
    }

    /**
     * Same steps as parseAxisMap, but values are kept as parsed with no sanitized() pass.
     */
    private fun parseFeatureMap(json: String?): Map<StyleFeatureKey, FeatureCounter> {
        if (json.isNullOrBlank() || json == "{}") return emptyMap()
        return try {
            val raw: Map<StyleFeatureKey?, FeatureCounter?>? = gson.fromJson(json, featureMapType)
            raw.orEmpty()
                .mapNotNull { (k, v) -> if (k == null || v == null) null else k to v }
                .toMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    /**
     * Runs block with the same corruption recovery as the public methods and returns defaultValue
     * on any failure, so the caller always receives a value of type T.
     */
    private fun <T> safeDbOp(defaultValue: T, block: () -> T): T {
        return try {
            block()
        } catch (e: SQLiteDatabaseCorruptException) {
            runCatching {
                close()
                val dbFile = appContext.getDatabasePath(DB_NAME)
                if (dbFile.exists()) { dbFile.delete() }
                java.io.File(dbFile.path + "-journal").delete()
                java.io.File(dbFile.path + "-wal").delete()
            }
            defaultValue
        } catch (e: Throwable) {
            defaultValue
        }
    }
}
