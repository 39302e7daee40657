/*
 * Wraps a native llama.cpp model behind the LocalSlmEngine interface. It finds GGUF files from a
 * path, loads them into a native handle, streams generated text to the caller in timed batches,
 * and releases the handle. All handle state is written under engineLock, and generate holds that
 * lock during the native call, so unload, clearSessionState and model switches wait for a running
 * generation. Cancellation works by polling: a daemon scheduler checks the caller's flag every 5
 * ms and raises the native abort flag once, and unload raises the same flag before it waits for
 * the lock. probe loads a model and runs a tiny generation to confirm it works.
 */
package com.elsalin.pro.localai

import com.elsalin.ime.localai.GenRequest
import com.elsalin.ime.localai.LocalAiLog
import com.elsalin.ime.localai.LocalSlmEngine
import com.elsalin.ime.localai.LocalSlmRuntimeResult
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 基于 llama.cpp 的 SLM 引擎实现。
 *
 * - 模型为 GGUF 格式（model.gguf / lora.gguf），通过 JNI 加载
 * - 推理在 native 侧执行，取消通过 native abort 标志位转达
 */
class LlamaCppLocalSlmEngine(
    private val contextSize: Int = DEFAULT_CONTEXT_SIZE,
    private val threadCountProvider: () -> Int = { defaultThreadCount() },
    private val useMmap: Boolean = true,
) : LocalSlmEngine {

    override val isAvailable: Boolean = true

    // Guards every read-modify-write of the handle fields and the native generate call. Kotlin's
    // synchronized is reentrant, so generate can call loadModel while already holding it.
    private val engineLock = Any()
    // These fields are volatile because loadedModelId and unload read them without taking
    // engineLock.
    @Volatile
    private var backendInitialized = false
    @Volatile
    private var currentHandle: Long = 0L
    @Volatile
    private var currentModelId: String? = null
    @Volatile
    private var currentModelFiles: ResolvedModelFiles? = null

    /** abort 轮询调度线程 */
    private val abortWatcher = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "typefree-slm-abort-watcher").apply { isDaemon = true }
    }

    // Read without the lock, so during a reload it can briefly be null.
    override val loadedModelId: String?
        get() = currentModelId

    // Returns early with no native work when the same handle, id and resolved file paths are
    // already loaded; ResolvedModelFiles is a data class, so the check compares both paths by
    // value.
    override fun loadModel(modelId: String, modelDirPath: String): Result<Unit> {
        if (modelId.isBlank()) {
            return Result.failure(IllegalArgumentException("SLM modelId 不能为空"))
        }
        // File lookup runs before the lock is taken, so filesystem errors return without touching
        // the loaded model.
        val resolved = resolveModelFiles(modelDirPath).onFailure { return Result.failure(it) }.getOrThrow()
        synchronized(engineLock) {
            if (currentHandle != 0L &&
                currentModelId == modelId &&
                currentModelFiles == resolved
            ) {
                return Result.success(Unit)
            }

            LlamaNativeBridge.ensureLoaded().onFailure { throwable ->
                return Result.failure(
                    IllegalStateException("无法加载 libtypefree_slm_jni.so: ${throwable.message}", throwable),
                )
            }
            // The backend is initialized once per engine instance; the flag is set only if
            // nativeInitBackend returns without throwing.
            if (!backendInitialized) {
                LlamaNativeBridge.nativeInitBackend()
                backendInitialized = true
            }
            // The old model is released before the new load, so a failed load leaves the engine
            // with no model (handle 0).
            unloadLocked()

            // For example, a provider result of 12 becomes 8 and 0 becomes 1.
            val nThreads = threadCountProvider().coerceIn(1, 8)
            val effectiveContextSize = resolveContextSize(modelId)
            val handle = LlamaNativeBridge.nativeLoadModel(
                modelPath = resolved.baseModelPath,
                loraPath = resolved.loraAdapterPath,
                nCtx = effectiveContextSize,
                nThreads = nThreads,
                useMmap = useMmap,
            )
            // A zero handle is the native failure signal; only file names, not full paths, go into
            // the message.
            if (handle == 0L) {
                val baseName = resolved.baseModelPath.let { File(it).name }
                val loraName = resolved.loraAdapterPath?.let { File(it).name } ?: "none"
                return Result.failure(
                    IOException("llama.cpp 加载模型失败 (modelId=$modelId, base=$baseName, lora=$loraName)"),
                )
            }

            currentHandle = handle
            currentModelId = modelId
            currentModelFiles = resolved
            LocalAiLog.i(
                "LlamaCppLocalSlmEngine loaded modelId=$modelId, " +
                    "base=${File(resolved.baseModelPath).name}, " +
                    "lora=${resolved.loraAdapterPath?.let { File(it).name } ?: "none"}, " +
                    "nCtx=$effectiveContextSize, " +
                    "threads=$nThreads, " +
                    "mmap=$useMmap",
            )
        }
        return Result.success(Unit)
    }

    // The abort uses a handle read without the lock, so a generate holding engineLock can stop
    // early and release it. Errors from the abort are swallowed by runCatching.
    override fun unload() {
        // 先设 abort 标志位让正在推理的 native generate 尽早退出，避免 unload 阻塞在锁上。
        val handleSnapshot = currentHandle
        if (handleSnapshot != 0L) {
            runCatching { LlamaNativeBridge.nativeAbort(handleSnapshot) }
        }
        synchronized(engineLock) {
            unloadLocked()
        }
    }

    // Clears the KV cache of whatever model is current; native errors are ignored.
    override fun clearSessionState() {
        synchronized(engineLock) {
            val handle = currentHandle
            if (handle != 0L) {
                runCatching { LlamaNativeBridge.nativeClearKvCache(handle) }
            }
        }
    }

    // Runs a 4-token, temperature-0, incognito generation with request id -1 and a no-op callback.
    // Incognito disables the prefix cache and clears the KV cache afterwards.
    override fun probe(modelId: String, modelDirPath: String): Result<Unit> {
        loadModel(modelId = modelId, modelDirPath = modelDirPath).onFailure { return Result.failure(it) }
        val probeRequest = GenRequest(
            modelId = modelId,
            modelDirPath = modelDirPath,
            taskName = "PROBE",
            systemPrompt = "你是离线文本助手，请简短回复。",
            userPrompt = "你好",
            maxTokens = PROBE_MAX_TOKENS,
            temperature = 0.0f,
            incognito = true,
        )
        val probeGenerate = generate(
            requestId = -1L,
            request = probeRequest,
            cancelled = AtomicBoolean(false),
            onTokenBatch = { _, _ -> },
        )
        probeGenerate.onFailure {
            // A model that fails the probe is unloaded rather than left loaded.
            unload()
            return Result.failure(
                IOException("SLM 探活推理失败 ($modelId): ${it.message}", it),
            )
        }
        val probeResult = probeGenerate.getOrThrow()
        // Clears any session state left by the probe prompt before real requests arrive.
        clearSessionState()
        LocalAiLog.i(
            "LlamaCppLocalSlmEngine probe ok: modelId=$modelId, " +
                "tokens=${probeResult.totalTokens}, ttft=${probeResult.ttftMs}ms, total=${probeResult.totalMs}ms",
        )
        return Result.success(Unit)
    }

    override fun generate(
        requestId: Long,
        request: GenRequest,
        cancelled: AtomicBoolean,
        onTokenBatch: (text: String, tokenCount: Int) -> Unit,
    ): Result<LocalSlmRuntimeResult> {
        // Checking here avoids loading a model for a request that is already cancelled.
        if (cancelled.get()) {
            return Result.failure(IOException("SLM generation cancelled before start (rid=$requestId)"))
        }

        // 1) 确保模型已加载；拿快照 handle（避免边推边被别的线程 unload 后丢失句柄）
        val handleSnapshot: Long
        synchronized(engineLock) {
            // Only the model id is compared, so a request with the same id but a different
            // modelDirPath reuses the loaded model.
            if (currentHandle == 0L || currentModelId != request.modelId) {
                loadModel(request.modelId, request.modelDirPath)
                    .onFailure { return Result.failure(it) }
            }
            // Generation uses this snapshot; the later recheck under the lock detects a model
            // switch.
            handleSnapshot = currentHandle
        }
        if (handleSnapshot == 0L) {
            return Result.failure(IllegalStateException("SLM 模型未就绪"))
        }
        if (cancelled.get()) {
            return Result.failure(IOException("SLM generation cancelled after load (rid=$requestId)"))
        }

        // 2) 启动 abort watcher：每 5ms 检查 cancelled，置位 native abort 标志位
        val abortSignaled = AtomicBoolean(false)
        // compareAndSet makes nativeAbort run at most once per call, whether the watcher thread or
        // the token callback triggers it.
        val abort = {
            if (abortSignaled.compareAndSet(false, true)) {
                LlamaNativeBridge.nativeAbort(handleSnapshot)
            }
        }
        // Polls every 5 ms, starting 5 ms after scheduling; with a fixed delay, each wait starts
        // after the previous check ends.
        val watcherFuture = abortWatcher.scheduleWithFixedDelay(
            {
                if (cancelled.get()) {
                    abort()
                }
            },
            ABORT_POLL_INTERVAL_MS,
            ABORT_POLL_INTERVAL_MS,
            TimeUnit.MILLISECONDS,
        )

        // 3) 回调缓冲：攒片段成批刷新给上层
        val bufferText = StringBuilder()
        // Counts non-empty pieces from the callback, not tokenizer tokens.
        var bufferedTokens = 0
        var lastFlushMs = System.currentTimeMillis()

        // Without force, pieces are held until 30 ms have passed since the last flush. For
        // example, pieces at 10 ms and 25 ms stay buffered, and a piece at 35 ms flushes all three
        // with count 3. If the request is cancelled, the buffer is still emptied but onTokenBatch
        // is skipped.
        fun flushBuffered(force: Boolean) {
            if (bufferText.isEmpty() && bufferedTokens == 0) return
            val now = System.currentTimeMillis()
            if (!force && now - lastFlushMs < TOKEN_BATCH_INTERVAL_MS) return
            val text = bufferText.toString()
            // Keeps the reported count at least 1 even when only text was buffered.
            val tokensInBatch = bufferedTokens.coerceAtLeast(1)
            bufferText.setLength(0)
            bufferedTokens = 0
            lastFlushMs = now
            if (!cancelled.get()) {
                onTokenBatch(text, tokensInBatch)
            }
        }

        // 4) 触发推理
        val maxTokens = request.maxTokens.coerceIn(1, MAX_GENERATE_TOKENS)
        // maxTokens 0 becomes 1 and 5000 becomes 1024; temperature -1 becomes 0 and 3 becomes 2.
        val temperature = request.temperature.coerceIn(0f, 2f)

        // null means the handle changed between the snapshot and taking the lock, so this request
        // did not run.
        val nativeStats: GenerateStats? = try {
            synchronized(engineLock) {
                // 复查：进入锁后句柄可能已被其他线程切换
                if (currentHandle != handleSnapshot) {
                    // 模型已被替换；放弃本次推理
                    null
                } else {
                    // Runs while holding engineLock, so other engine calls that need the lock wait
                    // until it returns.
                    LlamaNativeBridge.nativeGenerate(
                        handle = handleSnapshot,
                        systemPrompt = request.systemPrompt,
                        userPrompt = request.userPrompt,
                        maxTokens = maxTokens,
                        temperature = temperature,
                        allowPrefixCache = !request.incognito,
                    ) { piece ->
                        if (cancelled.get()) {
                            // Returning only skips this piece; the raised native abort flag is
                            // what ends the native loop.
                            abort()
                            return@nativeGenerate
                        }
                        if (piece.isNotEmpty()) {
                            bufferText.append(piece)
                            bufferedTokens += 1
                            flushBuffered(force = false)
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            // Any Throwable, including Errors, becomes a failure; the finally block still runs
            // first.
            return Result.failure(
                IOException("SLM native 推理异常 (rid=$requestId): ${throwable.message}", throwable),
            )
        } finally {
            // cancel(false) stops future polls but lets a poll already in progress finish.
            watcherFuture.cancel(false)
            // Incognito：结束后立即清 KV cache
            if (request.incognito) {
                // Runs after the synchronized block has exited, so clearSessionState takes
                // engineLock again on its own.
                clearSessionState()
            }
        }

        if (nativeStats == null) {
            return Result.failure(IOException("SLM model unloaded concurrently (rid=$requestId)"))
        }
        // Cancellation is checked before the native error message, so a cancelled run reports
        // cancellation even if an error was also set.
        if (cancelled.get() || nativeStats.aborted) {
            return Result.failure(IOException("SLM generation cancelled (rid=$requestId)"))
        }
        if (!nativeStats.errorMessage.isNullOrBlank()) {
            return Result.failure(IOException("SLM 推理失败: ${nativeStats.errorMessage}"))
        }

        // 最后一刷：把剩余缓冲推给上层
        flushBuffered(force = true)

        // The forced final flush runs only on success, so the last batch reaches the caller before
        // the result; on failure paths the buffered text is dropped. The returned text comes from
        // the native stats, not the buffer, with ttft at least 0, total time at least 1 ms and
        // tokens at least 0.
        return Result.success(
            LocalSlmRuntimeResult(
                text = nativeStats.text,
                ttftMs = nativeStats.ttftMs.coerceAtLeast(0L),
                totalMs = nativeStats.totalMs.coerceAtLeast(1L),
                totalTokens = nativeStats.totalTokens.coerceAtLeast(0),
                isMock = false,
            ),
        )
    }

    /** synchronized(engineLock) 上下文中调用，安全地释放当前 handle。 */
    private fun unloadLocked() {
        // Fields are cleared before the native release, so even if nativeUnloadModel throws (and
        // runCatching swallows it), the engine reports no model.
        val handle = currentHandle
        val previousId = currentModelId
        currentHandle = 0L
        currentModelId = null
        currentModelFiles = null
        if (handle != 0L) {
            runCatching { LlamaNativeBridge.nativeUnloadModel(handle) }
            LocalAiLog.i("LlamaCppLocalSlmEngine unloaded modelId=$previousId")
        }
    }

    // A file path is accepted only if it ends in .gguf (any case) and is non-empty, and then no
    // LoRA is used. A directory is searched with collectGgufFiles.
    private fun resolveModelFiles(modelDirPath: String): Result<ResolvedModelFiles> {
        val modelDir = File(modelDirPath)
        if (!modelDir.exists()) {
            return Result.failure(IOException("SLM 模型路径不存在: $modelDirPath"))
        }
        // 场景 A：传入的是具体文件路径（如 /path/to/model.gguf）
        if (modelDir.isFile) {
            val lower = modelDir.name.lowercase()
            return if (lower.endsWith(".gguf") && modelDir.length() > 0L) {
                Result.success(
                    ResolvedModelFiles(baseModelPath = modelDir.absolutePath, loraAdapterPath = null),
                )
            } else {
                Result.failure(IOException("无效的 GGUF 模型文件: $modelDirPath"))
            }
        }

        // 场景 B：传入的是目录路径，在目录本身或其下一层子目录中查找 .gguf
        val itemFiles = collectGgufFiles(modelDir)
        if (itemFiles.isEmpty()) {
            return Result.failure(IOException("模型目录中未找到有效 .gguf 权重文件: $modelDirPath"))
        }

        // Any name containing "lora" in any case counts as an adapter; names containing "mmproj"
        // are excluded from the base candidates.
        val loraFiles = itemFiles.filter { isLoraFilename(it.name) }
        val baseModelFiles = itemFiles.filter { !isLoraFilename(it.name) && !isMmprojFilename(it.name) }
        // Prefers model.gguf, otherwise the largest file: with a.gguf at 2 GB and b.gguf at 3 GB,
        // b.gguf is chosen.
        val baseModel = baseModelFiles.firstOrNull { it.name.equals("model.gguf", ignoreCase = true) }
            ?: baseModelFiles.maxByOrNull { it.length() }
            ?: return Result.failure(IOException("模型目录缺少底座/合并 GGUF 文件: $modelDirPath"))
        // Prefers lora.gguf, otherwise the first adapter in name order.
        val loraAdapter = loraFiles.firstOrNull { it.name.equals("lora.gguf", ignoreCase = true) }
            ?: loraFiles.firstOrNull()
        return Result.success(
            ResolvedModelFiles(
                baseModelPath = baseModel.absolutePath,
                loraAdapterPath = loraAdapter?.absolutePath,
            ),
        )
    }

    /** 优先取目录本身的 .gguf；没有时再取下一层子目录中的 .gguf。结果按文件名排序。 */
    private fun collectGgufFiles(dir: File): List<File> {
        // listFiles returns null on I/O error, and orEmpty turns that into an empty list.
        // Subdirectory files are merged and sorted by bare name, so files from different
        // subdirectories interleave.
        val topLevel = dir.listFiles().orEmpty()
            .filter { it.isFile && it.length() > 0L && it.name.lowercase().endsWith(".gguf") }
            .sortedBy { it.name }
        if (topLevel.isNotEmpty()) {
            return topLevel
        }
        return dir.listFiles().orEmpty()
            .filter { it.isDirectory }
            .flatMap { child ->
                child.listFiles().orEmpty()
                    .filter { it.isFile && it.length() > 0L && it.name.lowercase().endsWith(".gguf") }
            }
            .sortedBy { it.name }
    }

    private fun isLoraFilename(name: String): Boolean {
        val lower = name.lowercase()
        return lower.contains("lora")
    }

    private fun isMmprojFilename(name: String): Boolean {
        val lower = name.lowercase()
        return lower.contains("mmproj")
    }

    // With contextSize 2048, an id containing "0.8B" gets 1024; with contextSize 512 it stays 512.
    private fun resolveContextSize(modelId: String): Int {
        // 0.8B 模型的上下文上限压到 1K。
        return when {
            modelId.contains("0_8b", ignoreCase = true) ||
                modelId.contains("0.8b", ignoreCase = true) ->
                contextSize.coerceAtMost(CORE_0_8B_CONTEXT_SIZE)

            else -> contextSize
        }
    }

    /** 解析后的 GGUF 文件引用，直接传给 JNI 层。 */
    private data class ResolvedModelFiles(
        val baseModelPath: String,
        val loraAdapterPath: String?,
    )

    companion object {
        const val DEFAULT_CONTEXT_SIZE = 2048
        const val CORE_0_8B_CONTEXT_SIZE = 1024
        const val MAX_GENERATE_TOKENS = 1024
        const val ABORT_POLL_INTERVAL_MS = 5L
        const val TOKEN_BATCH_INTERVAL_MS = 30L
        const val PROBE_MAX_TOKENS = 4

        /**
         * Half the processors, kept between 2 and 4: 8 processors give 4, 6 give 3, 2 give 2 and
         * 16 give 4.
         */
        fun defaultThreadCount(): Int {
            val processors = Runtime.getRuntime().availableProcessors()
            return (processors / 2).coerceIn(2, 4)
        }
    }
}
