/*
 * Keeps per-day usage counters for voice input, keyboard commits, snippet and prediction hits,
 * adoptions and cloud token use, keyed by a yyyymmdd-style integer built from the configured time
 * zone. Every write path first makes sure the backend rows have been loaded once into memory. It
 * then rewrites that day's immutable record inside a map compute and records the day as dirty.
 * Writes are later persisted as a batch of changed days on the single write thread. A revision
 * counter rises with every visible change so observers can reload the snapshot. Imports and
 * history backfill take the same route but merge or rebuild whole days; reset clears memory first
 * and queues the backend delete behind any writes already queued.
 */
package com.elsalin.ime.data.stats

import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.VoiceIntentMode
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Date-sharded daily stats store.
 *
 * The record* entry points do ONLY an in-memory read-modify-write under
 * [ConcurrentHashMap.compute] plus a dirty-mark and a debounced flush submit.
 * They never block on the IO executor.
 *
 * All DB IO runs on a single write queue thread [writeExecutor], triggered by a
 * coalesced debounce scheduler:
 *   accumulate -> debounce [debounceMs] -> flushDirtyNow -> upsertBatch
 *
 * [flushBlocking] cancels the pending debounce and drains synchronously within a
 * bounded timeout; it returns false on timeout or failure.
 */
class DailyStatsStore(
    private val backend: DailyStatsBackend,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val debounceMs: Long = DEFAULT_DEBOUNCE_MS,
    private val timeZone: TimeZone = TimeZone.getDefault()
) {
    // In-memory copy of every known day, keyed by date key; each value is replaced whole, never
    // mutated, so readers always see a complete record.
    private val recordsMap = ConcurrentHashMap<Int, DailyStatsRecord>()
    // Set only after a successful load; writers check it so nothing is added to a map that the
    // load would later overwrite.
    @Volatile private var hydrated = false
    private val hydrateLock = Any()

    // Date keys changed since their last successful upsert; concurrent so record calls and the
    // write thread can add and remove without a lock.
    private val dirtyKeys = ConcurrentHashMap.newKeySet<Int>()

    // Outcome of the latest flush; written and read only on the write queue thread.
    private var lastFlushOk = true

    // One daemon worker, so it does not keep the process alive; because there is only one thread,
    // flushes, resets and scheduled debounces run strictly one after another.
    private val writeExecutor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "DailyStatsWriteQueue").apply { isDaemon = true }
    }
    // Holds the scheduled debounce flush, if any; it is cleared when that flush starts or when an
    // immediate flush or reset cancels it.
    private val pendingFlushTask = AtomicReference<ScheduledFuture<*>?>(null)

    // Counter bumped once per successful change; it carries no data, it only signals that
    // listAllRecords may now return something different.
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    // Read as the default argument of each record call, so a change applies to calls made after
    // it.
    @Volatile
    var isStatsEnabled: Boolean = true

    // Also read as a default argument; when true every record call returns before touching memory.
    @Volatile
    var isIncognitoMode: Boolean = false

    // ---------------------------- lifecycle ----------------------------

    fun ensureHydrated() {
        // Fast path without locking once the volatile flag is set.
        if (hydrated) return
        // Double-checked under hydrateLock with the volatile flag, so only one caller loads. A
        // failed load leaves hydrated unset, so a later call retries; writes are dropped until then.
        // Rows with dateKey <= 0 are dropped.
        synchronized(hydrateLock) {
            if (hydrated) return
            val records = try {
                backend.loadAll()
            } catch (_: Throwable) {
                return
            }
            // Clears whatever the map holds before filling it, so the loaded rows are the only
            // contents.
            recordsMap.clear()
            for (r in records) {
                if (r.dateKey > 0) recordsMap[r.dateKey] = r
            }
            hydrated = true
        }
    }

    // ---------------------------- write entry points ----------------------------

    /**
     * Voice pipeline write: compute everything inside a single compute lambda,
     * then mark dirty and submit a debounce task.
     * Never touches the IO executor synchronously.
     */
    fun recordVoiceAndAi(
        record: HistoryRecord,
        nowMs: Long = record.timestamp,
        enabled: Boolean = isStatsEnabled,
        incognito: Boolean = isIncognitoMode
    ) {
        // A disabled or incognito call leaves memory, the dirty set and the revision untouched.
        if (!enabled || incognito) return
        ensureHydrated()
        // A record whose timestamp is zero or negative is filed under the current clock time
        // instead.
        val now = if (nowMs > 0L) nowMs else clock()
        val (dateKey, hourOfDay) = dateKeyAndHour(now, timeZone)
        mutateDay(dateKey) { acc ->
            accumulateVoiceRecord(acc, record, hourOfDay)
        }
    }

    /** Keyboard commit write. Fast path: one compute + dirty mark + debounce. */
    fun recordKeyboardCommit(
        charCount: Int,
        schemeKey: String,
        appName: String = "",
        nowMs: Long = clock(),
        enabled: Boolean = isStatsEnabled,
        incognito: Boolean = isIncognitoMode
    ) {
        // Zero or negative character counts are ignored, so an empty commit adds no commit count
        // either.
        if (!enabled || incognito || charCount <= 0) return
        ensureHydrated()
        val (dateKey, hourOfDay) = dateKeyAndHour(nowMs, timeZone)
        // A blank scheme key is filed under the fixed scheme name shown here rather than dropped.
        val safeScheme = schemeKey.trim().ifEmpty { "ENGLISH" }
        // An empty result after normalising means the app map is left unchanged while the
        // character and commit totals still grow.
        val safeApp = normalizeCoarseAppName(appName)
        mutateDay(dateKey) { acc ->
            acc.copy(
                keyChars = acc.keyChars + charCount,
                keyCommits = acc.keyCommits + 1,
                hourlyKeyChars = incrementHourly(acc.hourlyKeyChars, hourOfDay, charCount),
                schemeChars = incrementMap(acc.schemeChars, safeScheme, charCount),
                appCounts = if (safeApp.isNotEmpty()) incrementMap(acc.appCounts, safeApp, 1) else acc.appCounts
            )
        }
    }

    // Counts one snippet hit and the characters it saved into the day of nowMs.
    fun recordSnippetHit(
        savedChars: Int,
        nowMs: Long = clock(),
        enabled: Boolean = isStatsEnabled,
        incognito: Boolean = isIncognitoMode
    ) {
        if (!enabled || incognito) return
        ensureHydrated()
        // Savings of zero or less still count as one character, for example -3 becomes 1.
        val chars = savedChars.coerceAtLeast(1)
        val dateKey = dateKeyAndHour(nowMs, timeZone).first
        mutateDay(dateKey) { acc ->
            acc.copy(
                snippetHits = acc.snippetHits + 1,
                snippetSavedChars = acc.snippetSavedChars + chars
            )
        }
    }

    // Counts one prediction hit and its saved keystrokes; like snippets, savedKeys below 1 is
    // raised to 1.
    fun recordPredictionHit(
        savedKeys: Int,
        nowMs: Long = clock(),
        enabled: Boolean = isStatsEnabled,
        incognito: Boolean = isIncognitoMode
    ) {
        if (!enabled || incognito) return
        ensureHydrated()
        val keys = savedKeys.coerceAtLeast(1)
        val dateKey = dateKeyAndHour(nowMs, timeZone).first
        mutateDay(dateKey) { acc ->
            acc.copy(
                predictionHits = acc.predictionHits + 1,
                predictionSavedKeys = acc.predictionSavedKeys + keys
            )
        }
    }

    // Counts one adoption for the day and, when the app name survives normalising, one entry for
    // that app.
    fun recordJevAdopt(
        appName: String = "",
        nowMs: Long = clock(),
        enabled: Boolean = isStatsEnabled,
        incognito: Boolean = isIncognitoMode
    ) {
        if (!enabled || incognito) return
        ensureHydrated()
        val dateKey = dateKeyAndHour(nowMs, timeZone).first
        val safeApp = normalizeCoarseAppName(appName)
        mutateDay(dateKey) { acc ->
            acc.copy(
                jevAdopts = acc.jevAdopts + 1,
                appCounts = if (safeApp.isNotEmpty()) incrementMap(acc.appCounts, safeApp, 1) else acc.appCounts
            )
        }
    }

    /**
     * Record real cloud AI token usage per request.
     * Accumulates into the day's shard and its per-model/per-feature maps in one compute.
     */
    fun recordTokenUsage(
        usage: TokenUsage?,
        modelName: String,
        featureKey: String,
        nowMs: Long = clock(),
        enabled: Boolean = isStatsEnabled,
        incognito: Boolean = isIncognitoMode
    ) {
        if (!enabled || incognito) return
        // Missing usage or usage without figures returns before hydration is even attempted.
        if (usage == null || !usage.hasUsage) return
        ensureHydrated()
        val totalTokens = usage.totalTokens
        // A call whose total is zero or less adds nothing, not even estimated-call counts.
        if (totalTokens <= 0L) return
        val now = if (nowMs > 0L) nowMs else clock()
        val dateKey = dateKeyAndHour(now, timeZone).first
        val safeModel = normalizeModelTag(modelName)
        // Feature tags are cut to 32 characters, and a blank tag is counted under the fixed
        // default shown.
        val safeFeature = featureKey.trim().take(32).ifEmpty { "VOICE_POLISH" }
        mutateDay(dateKey) { acc ->
            val newPrompt = acc.cloudPromptTokens + usage.safePromptTokens
            // Cached tokens may never exceed prompt tokens: with a stored prompt of 100 and cached
            // 90, a call adding prompt 0 and cached 20 gives cached min(110, 100) = 100.
            val newCached = (acc.cloudCachedTokens + usage.safeCachedTokens).coerceAtMost(newPrompt)
            acc.copy(
                cloudPromptTokens = newPrompt,
                cloudCachedTokens = newCached,
                cloudCompletionTokens = acc.cloudCompletionTokens + usage.visibleOutputTokens,
                cloudReasoningTokens = acc.cloudReasoningTokens + usage.safeReasoningTokens,
                cloudEstimatedTokenCalls = acc.cloudEstimatedTokenCalls + if (usage.isEstimated) 1 else 0,
                tokenByModel = if (safeModel.isNotEmpty()) {
                    // The per-model and per-feature maps grow by the same total, so the feature
                    // map's sum matches all counted calls while the model map skips calls with no
                    // model tag.
                    incrementLongMap(acc.tokenByModel, safeModel, totalTokens)
                } else acc.tokenByModel,
                tokenByFeature = incrementLongMap(acc.tokenByFeature, safeFeature, totalTokens)
            )
        }
    }

    /** Import path: sanitizes each record and merges it into its day idempotently
     * (field-wise max), then flushes asynchronously. */
    fun mergeImportedRecords(imported: List<DailyStatsRecord>): Int {
        // Returns how many imported entries were applied; an empty list does nothing.
        if (imported.isEmpty()) return 0
        ensureHydrated()
        // ensureHydrated swallows load failures, so the flag is checked again and the import is
        // refused rather than merged into an unloaded map.
        if (!hydrated) return 0
        var touched = 0
        synchronized(hydrateLock) {
            for (rec in imported) {
                // Entries without a positive date key are skipped and not counted.
                if (rec.dateKey <= 0) continue
                val safe = sanitizeImportedRecord(rec)
                // Merging with field-wise maximums means importing the same file twice leaves the
                // stored days unchanged.
                recordsMap.compute(safe.dateKey) { _, existing ->
                    if (existing == null) safe else mergeIdempotentDay(existing, safe)
                }
                dirtyKeys.add(safe.dateKey)
                // Counts entries, not days, so two entries for one date add 2.
                touched++
            }
        }
        // A single revision bump and one immediate flush cover the whole batch instead of one per
        // entry.
        if (touched > 0) {
            _revision.update { it + 1 }
            flushAsync()
        }
        return touched
    }

    /** Recovery path: when store is empty and history exists, backfill voice daily shards. */
    fun backfillFromHistoryIfEmpty(history: List<HistoryRecord>): Boolean {
        // Rebuilds voice totals from history only when, after hydration, no day exists at all; it
        // ignores isStatsEnabled and isIncognitoMode.
        if (history.isEmpty()) return false
        ensureHydrated()
        var any = false
        synchronized(hydrateLock) {
            // Checked under the lock, so two concurrent backfills cannot both see an empty map and
            // count history twice.
            if (!hydrated || recordsMap.isNotEmpty()) return false
            for (record in history) {
                // History entries without a positive timestamp are filed under the current clock
                // time, as in recordVoiceAndAi.
                val now = if (record.timestamp > 0L) record.timestamp else clock()
                val (dateKey, hourOfDay) = dateKeyAndHour(now, timeZone)
                recordsMap.compute(dateKey) { _, acc ->
                    accumulateVoiceRecord(acc ?: DailyStatsRecord(dateKey), record, hourOfDay)
                }
                dirtyKeys.add(dateKey)
                any = true
            }
        }
        if (any) {
            _revision.update { it + 1 }
            flushAsync()
        }
        return any
    }

    // Sorting by date key is also chronological order, because year, month and day occupy
    // decreasing decimal places of the key.
    fun listAllRecords(): List<DailyStatsRecord> {
        ensureHydrated()
        return recordsMap.values.sortedBy { it.dateKey }
    }

    /** Reset: cancel the pending flush, clear in-memory map + dirty set, and submit a DELETE on the write queue. */
    fun resetAll() {
        // Hydrates first so a later lazy load cannot bring the deleted rows back into memory.
        ensureHydrated()
        // Cancelling without interrupt stops a debounce that has not started; it does not stop one
        // already running.
        pendingFlushTask.getAndSet(null)?.cancel(false)
        recordsMap.clear()
        dirtyKeys.clear()
        _revision.update { it + 1 }
        try {
            // The delete is queued on the write thread, so a later flushBlocking waits until it
            // has run.
            writeExecutor.execute {
                try {
                    backend.deleteAll()
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
    }

    // Reports the backend's size figure, or 0 when the query throws.
    fun dbSizeBytes(): Long = try {
        backend.getDbSizeBytes()
    } catch (_: Throwable) {
        0L
    }

    /**
     * Immediate flush trigger:
     * - Cancel the previously pending debounced flush task (if any).
     * - If there are dirty shards, submit a flushDirtyNow task on the write queue thread.
     * - Returns immediately; never blocks.
     */
    fun flushAsync() {
        // Any pending debounce is dropped first because the flush queued here writes the same
        // dirty keys.
        pendingFlushTask.getAndSet(null)?.cancel(false)
        // Nothing is queued when no day is dirty.
        if (dirtyKeys.isEmpty()) return
        try {
            // Submission errors are swallowed, so callers never see an exception from this method.
            writeExecutor.execute { flushDirtyNow() }
        } catch (_: Throwable) {
        }
    }

    /**
     * Synchronously drain the dirty set onto disk within [timeoutMs] (at least 50ms).
     * Returns false if the write queue does not finish in time or the task fails.
     */
    fun flushBlocking(timeoutMs: Long = 2_000L): Boolean {
        // Cancels the debounce so the same dirty keys are not written twice by two flushes.
        pendingFlushTask.getAndSet(null)?.cancel(false)
        return try {
            // The single-thread executor runs this after any tasks queued earlier, including a
            // pending deleteAll from resetAll. The wait is never shorter than 50 ms; for example,
            // 10 becomes 50. A failed upsert, a timeout, an interrupt or a rejected submit
            // yields false.
            writeExecutor.submit(Callable { flushDirtyNow(); lastFlushOk })
                .get(timeoutMs.coerceAtLeast(50L), TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
            // Timeout leaves the submitted flush queued or running; it may still finish
            // afterwards.
            false
        }
    }

    // ---------------------------- internals ----------------------------

    /**
     * Atomically transform one date shard under ConcurrentHashMap.compute,
     * then mark it dirty, bump the revision and schedule a debounced flush.
     */
    private inline fun mutateDay(
        dateKey: Int,
        crossinline transform: (DailyStatsRecord) -> DailyStatsRecord
    ) {
        // Writes made before a successful load are dropped here, because hydration clears the map
        // and would lose them anyway.
        if (!hydrated) return
        // compute runs the transform atomically for this key, so two concurrent writers to the
        // same day never lose each other's increments.
        recordsMap.compute(dateKey) { _, existing ->
            transform(existing ?: DailyStatsRecord(dateKey))
        }
        // The key is marked dirty after the compute, so a flush that snapshots keys always finds
        // the new value in the map.
        dirtyKeys.add(dateKey)
        _revision.update { it + 1 }
        // Every write asks for a debounce, but the scheduler collapses them into one pending
        // flush.
        scheduleDebouncedFlush()
    }

    /**
     * Coalesced debounce submit: if a flush is already pending, do nothing; otherwise
     * schedule one [debounceMs] into the future.
     */
    private fun scheduleDebouncedFlush() {
        // A task that exists and has not finished already covers this write, since it reads the
        // dirty set when it runs.
        val current = pendingFlushTask.get()
        if (current != null && !current.isDone) return
        // debounceMs <= 0 means flush as soon as possible.
        if (debounceMs <= 0L) {
            flushAsync()
            return
        }
        try {
            // The task clears the pending slot before flushing, so writes that arrive during the
            // upsert schedule a fresh debounce instead of being left to a flush that already took
            // its keys.
            val task = writeExecutor.schedule({
                pendingFlushTask.set(null)
                flushDirtyNow()
            }, debounceMs, TimeUnit.MILLISECONDS)
            // If another thread installed its own task between the get and here, the swap fails
            // and this duplicate is cancelled, keeping at most one debounce live.
            pendingFlushTask.compareAndSet(current, task)
                .also { ok -> if (!ok) task.cancel(false) }
        } catch (_: Throwable) {
        }
    }

    /**
     * Runs on the write queue thread. Snapshot the dirty key set and write rows.
     * Blocking DB IO only blocks this dedicated worker thread.
     */
    private fun flushDirtyNow() {
        // Reset at the start so a flush with nothing to write reports success to flushBlocking.
        lastFlushOk = true
        if (dirtyKeys.isEmpty()) return
        // Keys are taken one at a time, each by a successful remove, so a key re-marked during the
        // flush stays in the set for the next run.
        val keys = ArrayList<Int>(dirtyKeys.size)
        val it = dirtyKeys.iterator()
        while (it.hasNext()) {
            val k = it.next()
            // remove returns false only when the key vanished after iteration reached it, for
            // example after a concurrent resetAll, and then it is not written.
            if (dirtyKeys.remove(k)) {
                keys.add(k)
            }
        }
        if (keys.isEmpty()) return
        val batch = ArrayList<DailyStatsRecord>(keys.size)
        for (k in keys) {
            // A dirty key whose day is no longer in the map, as after a reset, is skipped rather
            // than written as an empty row.
            recordsMap[k]?.let(batch::add)
        }
        if (batch.isEmpty()) return
        try {
            backend.upsertBatch(batch)
        } catch (_: Throwable) {
            // Write failed: keys are marked dirty again so a later flush retries them.
            // In-memory data remains intact.
            dirtyKeys.addAll(keys)
            // The failure is remembered so a waiting flushBlocking returns false.
            lastFlushOk = false
        }
    }

    // ---------------------------- pure helpers ----------------------------

    private fun accumulateVoiceRecord(
        acc: DailyStatsRecord,
        record: HistoryRecord,
        hourOfDay: Int
    ): DailyStatsRecord {
        // Builds one day's new record from a single voice entry; callers supply the day's existing
        // record, or an empty one for a new day.
        val polishedChars = record.polishedText.length.coerceAtLeast(0)
        val durationMs = record.durationMs.coerceAtLeast(0L)
        val latencyMs = record.latencyMs.coerceAtLeast(0L)
        val mode = record.executionSource.trim().uppercase()
        // Counts and durations use different groupings: a hybrid entry counts as cloud in
        // cloudCount but its duration goes to offline time because recognition was local; any
        // unlisted mode counts in neither count yet its duration goes to cloud time.
        val isOffline = mode == "LOCAL" || mode == "LOCAL_RAW_PASSTHROUGH"
        val isCloud = mode == "CLOUD" || mode == "HYBRID_LOCAL_ASR_CLOUD_LLM"
        val isLocalAsr = mode == "LOCAL" || mode == "LOCAL_RAW_PASSTHROUGH" || mode == "HYBRID_LOCAL_ASR_CLOUD_LLM"
        val offlineDuration = if (isLocalAsr) durationMs else 0L
        val cloudDuration = if (isLocalAsr) 0L else durationMs

        val raw = record.rawTranscript.trim()
        // A help-write entry needs the help-write intent, a non-empty raw transcript not starting
        // with a bracket, and some polished text.
        val isHelpWrite = record.intentMode == VoiceIntentMode.HELP_ME_WRITE &&
            raw.isNotEmpty() && !raw.startsWith("[") && polishedChars > 0
        val isSnippetFromMode = record.modeLabel.contains("口令展开") && polishedChars > 0
        // Saved characters are polished length minus raw length, at least 1: polished 20 and raw 5
        // add 15; polished 3 and raw 10 add 1.
        val snippetDelta = if (isSnippetFromMode) (polishedChars - raw.length).coerceAtLeast(1) else 0

        val appKey = normalizeCoarseAppName(record.targetAppName)
        // Style names are cut to 32 characters; a blank style leaves the style map unchanged.
        val styleKey = record.styleName.trim().take(32)

        // Latency contributes to the count only when positive, so the average sum divided by count
        // ignores entries without a measured latency.
        return acc.copy(
            voiceChars = acc.voiceChars + polishedChars,
            voiceCount = acc.voiceCount + 1,
            voiceDurationMs = acc.voiceDurationMs + durationMs,
            voiceLatencySumMs = acc.voiceLatencySumMs + latencyMs,
            voiceLatencyCount = acc.voiceLatencyCount + if (latencyMs > 0L) 1 else 0,
            helpWriteRawChars = acc.helpWriteRawChars + if (isHelpWrite) raw.length else 0,
            helpWritePolishedChars = acc.helpWritePolishedChars + if (isHelpWrite) polishedChars else 0,
            helpWriteCount = acc.helpWriteCount + if (isHelpWrite) 1 else 0,
            offlineCount = acc.offlineCount + if (isOffline) 1 else 0,
            cloudCount = acc.cloudCount + if (isCloud) 1 else 0,
            snippetHits = acc.snippetHits + if (isSnippetFromMode) 1 else 0,
            snippetSavedChars = acc.snippetSavedChars + snippetDelta,
            hourlyVoiceChars = if (polishedChars > 0) incrementHourly(acc.hourlyVoiceChars, hourOfDay, polishedChars) else acc.hourlyVoiceChars,
            intentCounts = incrementMap(acc.intentCounts, record.intentMode.name, 1),
            appCounts = if (appKey.isNotEmpty()) incrementMap(acc.appCounts, appKey, 1) else acc.appCounts,
            styleCounts = if (styleKey.isNotEmpty()) incrementMap(acc.styleCounts, styleKey, 1) else acc.styleCounts,
            cloudVoiceDurationMs = acc.cloudVoiceDurationMs + cloudDuration,
            offlineVoiceDurationMs = acc.offlineVoiceDurationMs + offlineDuration
        )
    }

    companion object {
        /** Default 30s coalescing window. */
        const val DEFAULT_DEBOUNCE_MS: Long = 30_000L

        /**
         * Public form of the date key for callers that do not need the hour.
         */
        fun toDateKey(timestampMs: Long, timeZone: TimeZone = TimeZone.getDefault()): Int =
            dateKeyAndHour(timestampMs, timeZone).first

        /**
         * Key is year * 10000 + month * 100 + day, with Calendar's zero-based month raised by one;
         * for example month index 2 and day 7 contribute 300 + 7.
         */
        internal fun dateKeyAndHour(timestampMs: Long, timeZone: TimeZone = TimeZone.getDefault()): Pair<Int, Int> {
            val cal = Calendar.getInstance(timeZone)
            cal.timeInMillis = timestampMs
            return (cal.get(Calendar.YEAR) * 10_000 +
                ((cal.get(Calendar.MONTH) + 1) * 100) +
                cal.get(Calendar.DAY_OF_MONTH)) to cal.get(Calendar.HOUR_OF_DAY).coerceIn(0, 23)
        }

        /**
         * Trims, cuts to 32 characters, and maps empty text and the fixed placeholder name to
         * empty, which callers treat as no app.
         */
        private fun normalizeCoarseAppName(raw: String): String =
            raw.trim().take(32).let { if (it.isEmpty() || it == "未知应用") "" else it }

        /**
         * Always returns exactly 24 non-negative entries: a list [5, -1, 2] with hour 25 and delta
         * 4 becomes 5, 0, 2, then zeros, and hour 23 holds 4.
         */
        private fun incrementHourly(list: List<Int>, hour: Int, delta: Int): List<Int> {
            // Zero or negative deltas return the original list untouched, even if it is short or
            // has negatives.
            if (delta <= 0) return list
            val safeHour = hour.coerceIn(0, 23)
            val out = ArrayList<Int>(24)
            for (i in 0 until 24) {
                out.add((if (i < list.size) list[i] else 0).coerceAtLeast(0))
            }
            out[safeHour] = out[safeHour] + delta
            return out
        }

        /**
         * Returns a new map rather than editing the input, because the input belongs to the
         * previous immutable day record; {x=2} plus x by 3 gives {x=5}.
         */
        private fun incrementMap(map: Map<String, Int>, key: String, delta: Int): Map<String, Int> {
            if (key.isEmpty() || delta <= 0) return map
            val next = LinkedHashMap<String, Int>(map.size + 1)
            next.putAll(map)
            next[key] = (next[key] ?: 0) + delta
            return next
        }

        /**
         * Long-valued twin of incrementMap, used for token totals; empty keys and non-positive
         * deltas return the input unchanged.
         */
        private fun incrementLongMap(map: Map<String, Long>, key: String, delta: Long): Map<String, Long> {
            if (key.isEmpty() || delta <= 0L) return map
            val next = LinkedHashMap<String, Long>(map.size + 1)
            next.putAll(map)
            next[key] = (next[key] ?: 0L) + delta
            return next
        }

        /** Coarse grain: keep only last segment after '/'. */
        internal fun normalizeModelTag(rawModel: String): String {
            // Keeps the text after the last slash, falling back to the whole trimmed name when
            // that tail is blank, then cuts to 48: "org/m1" gives "m1", "abc/" stays "abc/".
            val trimmed = rawModel.trim()
            if (trimmed.isEmpty()) return ""
            val tail = trimmed.substringAfterLast('/').trim()
            return tail.ifEmpty { trimmed }.take(48)
        }

        private fun sanitizeImportedRecord(rec: DailyStatsRecord): DailyStatsRecord {
            // Clamps every counter to zero or more, pads or cuts hourly lists to 24, drops map
            // entries with blank keys or non-positive values, and holds cached tokens within
            // prompt tokens.
            val promptTokens = rec.cloudPromptTokens.coerceAtLeast(0L)
            return rec.copy(
                voiceChars = rec.voiceChars.coerceAtLeast(0),
                voiceCount = rec.voiceCount.coerceAtLeast(0),
                voiceDurationMs = rec.voiceDurationMs.coerceAtLeast(0L),
                voiceLatencySumMs = rec.voiceLatencySumMs.coerceAtLeast(0L),
                voiceLatencyCount = rec.voiceLatencyCount.coerceAtLeast(0),
                helpWriteRawChars = rec.helpWriteRawChars.coerceAtLeast(0),
                helpWritePolishedChars = rec.helpWritePolishedChars.coerceAtLeast(0),
                helpWriteCount = rec.helpWriteCount.coerceAtLeast(0),
                keyChars = rec.keyChars.coerceAtLeast(0),
                keyCommits = rec.keyCommits.coerceAtLeast(0),
                offlineCount = rec.offlineCount.coerceAtLeast(0),
                cloudCount = rec.cloudCount.coerceAtLeast(0),
                snippetHits = rec.snippetHits.coerceAtLeast(0),
                snippetSavedChars = rec.snippetSavedChars.coerceAtLeast(0),
                predictionHits = rec.predictionHits.coerceAtLeast(0),
                predictionSavedKeys = rec.predictionSavedKeys.coerceAtLeast(0),
                jevAdopts = rec.jevAdopts.coerceAtLeast(0),
                hourlyVoiceChars = List(24) { i -> rec.hourlyVoiceChars.getOrElse(i) { 0 }.coerceAtLeast(0) },
                hourlyKeyChars = List(24) { i -> rec.hourlyKeyChars.getOrElse(i) { 0 }.coerceAtLeast(0) },
                schemeChars = rec.schemeChars.filter { it.key.isNotBlank() && it.value > 0 },
                intentCounts = rec.intentCounts.filter { it.key.isNotBlank() && it.value > 0 },
                appCounts = rec.appCounts.filter { it.key.isNotBlank() && it.value > 0 },
                styleCounts = rec.styleCounts.filter { it.key.isNotBlank() && it.value > 0 },
                cloudPromptTokens = promptTokens,
                cloudCachedTokens = rec.cloudCachedTokens.coerceIn(0L, promptTokens),
                cloudCompletionTokens = rec.cloudCompletionTokens.coerceAtLeast(0L),
                cloudReasoningTokens = rec.cloudReasoningTokens.coerceAtLeast(0L),
                cloudEstimatedTokenCalls = rec.cloudEstimatedTokenCalls.coerceAtLeast(0),
                cloudVoiceDurationMs = rec.cloudVoiceDurationMs.coerceAtLeast(0L),
                offlineVoiceDurationMs = rec.offlineVoiceDurationMs.coerceAtLeast(0L),
                tokenByModel = rec.tokenByModel.filter { it.key.isNotBlank() && it.value > 0L },
                tokenByFeature = rec.tokenByFeature.filter { it.key.isNotBlank() && it.value > 0L }
            )
        }

        /**
         * Merge is idempotent and order-insensitive for most fields: each counter takes the larger
         * side, so merging a day with itself or re-importing it changes nothing.
         */
        internal fun mergeIdempotentDay(
            a: DailyStatsRecord,
            b: DailyStatsRecord
        ): DailyStatsRecord {
            // Sum and count are taken from the same side so the average stays consistent: count 3
            // with sum 900 against count 5 with sum 1200 keeps 1200 over 5; equal counts keep the
            // larger sum.
            val (latencySum, latencyCount) = when {
                b.voiceLatencyCount > a.voiceLatencyCount -> b.voiceLatencySumMs to b.voiceLatencyCount
                a.voiceLatencyCount > b.voiceLatencyCount -> a.voiceLatencySumMs to a.voiceLatencyCount
                else -> maxOf(a.voiceLatencySumMs, b.voiceLatencySumMs) to a.voiceLatencyCount
            }
            // Help-write raw chars, polished chars and count move together from the side with more
            // entries, as with latency.
            val (rawChars, polishedChars, helpWriteCount) = when {
                b.helpWriteCount > a.helpWriteCount ->
                    Triple(b.helpWriteRawChars, b.helpWritePolishedChars, b.helpWriteCount)
                a.helpWriteCount > b.helpWriteCount ->
                    Triple(a.helpWriteRawChars, a.helpWritePolishedChars, a.helpWriteCount)
                else -> Triple(
                    maxOf(a.helpWriteRawChars, b.helpWriteRawChars),
                    maxOf(a.helpWritePolishedChars, b.helpWritePolishedChars),
                    a.helpWriteCount
                )
            }
            // Cached tokens are clamped to the merged prompt total so the cached figure never
            // exceeds prompt tokens.
            val mergedPromptTokens = maxOf(a.cloudPromptTokens, b.cloudPromptTokens)
            val mergedCachedTokens = maxOf(a.cloudCachedTokens, b.cloudCachedTokens)
                .coerceAtMost(mergedPromptTokens)
            return DailyStatsRecord(
                dateKey = a.dateKey,
                voiceChars = maxOf(a.voiceChars, b.voiceChars),
                voiceCount = maxOf(a.voiceCount, b.voiceCount),
                voiceDurationMs = maxOf(a.voiceDurationMs, b.voiceDurationMs),
                voiceLatencySumMs = latencySum,
                voiceLatencyCount = latencyCount,
                helpWriteRawChars = rawChars,
                helpWritePolishedChars = polishedChars,
                helpWriteCount = helpWriteCount,
                keyChars = maxOf(a.keyChars, b.keyChars),
                keyCommits = maxOf(a.keyCommits, b.keyCommits),
                offlineCount = maxOf(a.offlineCount, b.offlineCount),
                cloudCount = maxOf(a.cloudCount, b.cloudCount),
                snippetHits = maxOf(a.snippetHits, b.snippetHits),
                snippetSavedChars = maxOf(a.snippetSavedChars, b.snippetSavedChars),
                predictionHits = maxOf(a.predictionHits, b.predictionHits),
                predictionSavedKeys = maxOf(a.predictionSavedKeys, b.predictionSavedKeys),
                jevAdopts = maxOf(a.jevAdopts, b.jevAdopts),
                hourlyVoiceChars = List(24) { h -> maxOf(a.hourlyVoiceChars.getOrElse(h) { 0 }, b.hourlyVoiceChars.getOrElse(h) { 0 }) },
                hourlyKeyChars = List(24) { h -> maxOf(a.hourlyKeyChars.getOrElse(h) { 0 }, b.hourlyKeyChars.getOrElse(h) { 0 }) },
                schemeChars = mergeMaxIntMap(a.schemeChars, b.schemeChars),
                intentCounts = mergeMaxIntMap(a.intentCounts, b.intentCounts),
                appCounts = mergeMaxIntMap(a.appCounts, b.appCounts),
                styleCounts = mergeMaxIntMap(a.styleCounts, b.styleCounts),
                cloudPromptTokens = mergedPromptTokens,
                cloudCachedTokens = mergedCachedTokens,
                cloudCompletionTokens = maxOf(a.cloudCompletionTokens, b.cloudCompletionTokens),
                cloudReasoningTokens = maxOf(a.cloudReasoningTokens, b.cloudReasoningTokens),
                cloudEstimatedTokenCalls = maxOf(a.cloudEstimatedTokenCalls, b.cloudEstimatedTokenCalls),
                cloudVoiceDurationMs = maxOf(a.cloudVoiceDurationMs, b.cloudVoiceDurationMs),
                offlineVoiceDurationMs = maxOf(a.offlineVoiceDurationMs, b.offlineVoiceDurationMs),
                tokenByModel = mergeMaxLongMap(a.tokenByModel, b.tokenByModel),
                tokenByFeature = mergeMaxLongMap(a.tokenByFeature, b.tokenByFeature)
            )
        }

        /**
         * Per key, the larger value wins: {x=2} and {x=5, y=1} give {x=5, y=1}. A key only in b
         * with a value of 0 or less is not added, because it must beat the default 0.
         */
        private fun mergeMaxIntMap(a: Map<String, Int>, b: Map<String, Int>): Map<String, Int> {
            // An empty side returns the other map instance itself rather than a copy.
            if (a.isEmpty()) return b
            if (b.isEmpty()) return a
            val out = LinkedHashMap<String, Int>(a.size + b.size)
            out.putAll(a)
            for ((k, v) in b) {
                val prev = out[k] ?: 0
                if (v > prev) out[k] = v
            }
            return out
        }

        /**
         * Same per-key maximum rule for the long-valued token maps.
         */
        private fun mergeMaxLongMap(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> {
            if (a.isEmpty()) return b
            if (b.isEmpty()) return a
            val out = LinkedHashMap<String, Long>(a.size + b.size)
            out.putAll(a)
            for ((k, v) in b) {
                val prev = out[k] ?: 0L
                if (v > prev) out[k] = v
            }
            return out
        }
    }
}
