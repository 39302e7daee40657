/*
 * Keeps the most recent MAX_EVENTS diagnostic events in a fixed-size ring buffer, plus a small
 * key/value runtime-state map, and scrubs each string before storing it. record and recordAt clean
 * the category, event and detail, then write the event into the slot at headIndex. snapshotEvents
 * reads the events back oldest first. exportSnapshot combines that copy with version, device and
 * extra state into a plain-text report. The buffer, headIndex, currentSize and runtimeState are
 * read and written only inside synchronized(lock), and clear resets all of them.
 */
package com.elsalin.ime.diagnostics

import java.time.Instant

object ImeDiagnosticLogger {
    /**
     * Once 120 events are held, each new record overwrites the oldest one.
     */
    const val MAX_EVENTS = 120

    private const val MAX_DETAIL_LEN = 180
    private const val MAX_CATEGORY_LEN = 28
    private const val MAX_EVENT_LEN = 48
    private val lock = Any()
    /**
     * Slots stay null until first written or after clear. headIndex is the next slot to write, and
     * currentSize is the number of filled slots (0..MAX_EVENTS).
     */
    private val buffer = arrayOfNulls<ImeDiagnosticEvent>(MAX_EVENTS)
    /**
     * LinkedHashMap keeps keys in first-insert order, so snapshots list state in that order.
     * Overwriting an existing key keeps its position.
     */
    private val runtimeState = LinkedHashMap<String, String>()
    private var headIndex = 0
    private var currentSize = 0

    private val whitespaceRegex = Regex("[\\r\\n\\t]+")
    private val multiSpaceRegex = Regex(" {2,}")
    /**
     * Matches bearer tokens, sk- and AIza prefixed keys, and api
     * key/token/secret/password/authorization assignments. In the assignment form, the value runs
     * up to whitespace, a comma or a semicolon.
     */
    private val secretTokenRegex = Regex(
        "(?i)(bearer\\s+[A-Za-z0-9._~+/=-]+|sk-[A-Za-z0-9_-]{6,}|AIza[A-Za-z0-9_-]{8,}|(?:api[_-]?key|token|secret|password|authorization)\\s*[:=]\\s*[^\\s,;]+)"
    )
    /**
     * Keeps the scheme, host and path (group 1) and drops everything from the '?' to the next
     * whitespace, including any fragment.
     */
    private val urlQueryRegex = Regex("(https?://[^\\s?#]+)\\?[^\\s]*")
    private val emailRegex = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val quotedLiteralRegex = Regex("(\"[^\"]*\"|'[^']*'|「[^」]*」|“[^”]*”)")
    /**
     * Only whole runs of six or more digits match, so "12345" survives and "123456" does not.
     */
    private val longDigitsRegex = Regex("\\b\\d{6,}\\b")
    private val cjkCharsRegex = Regex("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}\\p{IsHangul}]+")
    /**
     * Any character other than letters, digits and _ . : / - becomes an underscore, e.g. "ime
     * state" -> "ime_state".
     */
    private val unsafeKeyCharsRegex = Regex("[^A-Za-z0-9_.:/-]")

    fun record(category: String, event: String, detail: String = "") {
        recordAt(
            timestampMs = System.currentTimeMillis(),
            category = category,
            event = event,
            detail = detail
        )
    }

    internal fun recordAt(
        timestampMs: Long,
        category: String,
        event: String,
        detail: String = ""
    ) {
        // The fallback keeps the export line format fixed, so a blank category is stored as
        // "UNKNOWN".
        val safeCategory = sanitizeKeyToken(category, maxLen = MAX_CATEGORY_LEN).ifEmpty { "UNKNOWN" }
        val safeEvent = sanitizeKeyToken(event, maxLen = MAX_EVENT_LEN).ifEmpty { "unknown" }
        // Cleaning happens before the lock is taken, so the regex work never runs while other
        // threads wait on the lock.
        val safeDetail = sanitizeDetail(detail)
        val item = ImeDiagnosticEvent(
            timestampMs = timestampMs,
            category = safeCategory,
            event = safeEvent,
            detail = safeDetail
        )
        synchronized(lock) {
            buffer[headIndex] = item
            // Example: with headIndex 119, the write lands in slot 119 and headIndex wraps to 0.
            headIndex = (headIndex + 1) % MAX_EVENTS
            if (currentSize < MAX_EVENTS) {
                currentSize += 1
            }
        }
    }

    fun snapshotEvents(): List<ImeDiagnosticEvent> {
        synchronized(lock) {
            if (currentSize == 0) return emptyList()
            val result = ArrayList<ImeDiagnosticEvent>(currentSize)
            // Until the buffer wraps, the oldest event is in slot 0. After that, it is the slot
            // headIndex will overwrite next. For example, a full buffer with headIndex 5 reads
            // slots 5..119 and then 0..4.
            val start = if (currentSize < MAX_EVENTS) 0 else headIndex
            var i = 0
            while (i < currentSize) {
                val index = (start + i) % MAX_EVENTS
                buffer[index]?.let { result.add(it) }
                i++
            }
            return result
        }
    }

    fun size(): Int = synchronized(lock) { currentSize }

    fun updateRuntimeState(entries: Map<String, String>) {
        if (entries.isEmpty()) return
        synchronized(lock) {
            for ((key, value) in entries) {
                val safeKey = sanitizeKeyToken(key, maxLen = 40)
                // Keys that clean to empty are skipped. Keys that become equal after cleaning,
                // such as "a b" and "a_b", overwrite each other, and the later entry wins.
                if (safeKey.isEmpty()) continue
                runtimeState[safeKey] = sanitizeDetail(value, maxLen = 96)
            }
        }
    }

    /**
     * 单键更新：仅当清洗后的值与当前值不同时才写入 map。
     */
    fun updateRuntimeStateEntry(key: String, value: String) {
        val safeKey = sanitizeKeyToken(key, maxLen = 40)
        if (safeKey.isEmpty()) return
        val safeVal = sanitizeDetail(value, maxLen = 96)
        synchronized(lock) {
            // Returning from inside synchronized still releases the lock.
            if (runtimeState[safeKey] == safeVal) return
            runtimeState[safeKey] = safeVal
        }
    }

    fun snapshotRuntimeState(): Map<String, String> = synchronized(lock) {
        // The copy is taken under the lock, so callers can iterate it while updates continue.
        LinkedHashMap(runtimeState)
    }

    fun clear() {
        synchronized(lock) {
            for (i in buffer.indices) {
                buffer[i] = null
            }
            headIndex = 0
            currentSize = 0
            runtimeState.clear()
        }
    }

    fun exportSnapshot(
        appVersion: String,
        deviceSummary: String,
        extraState: Map<String, String> = emptyMap()
    ): String {
        val now = System.currentTimeMillis()
        // now is read before the events are copied, so events recorded in between can carry
        // timestamps later than generatedAt.
        val events = snapshotEvents()
        val safeVersion = sanitizeDetail(appVersion, maxLen = 64).ifEmpty { "unknown" }
        val safeDevice = sanitizeDetail(deviceSummary, maxLen = 96).ifEmpty { "unknown" }
        // This is only a sizing estimate: about 512 chars of header plus roughly 96 per event
        // line. The StringBuilder grows if it is exceeded.
        val initialCapacity = 512 + (events.size * 96)
        val sb = StringBuilder(initialCapacity)
        sb.append("=== TypeFree IME Diagnostic Snapshot (Zero-PII Memory Ring Buffer) ===\n")
        sb.append("generatedAt: ").append(formatIsoUtc(now)).append('\n')
        sb.append("appVersion: ").append(safeVersion).append('\n')
        sb.append("device: ").append(safeDevice).append('\n')
        sb.append("eventsCount: ").append(events.size).append('/').append(MAX_EVENTS).append('\n')
        // extraState is cleaned for output only and is never written into runtimeState. This
        // method does not print the stored runtimeState.
        if (extraState.isNotEmpty()) {
            sb.append("[state]\n")
            for ((key, value) in extraState) {
                val safeKey = sanitizeKeyToken(key, maxLen = 40)
                if (safeKey.isEmpty()) continue
                val safeValue = sanitizeDetail(value, maxLen = 96)
                sb.append(safeKey).append('=').append(safeValue).append('\n')
            }
        }
        sb.append("[events]\n")
        if (events.isEmpty()) {
            sb.append("(empty)\n")
        } else {
            for (entry in events) {
                sb.append(formatIsoUtc(entry.timestampMs))
                    .append(" | ")
                    .append(entry.category)
                    .append(" | ")
                    .append(entry.event)
                // The " | detail" column is omitted when the cleaned detail is empty.
                if (entry.detail.isNotEmpty()) {
                    sb.append(" | ").append(entry.detail)
                }
                sb.append('\n')
            }
        }
        return sb.toString()
    }

    fun sanitizeThrowable(throwable: Throwable): String {
        val simple = throwable.javaClass.simpleName
            .ifBlank { throwable.javaClass.name.substringAfterLast('.') }
            .ifBlank { "Throwable" }
        // A null or blank message returns just the class name.
        val rawMessage = throwable.message?.trim().orEmpty()
        if (rawMessage.isEmpty()) return simple
        // CJK runs become "[CJK]" here, before sanitizeDetail runs, so its own CJK pass finds
        // nothing in exception messages.
        val redactedCjkMessage = cjkCharsRegex.replace(rawMessage, "[CJK]")
        val safeMessage = sanitizeDetail(redactedCjkMessage, maxLen = 96)
        return if (safeMessage.isEmpty()) simple else "$simple($safeMessage)"
    }

    fun sanitizeDetail(raw: String, maxLen: Int = MAX_DETAIL_LEN): String {
        // Whitespace is folded first so the patterns see single-line text. Secrets are replaced
        // before the quote, digit and CJK passes, so a token is replaced whole rather than
        // piecewise.
        if (raw.isBlank()) return ""
        var out = raw
            .replace(whitespaceRegex, " ")
            .trim()
        out = secretTokenRegex.replace(out, "[REDACTED_SECRET]")
        out = urlQueryRegex.replace(out, "\$1?[REDACTED_QUERY]")
        out = emailRegex.replace(out, "[REDACTED_EMAIL]")
        out = quotedLiteralRegex.replace(out, "[REDACTED_TEXT]")
        out = longDigitsRegex.replace(out, "[REDACTED_NUM]")
        out = cjkCharsRegex.replace(out, "[REDACTED_CJK]")
        // Collapses the double spaces left by replacements and trims again.
        out = out.replace(multiSpaceRegex, " ").trim()
        // This is a hard cut at maxLen chars, so a placeholder such as "[REDACTED_TEXT]" can be
        // split.
        return if (out.length <= maxLen) out else out.substring(0, maxLen)
    }

    private fun sanitizeKeyToken(raw: String, maxLen: Int): String {
        if (raw.isBlank()) return ""
        val cleaned = unsafeKeyCharsRegex.replace(raw.trim(), "_")
        // There is no empty fallback here; each caller supplies its own or skips the entry.
        return if (cleaned.length <= maxLen) cleaned else cleaned.substring(0, maxLen)
    }

    private fun formatIsoUtc(epochMs: Long): String {
        // Instant.toString gives ISO-8601 in UTC with a trailing Z. If ofEpochMilli throws for an
        // out-of-range value, the raw millisecond number is printed instead.
        return runCatching {
            Instant.ofEpochMilli(epochMs).toString()
        }.getOrDefault(epochMs.toString())
    }
}
