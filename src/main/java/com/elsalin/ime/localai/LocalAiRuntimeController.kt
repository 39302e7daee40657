/*
 * Runs on-device speech recognition (slot 0) and small-language-model generation (slot 1), each on
 * its own single-thread executor, so each slot runs one job at a time in submission order. A
 * shared generation counter is bumped by unloads and probes. Each request captures the counter on
 * entry, and its partials, batches and results are dropped or turned into code-8 errors once the
 * counter has moved. slotLock guards the per-slot active task and the id map, letting newer or
 * higher-priority requests cancel the running one through flags the engines poll. Metrics report
 * the last latency figures, loaded model ids and a process memory snapshot.
 */
package com.elsalin.ime.localai

import android.os.Debug
import android.os.Process
import java.io.Closeable
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The engine, PSS reader and clock parameters default to the registry engines,
 * readProcessPssSnapshot and wall-clock time; the metrics path and token batching use the injected
 * reader and clock.
 */
class LocalAiRuntimeController(
    private val asrEngine: LocalAsrEngine = LocalInferenceEngineRegistry.createAsrEngine(),
    private val slmEngine: LocalSlmEngine = LocalInferenceEngineRegistry.createSlmEngine(),
    private val pssReader: () -> MemoryPssSnapshot = ::readProcessPssSnapshot,
    private val clockMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * Daemon threads do not keep the process alive on their own. A single thread means prewarm,
     * unload, probe and requests on this slot never overlap.
     */
    private val asrExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "typefree-localai-asr").apply { isDaemon = true }
    }
    private val slmExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "typefree-localai-slm").apply { isDaemon = true }
    }
    /**
     * Held while swapping activeAsrTask/activeSlmTask and inserting into tasksById, so checking
     * the current task and replacing it happen as one step.
     */
    private val slotLock = Any()
    /**
     * Read by cancel() and counted as activeRequestCount, so tasks still queued on an executor are
     * included.
     */
    private val tasksById = ConcurrentHashMap<Long, ActiveTask>()

    /**
     * Starts at 1 because callers may pass 0 or a negative expectedGeneration to skip the check;
     * every check requires a value above 0.
     */
    private val generationCounter = AtomicLong(1L)

    @Volatile
    private var activeAsrTask: ActiveTask? = null

    @Volatile
    private var activeSlmTask: ActiveTask? = null

    /**
     * Written on executor threads and read by getRuntimeMetrics on any thread. Each stays 0 until
     * the first successful result.
     */
    @Volatile
    private var lastAsrLatencyMs: Long = 0L

    @Volatile
    private var lastSlmTtftMs: Long = 0L

    @Volatile
    private var lastSlmTokensPerSec: Float = 0f

    /**
     * getRuntimeMetrics reports the same value 1 separately, so both places must change together.
     */
    fun protocolVersion(): Int = 1

    fun getCurrentGeneration(): Long = generationCounter.get()

    // Slot 0 is the ASR engine, slot 1 the SLM engine.
    fun prewarmSlot(slot: Int, modelId: String, modelDirPath: String) {
        // Prewarming neither bumps the generation nor cancels the active task; the load waits
        // behind whatever is already queued on that slot. Unknown slots are ignored, and slot 1 is
        // skipped when the SLM engine is unavailable.
        when (slot) {
            0 -> asrExecutor.submit {
                // Loading is skipped only when the same model id is already loaded.
                if (asrEngine.loadedModelId != modelId) {
                    asrEngine.loadModel(modelId, modelDirPath)
                }
            }
            1 -> if (slmEngine.isAvailable) {
                slmExecutor.submit {
                    if (slmEngine.loadedModelId != modelId) {
                        slmEngine.loadModel(modelId, modelDirPath)
                    }
                }
            }
            else -> Unit
        }
    }

    fun unloadSlot(slot: Int) {
        // The bump happens before cancelling. A task already running then fails the generation
        // check, which comes before the cancel check, and reports code 8 instead of "Cancelled".
        generationCounter.incrementAndGet()
        synchronized(slotLock) {
            when (slot) {
                0 -> {
                    activeAsrTask?.cancelNow(asPreempted = false)
                    activeAsrTask = null
                }
                1 -> {
                    activeSlmTask?.cancelNow(asPreempted = false)
                    activeSlmTask = null
                }
            }
        }
        // Unload is queued after the cancel, so it runs once the cancelled job returns from the
        // engine. Engine unload failures are swallowed. An unknown slot still bumps the
        // generation.
        when (slot) {
            0 -> asrExecutor.submit { runCatching { asrEngine.unload() } }
            1 -> slmExecutor.submit { runCatching { slmEngine.unload() } }
        }
    }

    fun unloadAll() {
        // Same sequence as unloadSlot, applied to both slots at once.
        generationCounter.incrementAndGet()
        synchronized(slotLock) {
            activeAsrTask?.cancelNow(asPreempted = false)
            activeAsrTask = null
            activeSlmTask?.cancelNow(asPreempted = false)
            activeSlmTask = null
        }
        asrExecutor.submit { runCatching { asrEngine.unload() } }
        slmExecutor.submit { runCatching { slmEngine.unload() } }
    }

    /**
     * Returns "" when the probe succeeds, otherwise an error message. The caller blocks for up to
     * PROBE_TIMEOUT_SECONDS.
     */
    fun probeModel(slot: Int, modelId: String, modelDirPath: String): String {
        return when (slot) {
            0 -> {
                synchronized(slotLock) {
                    activeAsrTask?.cancelNow(asPreempted = false)
                    activeAsrTask = null
                }
                // The unload and probe run on the slot's own thread, so they never overlap a
                // running request. The counter is bumped only after the probe returns, so requests
                // queued behind it with the old generation report code 8 when they start.
                val future = asrExecutor.submit<String> {
                    runCatching { asrEngine.unload() }
                    val probeResult = asrEngine.probe(modelId, modelDirPath)
                    generationCounter.incrementAndGet()
                    probeResult.fold(
                        onSuccess = { "" },
                        onFailure = { it.message ?: "ASR 模型探活失败" },
                    )
                }
                // A probe that throws surfaces here as an execution failure, and that failure's
                // message is returned.
                awaitProbeFuture(future, "ASR 探活超时")
            }
            1 -> {
                if (!slmEngine.isAvailable) {
                    // Returns from probeModel directly without queuing anything.
                    return "当前构建未内置离线 SLM 推理引擎"
                }
                synchronized(slotLock) {
                    activeSlmTask?.cancelNow(asPreempted = false)
                    activeSlmTask = null
                }
                val future = slmExecutor.submit<String> {
                    runCatching { slmEngine.unload() }
                    val probeResult = slmEngine.probe(modelId, modelDirPath)
                    generationCounter.incrementAndGet()
                    probeResult.fold(
                        onSuccess = { "" },
                        onFailure = { it.message ?: "SLM 模型探活失败" },
                    )
                }
                awaitProbeFuture(future, "SLM 探活超时")
            }
            else -> "未知模型槽位: $slot"
        }
    }

    /**
     * Streams PCM audio from the caller and always preempts the current ASR task, whatever its
     * priority.
     */
    fun openAsrSession(sid: Long, pcmStream: InputStream, params: AsrParams, cb: IAsrCallback) {
        val generation = generationCounter.get()
        // The stream is closed here because no task will ever read it.
        if (params.expectedGeneration > 0L && params.expectedGeneration != generation) {
            runCatching { pcmStream.close() }
            cb.safeOnError(sid, 8, "ASR generation mismatch", generation)
            return
        }
        // The priority is floored at 100, so a later transcribeFile preempts this session only at
        // priority 100 or above; a requested 30 becomes 100.
        val task = ActiveTask(
            requestId = sid,
            slot = 0,
            priority = params.priority.coerceAtLeast(100),
            generation = generation,
            closeOnCancel = pcmStream,
        )
        synchronized(slotLock) {
            activeAsrTask?.cancelNow(asPreempted = true)
            activeAsrTask = task
            tasksById[sid] = task
        }

        task.future = asrExecutor.submit {
            try {
                // Covers cancellation or preemption that happened while the job was still queued.
                if (task.cancelled.get()) {
                    task.emitCancelledAsr(cb)
                    return@submit
                }
                // The model was swapped between submission and start.
                if (generationCounter.get() != task.generation) {
                    runCatching { pcmStream.close() }
                    cb.safeOnError(sid, 8, "Model swapped during ASR startup", task.generation)
                    return@submit
                }

                // use closes the stream whether transcription returns or throws.
                val transcribeResult = pcmStream.use { stream ->
                    asrEngine.transcribeStream(
                        sessionId = sid,
                        pcmStream = stream,
                        params = params,
                        cancelled = task.cancelled,
                        onPartial = { stable, unstable ->
                            if (!task.cancelled.get() && generationCounter.get() == task.generation) {
                                // Partials stop once the task is cancelled or stale. Callback
                                // exceptions are swallowed so they cannot abort transcription.
                                runCatching { cb.onPartial(sid, stable, unstable, task.generation) }
                            }
                        },
                    )
                }
                // Staleness is checked before cancellation, so a result that is both stale and
                // cancelled is reported with code 8.
                if (generationCounter.get() != task.generation) {
                    cb.safeOnError(sid, 8, "Discarded stale ASR result", task.generation)
                    return@submit
                }
                if (task.cancelled.get()) {
                    task.emitCancelledAsr(cb)
                    return@submit
                }
                // Latency is recorded only on success.
                transcribeResult.fold(
                    onSuccess = { result ->
                        lastAsrLatencyMs = result.latencyMs
                        runCatching { cb.onFinal(sid, result.text, task.generation, result.latencyMs) }
                    },
                    onFailure = { throwable ->
                        cb.safeOnError(sid, -1, throwable.message ?: "Local ASR failed", task.generation)
                    },
                )
            } catch (throwable: Throwable) {
                // Closing the stream on cancel can make the engine throw mid-read. Such an
                // exception is reported as a cancellation, not a failure.
                if (task.cancelled.get()) {
                    task.emitCancelledAsr(cb)
                } else {
                    cb.safeOnError(sid, -1, throwable.message ?: "Local ASR exception", task.generation)
                }
            } finally {
                // The task is always removed, including after early returns.
                clearTask(task)
            }
        }
    }

    /**
     * A blank path fails with code 6. Priority is not floored here.
     */
    fun transcribeFile(rid: Long, wavPath: String, params: AsrParams, cb: IAsrCallback) {
        val generation = generationCounter.get()
        if (params.expectedGeneration > 0L && params.expectedGeneration != generation) {
            cb.safeOnError(rid, 8, "ASR generation mismatch", generation)
            return
        }
        if (wavPath.isBlank()) {
            cb.safeOnError(rid, 6, "wavPath is empty", generation)
            return
        }
        val task = ActiveTask(
            requestId = rid,
            slot = 0,
            priority = params.priority,
            generation = generation,
        )
        synchronized(slotLock) {
            val current = activeAsrTask
            // A lower-priority request leaves the current task running and queues behind it on the
            // single ASR thread, while activeAsrTask already points at the new task. For example,
            // a file request at 50 does not stop a stream session at 100.
            if (current != null && task.priority >= current.priority) {
                current.cancelNow(asPreempted = true)
            }
            activeAsrTask = task
            tasksById[rid] = task
        }
        task.future = asrExecutor.submit {
            try {
                if (task.cancelled.get()) {
                    task.emitCancelledAsr(cb)
                    return@submit
                }
                if (generationCounter.get() != task.generation) {
                    cb.safeOnError(rid, 8, "Stale ASR file request", task.generation)
                    return@submit
                }
                val result = asrEngine.transcribeFile(
                    requestId = rid,
                    wavPath = wavPath,
                    params = params,
                    cancelled = task.cancelled,
                    onPartial = { stable, unstable ->
                        if (!task.cancelled.get() && generationCounter.get() == task.generation) {
                            runCatching { cb.onPartial(rid, stable, unstable, task.generation) }
                        }
                    },
                )
                if (generationCounter.get() != task.generation) {
                    cb.safeOnError(rid, 8, "Discarded stale file ASR result", task.generation)
                    return@submit
                }
                if (task.cancelled.get()) {
                    task.emitCancelledAsr(cb)
                    return@submit
                }
                result.fold(
                    onSuccess = { asrResult ->
                        lastAsrLatencyMs = asrResult.latencyMs
                        runCatching { cb.onFinal(rid, asrResult.text, task.generation, asrResult.latencyMs) }
                    },
                    onFailure = { throwable ->
                        cb.safeOnError(rid, -1, throwable.message ?: "Local file ASR failed", task.generation)
                    },
                )
            } catch (throwable: Throwable) {
                if (task.cancelled.get()) {
                    task.emitCancelledAsr(cb)
                } else {
                    cb.safeOnError(rid, -1, throwable.message ?: "Local file ASR exception", task.generation)
                }
            } finally {
                clearTask(task)
            }
        }
    }

    fun generate(rid: Long, req: GenRequest, cb: ITokenCallback) {
        val generation = generationCounter.get()
        // Availability is checked before the generation, so an unavailable engine always yields
        // code 4.
        if (!slmEngine.isAvailable) {
            cb.safeOnError(
                rid,
                4,
                "开源版未内置离线 SLM 推理引擎",
                generation,
            )
            return
        }
        if (req.expectedGeneration > 0L && req.expectedGeneration != generation) {
            cb.safeOnError(rid, 8, "SLM generation mismatch", generation)
            return
        }
        val task = ActiveTask(
            requestId = rid,
            slot = 1,
            priority = req.priority,
            generation = generation,
        )
        synchronized(slotLock) {
            val current = activeSlmTask
            // A current task that is already cancelled is simply replaced.
            if (current != null && !current.cancelled.get()) {
                // Equal priority preempts, so the newest request wins a tie.
                if (task.priority >= current.priority) {
                    current.cancelNow(asPreempted = true)
                } else if (task.priority <= 20) {
                    // Low-priority requests are dropped instead of queued behind a more important one.
                    cb.safeOnError(
                        rid,
                        2,
                        "Skipped completion while higher-priority SLM task is active",
                        generation,
                    )
                    // Returns from generate while still holding the lock. A rejected request never
                    // enters tasksById. A request between 21 and the current priority is queued
                    // behind the running one without cancelling it; for example, current 50 and
                    // new 30.
                    return
                }
            }
            activeSlmTask = task
            tasksById[rid] = task
        }

        task.future = slmExecutor.submit {
            try {
                if (task.cancelled.get()) {
                    task.emitCancelledToken(cb)
                    return@submit
                }
                if (generationCounter.get() != task.generation) {
                    cb.safeOnError(rid, 8, "Stale SLM request", task.generation)
                    return@submit
                }
                // Uses the injected clock so batch timing follows clockMs.
                val batcher = TokenBatcher(
                    minIntervalMs = TOKEN_BATCH_INTERVAL_MS,
                    minTokenCount = TOKEN_BATCH_MIN_TOKENS,
                    clockMs = clockMs,
                ) { batch, tokenCount ->
                    if (!task.cancelled.get() && generationCounter.get() == task.generation) {
                        // Checked again because the batcher can emit after the engine chunk was
                        // appended.
                        runCatching { cb.onTokenBatch(rid, batch, tokenCount.toInt(), task.generation) }
                    }
                }

                // The finally block clears incognito session state even when the engine throws,
                // and before any result is reported.
                val result = try {
                    slmEngine.generate(
                        requestId = rid,
                        request = req,
                        cancelled = task.cancelled,
                        onTokenBatch = { chunk, tokenCount ->
                            if (!task.cancelled.get() && generationCounter.get() == task.generation) {
                                batcher.append(chunk, tokenCount.toInt())
                            }
                        },
                    )
                } finally {
                    if (req.incognito) {
                        runCatching { slmEngine.clearSessionState() }
                    }
                }
                if (generationCounter.get() != task.generation) {
                    cb.safeOnError(rid, 8, "Discarded stale SLM generation", task.generation)
                    return@submit
                }
                if (task.cancelled.get()) {
                    task.emitCancelledToken(cb)
                    return@submit
                }
                // Remaining batched tokens are delivered before onCompleted. They are flushed only
                // on the non-stale, non-cancelled path.
                batcher.flush()
                result.fold(
                    onSuccess = { generationResult ->
                        lastSlmTtftMs = generationResult.ttftMs
                        val tokensPerSec = when {
                            // The decode rate excludes the first token and the time to it. For
                            // example, 21 tokens, totalMs 1200 and ttftMs 200 give 20 × 1000 /
                            // 1000 = 20 tokens/s.
                            generationResult.totalTokens > 1 && generationResult.totalMs > generationResult.ttftMs -> {
                                (generationResult.totalTokens - 1) * 1000f / (generationResult.totalMs - generationResult.ttftMs)
                            }
                            // Used when there is at most one token or no time after the first
                            // token. For example, 10 tokens in 500 ms with ttftMs 500 give 20
                            // tokens/s.
                            generationResult.totalMs > 0 -> generationResult.totalTokens * 1000f / generationResult.totalMs
                            else -> 0f
                        }
                        lastSlmTokensPerSec = tokensPerSec
                        runCatching {
                            cb.onCompleted(
                                rid,
                                generationResult.text,
                                task.generation,
                                generationResult.ttftMs,
                                generationResult.totalMs,
                                generationResult.totalTokens,
                            )
                        }
                    },
                    onFailure = { throwable ->
                        cb.safeOnError(rid, -1, throwable.message ?: "Local SLM failed", task.generation)
                    },
                )
            } catch (throwable: Throwable) {
                if (task.cancelled.get()) {
                    task.emitCancelledToken(cb)
                } else {
                    cb.safeOnError(rid, -1, throwable.message ?: "Local SLM exception", task.generation)
                }
            } finally {
                clearTask(task)
            }
        }
    }

    fun cancel(rid: Long) {
        // An unknown id does nothing. A found task reports code 1, not 2, and closes its ASR
        // stream if it has one.
        tasksById[rid]?.cancelNow(asPreempted = false)
    }

    fun getRuntimeMetrics(): RuntimeMetrics {
        // If the injected reader throws, all memory fields fall back to the default snapshot.
        val memory = runCatching { pssReader() }.getOrDefault(MemoryPssSnapshot())
        return RuntimeMetrics(
            protocolVersion = 1,
            modelGeneration = generationCounter.get(),
            loadedAsrModelId = asrEngine.loadedModelId.orEmpty(),
            loadedSlmModelId = slmEngine.loadedModelId.orEmpty(),
            totalPssKb = memory.totalPssKb,
            dalvikPssKb = memory.dalvikPssKb,
            nativePssKb = memory.nativePssKb,
            lastAsrLatencyMs = lastAsrLatencyMs,
            lastSlmTtftMs = lastSlmTtftMs,
            lastSlmTokensPerSec = lastSlmTokensPerSec,
            activeRequestCount = tasksById.size,
            slmEngineAvailable = slmEngine.isAvailable,
            pid = memory.pid,
        )
    }

    fun shutdown() {
        unloadAll()
        // shutdownNow interrupts the running job and drops queued jobs that have not started,
        // which can include the unload jobs unloadAll just queued.
        asrExecutor.shutdownNow()
        slmExecutor.shutdownNow()
    }

    /**
     * Cancellation state shared between caller threads and the executor job. Slot bookkeeping
     * compares tasks by identity, not data-class equality.
     */
    private data class ActiveTask(
        val requestId: Long,
        val slot: Int,
        val priority: Int,
        val generation: Long,
        val cancelled: AtomicBoolean = AtomicBoolean(false),
        val preempted: AtomicBoolean = AtomicBoolean(false),
        @Volatile var closeOnCancel: Closeable? = null,
        @Volatile var future: Future<*>? = null,
    ) {
        /**
         * preempted is set before cancelled, so any thread that sees cancelled also sees the
         * preempted flag and picks code 2. Repeated calls are harmless, and close failures are
         * swallowed.
         */
        fun cancelNow(asPreempted: Boolean) {
            if (asPreempted) {
                preempted.set(true)
            }
            cancelled.set(true)
            runCatching { closeOnCancel?.close() }
        }
    }

    private fun clearTask(task: ActiveTask) {
        // The two-argument remove deletes the entry only if it still maps to this task, so a newer
        // request that reused the id keeps its entry.
        tasksById.remove(task.requestId, task)
        synchronized(slotLock) {
            // The identity check stops a finished, already-replaced task from clearing its
            // successor's slot.
            if (task.slot == 0 && activeAsrTask === task) {
                activeAsrTask = null
            } else if (task.slot == 1 && activeSlmTask === task) {
                activeSlmTask = null
            }
        }
    }

    /**
     * Any failure, whether timeout, execution failure or interruption, cancels the probe with
     * interrupt. It returns the exception's message, or timeoutMessage when the exception has
     * none.
     */
    private fun awaitProbeFuture(future: Future<String>, timeoutMessage: String): String =
        try {
            future.get(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (exception: Exception) {
            future.cancel(true)
            exception.message ?: timeoutMessage
        }

    private fun ActiveTask.emitCancelledAsr(callback: IAsrCallback) {
        // Code 2 means preempted and code 1 means plain cancellation.
        val code = if (preempted.get()) 2 else 1
        val message = if (preempted.get()) "Preempted by newer ASR request" else "Cancelled"
        callback.safeOnError(requestId, code, message, generation)
    }

    private fun ActiveTask.emitCancelledToken(callback: ITokenCallback) {
        val code = if (preempted.get()) 2 else 1
        val message = if (preempted.get()) "Preempted by higher-priority task" else "Cancelled"
        callback.safeOnError(requestId, code, message, generation)
    }

    /**
     * Callback exceptions are swallowed. Otherwise an onError throw inside the job's try block
     * would reach the catch and send a second error.
     */
    private fun IAsrCallback.safeOnError(requestId: Long, code: Int, message: String, generation: Long) {
        runCatching { onError(requestId, code, message, generation) }
    }

    private fun ITokenCallback.safeOnError(requestId: Long, code: Int, message: String, generation: Long) {
        runCatching { onError(requestId, code, message, generation) }
    }

    companion object {
        /**
         * Probe wait and token-batching thresholds passed to awaitProbeFuture and TokenBatcher.
         */
        const val PROBE_TIMEOUT_SECONDS = 15L
        const val TOKEN_BATCH_INTERVAL_MS = 30L
        const val TOKEN_BATCH_MIN_TOKENS = 4

        /**
         * Debug.MemoryInfo reports PSS in kilobytes for the calling process. Any failure yields
         * the default snapshot.
         */
        fun readProcessPssSnapshot(): MemoryPssSnapshot =
            runCatching {
                val memoryInfo = Debug.MemoryInfo()
                Debug.getMemoryInfo(memoryInfo)
                MemoryPssSnapshot(
                    totalPssKb = memoryInfo.totalPss,
                    dalvikPssKb = memoryInfo.dalvikPss,
                    nativePssKb = memoryInfo.nativePss,
                    pid = Process.myPid(),
                )
            }.getOrDefault(MemoryPssSnapshot())
    }
}
