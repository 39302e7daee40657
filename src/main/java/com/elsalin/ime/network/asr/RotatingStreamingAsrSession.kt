/*
 * Presents a chain of delegate sessions as one continuous stream. sendPcmFrame checks the current
 * segment's age under a lock and, when a threshold is met, rotates to a fresh delegate from
 * sessionFactory; it then buffers the frame and, outside the lock, forwards any replayed audio
 * followed by the frame. syncFromDelegate merges the accumulated finalized prefix with the current
 * delegate's transcript into the combined flows, clears buffered audio once it is finalized, and
 * can also rotate. Reading transcript or partialText calls syncFromDelegate, so a read can change
 * state. Mutable fields are guarded by lock, and replaced delegates are cancelled after the lock
 * is released.
 */
package com.elsalin.ime.network.asr

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest

/**
 * [StreamingAsrSession] decorator：把长语音切成多个连接段，对外表现为一个 session。
 *
 * - 软触发：段龄达到 softRotateThresholdMs，且当前 delegate 有 finalized、无 interim 时切段；
 *   finalized 并入累积前缀，换新 delegate，把 ring buffer 中尚未转写的 PCM replay 给新 delegate。
 * - 硬触发：段龄达到 hardRotateThresholdMs 时切段；finalized 并入累积前缀，
 *   把 ring buffer 中的 PCM **replay** 给新 delegate。
 * - 旧 delegate 在锁外 cancel。
 * - [transcript] / [partialText] 读取时先 [syncFromDelegate]；collect 时跟随当前 delegate 切换。
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RotatingStreamingAsrSession(
    private val sessionFactory: () -> StreamingAsrSession,
    private val limit: SessionDurationLimit,
    /** ring buffer 容量（字节）。 */
    ringBufferCapacityBytes: Int = 64000,
    /** 注入时钟，便于测试切段逻辑；默认 System.currentTimeMillis。 */
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) : StreamingAsrSession {

    // Holds PCM written since the last clear; it is cleared by syncFromDelegate when new finalized
    // text appears with no interim, and by resetPrefix and cancel.
    internal val ringBuffer = PcmRingBuffer(ringBufferCapacityBytes)

    private val _combinedTranscript = MutableStateFlow(LiveTranscript())
    // Reading value or replayCache runs syncFromDelegate, which may rotate the delegate as a side
    // effect.
    override val transcript: StateFlow<LiveTranscript> = object : StateFlow<LiveTranscript> {
        override val value: LiveTranscript
            get() {
                syncFromDelegate()
                return _combinedTranscript.value
            }

        override val replayCache: List<LiveTranscript>
            get() = listOf(value)

        override suspend fun collect(collector: FlowCollector<LiveTranscript>): Nothing {
            // 跟随当前 delegate；每次 emission 都先同步再输出合并结果。
            activeDelegateFlow.flatMapLatest { it.transcript }.collect {
                collector.emit(syncFromDelegate())
            }
            // Collecting a StateFlow-derived flow does not return, so this only satisfies the
            // Nothing return type.
            error("StateFlow collection never completes normally")
        }
    }
    private val _combinedPartialText = MutableStateFlow("")
    override val partialText: StateFlow<String> = object : StateFlow<String> {
        override val value: String
            get() {
                syncFromDelegate()
                return _combinedPartialText.value
            }

        override val replayCache: List<String>
            get() = listOf(value)

        override suspend fun collect(collector: FlowCollector<String>): Nothing {
            activeDelegateFlow.flatMapLatest { it.partialText }.collect {
                // Emits the merged transcript's fullText rather than the delegate's own partial
                // text.
                collector.emit(syncFromDelegate().fullText)
            }
            error("StateFlow collection never completes normally")
        }
    }

    // Increases on every change to the combined transcript and returns to 0 in resetPrefix.
    private var combinedRevision = 0L

    // The first delegate is created during construction; later ones come only from rotateLocked.
    private var currentDelegate: StreamingAsrSession = sessionFactory()

    /** 当前 delegate，供 [transcript] / [partialText] 的 collect 跟随切换。 */
    private val activeDelegateFlow = MutableStateFlow(currentDelegate)

    // Segment age is measured from here and restarts at each rotation.
    private var segmentOpenedAtMs: Long = clockMs()

    /** 之前各段累积的 finalized 前缀。 */
    private var accumulatedFinalizedPrefix: String = ""

    /** 上次观察到的当前 delegate finalized，用于判断是否出现新的 finalized。 */
    private var lastObservedDelegateFinalized: String = ""

    /** 累计切段次数（软 + 硬）。 */
    private var rotationCountInternal = 0
    val rotationCount: Int get() = synchronized(lock) { rotationCountInternal }

    // Once set it is never cleared: sendPcmFrame then returns early and syncFromDelegate returns
    // the last combined transcript without touching the delegate.
    private var cancelled = false

    private val lock = Any()

    override fun sendPcmFrame(pcm16Le: ByteArray) {
        // Empty frames return before any sync, buffering or rotation check.
        if (pcm16Le.isEmpty()) return

        // 先同步 delegate 状态，再判断是否切段。
        syncFromDelegate()

        val rotationTargets: List<ByteArray>
        var oldDelegate: StreamingAsrSession? = null
        val delegateForSend: StreamingAsrSession = synchronized(lock) {
            if (cancelled) return
            val nowMs = clockMs()
            // Guards a clock that moves backwards: opened at 10000 and now 9000 gives -1000,
            // coerced to 0, so no rotation.
            val ageMs = (nowMs - segmentOpenedAtMs).coerceAtLeast(0L)
            val transcript = currentDelegate.transcript.value

            // Example: with a soft threshold of 50000, age 52000, finalized "abc" and interim "",
            // the segment rotates. Only the delegate's interim is checked here, whereas
            // syncFromDelegate also falls back to partialText.
            if (ageMs >= limit.softRotateThresholdMs && transcript.finalized.isNotEmpty() && transcript.interim.isEmpty()) {
                // 软触发：当前段无 interim，replay 尚未转写的 PCM。
                rotationTargets = ringBuffer.snapshotChunks()
                oldDelegate = rotateLocked(
                    carryOverFinalized = transcript.finalized,
                    replayAudio = true,
                )
            } else if (ageMs >= limit.hardRotateThresholdMs) {
                // 硬触发：把 ring buffer 中的 PCM replay 给新 delegate。
                rotationTargets = ringBuffer.snapshotChunks()
                oldDelegate = rotateLocked(
                    carryOverFinalized = transcript.finalized,
                    replayAudio = true,
                )
            } else {
                rotationTargets = emptyList()
            }
            // A rotation does not clear the buffer, so the replayed audio stays buffered for a
            // later rotation.
            ringBuffer.write(pcm16Le)
            // The delegate is chosen under the lock, but sending happens outside it.
            currentDelegate
        }

        // 锁外 cancel 旧 delegate，replay 后发送新帧。
        oldDelegate?.cancel()
        // Replayed chunks go first so the new delegate receives the audio in its original order.
        for (chunk in rotationTargets) {
            delegateForSend.sendPcmFrame(chunk)
        }
        delegateForSend.sendPcmFrame(pcm16Le)

        // 发送后再同步一次。
        syncFromDelegate()
    }

    // Neither segmentOpenedAtMs nor the rotation count is reset, so rotation timing carries over.
    override fun resetPrefix() {
        // 清空累积前缀、ring buffer 与合并转写，再重置当前 delegate。
        val delegate = synchronized(lock) {
            ringBuffer.clear()
            accumulatedFinalizedPrefix = ""
            lastObservedDelegateFinalized = ""
            combinedRevision = 0L
            _combinedTranscript.value = LiveTranscript()
            _combinedPartialText.value = ""
            currentDelegate
        }
        delegate.resetPrefix()
    }

    override suspend fun finishAndAwaitFinal(timeoutMs: Long): Result<String> {
        // The delegate and prefix are captured together under the lock, and the lock is released
        // before the suspending wait.
        val (delegate, totalAccumulated) = synchronized(lock) {
            currentDelegate to accumulatedFinalizedPrefix
        }
        val delegateResult = delegate.finishAndAwaitFinal(timeoutMs)

        delegateResult.fold(
            onSuccess = { finalText ->
                // 累积前缀 + 当前 delegate 的 final 作为最终结果。
                val resultText = (totalAccumulated + finalText).trim()
                synchronized(lock) {
                    // The flows are only updated when the text differs or leftover interim must be
                    // cleared, so an unchanged result emits nothing new.
                    if (resultText != _combinedTranscript.value.fullText || _combinedTranscript.value.interim.isNotEmpty()) {
                        combinedRevision += 1L
                        _combinedTranscript.value = LiveTranscript(
                            finalized = resultText,
                            interim = "",
                            revision = combinedRevision,
                        )
                        _combinedPartialText.value = resultText
                    }
                }
                return Result.success(resultText)
            },
            onFailure = { error ->
                // 当前 delegate 失败时，若已有累积前缀则以其作为结果。
                if (totalAccumulated.isNotBlank()) {
                    // The delegate's error is dropped here, and the combined transcript is left
                    // unchanged.
                    return Result.success(totalAccumulated.trim())
                }
                return Result.failure(error)
            },
        )
    }

    override fun cancel() {
        val delegate = synchronized(lock) {
            // Setting the flag first stops later sends and syncs from using the delegate that is
            // cancelled below.
            cancelled = true
            ringBuffer.clear()
            currentDelegate
        }
        // 锁外 cancel 当前 delegate。
        delegate.cancel()
    }

    /**
     * 切段：finalized 并入累积前缀，换新 delegate，返回旧 delegate 供调用者在锁外 cancel。
     * 调用者必须持有 [lock]。
     *
     * @param replayAudio 为 false 时清空 ring buffer。
     */
    private fun rotateLocked(
        carryOverFinalized: String,
        replayAudio: Boolean,
    ): StreamingAsrSession {
        // Concatenation adds no separator: prefix "ab" plus carried "cd" gives "abcd".
        val old = currentDelegate
        accumulatedFinalizedPrefix = accumulatedFinalizedPrefix + carryOverFinalized
        // 新 delegate 的 finalized 从空开始。
        lastObservedDelegateFinalized = ""
        if (!replayAudio) {
            ringBuffer.clear()
        }
        val newDelegate = sessionFactory()
        currentDelegate = newDelegate
        // Pushing the new delegate here switches live collectors of transcript and partialText to
        // it.
        activeDelegateFlow.value = newDelegate

        segmentOpenedAtMs = clockMs()
        rotationCountInternal += 1
        return old
    }

    /**
     * 从当前 delegate 同步合并转写，满足软触发条件时切段；返回合并后的 transcript。
     */
    fun syncFromDelegate(): LiveTranscript {
        // Set only when this call rotates, so the cancel after the lock affects the replaced
        // delegate only.
        var oldDelegate: StreamingAsrSession? = null
        val combined = synchronized(lock) {
            if (cancelled) return _combinedTranscript.value
            val delegateTs = currentDelegate.transcript.value
            // Falls back to partialText only when the delegate reports neither finalized nor
            // interim text.
            val delegatePartial = currentDelegate.partialText.value.let { partial ->
                // finalized 与 interim 都为空时，以 partialText 作为当前段的 interim。
                if (delegateTs.finalized.isEmpty() && delegateTs.interim.isEmpty() && partial.isNotEmpty()) {
                    partial
                } else {
                    delegateTs.interim
                }
            }

            val nowMs = clockMs()
            val ageMs = (nowMs - segmentOpenedAtMs).coerceAtLeast(0L)
            val shouldSoftRotate = ageMs >= limit.softRotateThresholdMs
                && delegateTs.finalized.isNotEmpty()
                && delegatePartial.isEmpty()

            // 出现新的 finalized 且无 interim：ring buffer 中的音频已有转写，无需 replay。
            if (delegateTs.finalized.length > lastObservedDelegateFinalized.length) {
                if (delegatePartial.isEmpty()) {
                    ringBuffer.clear()
                }
            }

            lastObservedDelegateFinalized = delegateTs.finalized

            if (shouldSoftRotate) {
                // Because shouldSoftRotate needs an empty partial, newly grown finalized text has
                // just cleared the buffer, so the replay is empty; otherwise it holds audio since
                // the last clear.
                val replayChunks = ringBuffer.snapshotChunks()
                oldDelegate = rotateLocked(
                    carryOverFinalized = delegateTs.finalized,
                    replayAudio = true,
                )
                // The replay is sent under the lock, so a frame that sendPcmFrame hands to the new
                // delegate from another thread cannot overtake it.
                replayChunks.forEach { currentDelegate.sendPcmFrame(it) }
            }

            // After a rotation these reads come from the new delegate, so the merged view reflects
            // it immediately.
            val nowTs = currentDelegate.transcript.value
            val currentPartial = run {
                val nowPartial = currentDelegate.partialText.value
                val nowFinalized = nowTs.finalized
                val nowInterim = nowTs.interim

                // finalized 与 interim 都为空时，以 partialText 作为当前段的 interim。
                if (nowFinalized.isEmpty() && nowInterim.isEmpty() && nowPartial.isNotEmpty()) {
                    nowPartial
                } else {
                    nowInterim
                }
            }
            val nowFinalized = nowTs.finalized
            // Example: prefix "abc" and current finalized "de" give "abcde".
            val combinedFinalized = accumulatedFinalizedPrefix + nowFinalized
            val currentTs = _combinedTranscript.value
            // The revision only increases when finalized or interim text actually changes, so
            // repeated syncs emit nothing.
            if (combinedFinalized != currentTs.finalized || currentPartial != currentTs.interim) {
                combinedRevision += 1L
                val nextTs = LiveTranscript(
                    finalized = combinedFinalized,
                    interim = currentPartial,
                    revision = combinedRevision,
                )
                _combinedTranscript.value = nextTs
                // partialText always mirrors the merged transcript's fullText.
                _combinedPartialText.value = nextTs.fullText
            }
            _combinedTranscript.value
        }
        // 锁外 cancel 被切掉的 delegate。
        oldDelegate?.cancel()
        return combined
    }
}
