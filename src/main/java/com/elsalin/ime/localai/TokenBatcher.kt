package com.elsalin.ime.localai

/**
 * Batches streamed tokens. Flush when either the accumulated token count
 * reaches [minTokenCount] or [minIntervalMs] has elapsed since the last
 * flush. Batched text is surfaced through [onFlush].
 */
internal class TokenBatcher(
    private val minIntervalMs: Long = 30L,
    private val minTokenCount: Int = 4,
    private val clockMs: () -> Long = System::currentTimeMillis,
    private val onFlush: (text: String, tokensInBatch: Int) -> Unit,
) {
    private val buffer = StringBuilder()
    private var bufferedTokens = 0
    /**
     * The first interval is measured from construction.
     */
    private var lastFlushMs = clockMs()

    fun append(chunk: String, tokenCount: Int) {
        if (chunk.isEmpty() && tokenCount <= 0) return
        buffer.append(chunk)
        // A chunk reporting zero or negative tokens still counts as one toward minTokenCount.
        bufferedTokens += tokenCount.coerceAtLeast(1)
        val now = clockMs()
        val shouldFlush = bufferedTokens >= minTokenCount ||
            now - lastFlushMs >= minIntervalMs
        if (shouldFlush) {
            flush(now)
        }
    }

    fun flush(nowMs: Long = clockMs()) {
        if (buffer.isEmpty() && bufferedTokens == 0) return
        val text = buffer.toString()
        val tokens = bufferedTokens
        buffer.clear()
        bufferedTokens = 0
        lastFlushMs = nowMs
        // State is reset before the callback, so an append or flush made from inside onFlush
        // starts a fresh batch.
        onFlush(text, tokens)
    }
}
