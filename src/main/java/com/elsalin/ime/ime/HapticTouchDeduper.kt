/*
 * Pairs feedback given on touch down with a later touch up, so the up can be acknowledged instead
 * of pulsing again. Each recorded down appends a timestamp, and each up consumes the oldest one
 * still within the TTL. Both run under one lock.
 */
package com.elsalin.ime.ime

import android.os.SystemClock
import kotlin.collections.ArrayDeque

/**
 * 记录按下时已给出的触觉反馈，抬起时可消费一条未过期的记录，以避免重复反馈。
 */
class HapticTouchDeduper(
    private val clockMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val ackTtlMs: Long = DEFAULT_ACK_TTL_MS,
) {
    private val lock = Any()
    private val pendingDownTimestamps = ArrayDeque<Long>()

    fun recordTouchDownFeedback() {
        synchronized(lock) {
            val now = clockMs()
            pruneExpiredLocked(now)
            pendingDownTimestamps.addLast(now)
            // At most 8 entries are kept, and the oldest is dropped first.
            while (pendingDownTimestamps.size > MAX_PENDING_ACKS) {
                pendingDownTimestamps.removeFirst()
            }
        }
    }

    fun consumeMatchingUpAck(): Boolean {
        return synchronized(lock) {
            val now = clockMs()
            pruneExpiredLocked(now)
            if (pendingDownTimestamps.isEmpty()) {
                false
            } else {
                pendingDownTimestamps.removeFirst()
                true
            }
        }
    }

    fun clear() {
        synchronized(lock) {
            pendingDownTimestamps.clear()
        }
    }

    // 需在持有 lock 时调用
    private fun pruneExpiredLocked(now: Long) {
        // Timestamps are appended in clock order, so pruning stops at the first fresh one; an
        // entry exactly 450 ms old still counts.
        while (pendingDownTimestamps.isNotEmpty() && now - pendingDownTimestamps.first() > ackTtlMs) {
            pendingDownTimestamps.removeFirst()
        }
    }

    companion object {
        const val DEFAULT_ACK_TTL_MS = 450L
        private const val MAX_PENDING_ACKS = 8
    }
}
