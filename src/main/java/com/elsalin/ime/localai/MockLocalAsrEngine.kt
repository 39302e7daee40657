/*
 * Simulates an on-device speech recognizer without running a model, for exercising the streaming
 * contract and model probing. loadModel checks the model directory and records the model id and
 * path in two volatile fields; unload clears them. probe calls loadModel and then checks for a
 * marker file. Both transcribe methods load the model on demand when the requested id differs from
 * the recorded one. transcribeStream reads PCM in fixed-size chunks, emits fake partial text, and
 * checks the cancel flag at several points; transcribeFile returns text built from the file's name
 * and size.
 */
package com.elsalin.ime.localai

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 文件职责：本地 Demo ASR 引擎 Mock 实现（无真实模型推理），按流式契约输出伪中间/最终结果，便于联调与探活。
 *
 * - 模型目录校验：目录不存在、为空或缺少非空文件时返回 Result.failure(IOException)；
 * - 探活：模型目录中存在 ".probe_fail" 哨兵文件时视为当前设备/模型组合不兼容；
 * - 流读异常 / interrupted 返回 Result.failure；
 * - 取消分支返回 Result.failure(IOException)。
 *
 * 构造参数 [chunkDelayMs]：每处理一个 PCM 块后的模拟延迟（毫秒），默认 0 不延迟。
 */
class MockLocalAsrEngine(
    private val chunkDelayMs: Long = 0L,
) : LocalAsrEngine {

    /** 当前已加载的模型标识 */
    @Volatile
    private var currentModelId: String? = null

    /** 当前已加载的模型目录路径 */
    @Volatile
    private var currentModelDir: String? = null

    /** 当前已加载模型标识（供调用方判定是否需切换模型）。 */
    override val loadedModelId: String?
        get() = currentModelId

    /**
     * 加载（或切换）模型文件。
     *
     * Mock 实现：校验 modelDirPath 存在且非空，即写入状态，不实际加载权重。
     */
    override fun loadModel(modelId: String, modelDirPath: String): Result<Unit> {
        // A failed validation returns before any field is written, so the previously loaded model
        // stays current.
        val validation = validateModelDirectory(modelId, modelDirPath)
        if (validation.isFailure) return validation
        currentModelId = modelId
        currentModelDir = modelDirPath
        LocalAiLog.i("MockLocalAsrEngine loaded modelId=$modelId")
        return Result.success(Unit)
    }

    /**
     * 卸载已加载的模型。
     *
     * Mock 实现：清空标识并打日志。
     */
    override fun unload() {
        // The old id is captured first so the log is written only if something was loaded;
        // unloading an empty engine does nothing visible.
        val previous = currentModelId
        currentModelId = null
        currentModelDir = null
        if (previous != null) {
            LocalAiLog.i("MockLocalAsrEngine unloaded modelId=$previous")
        }
    }

    /**
     * 模型下载/导入后的引擎侧探活。
     *
     * 先加载目标模型（或切换），再检查模型目录中的探活失败哨兵文件；
     * 存在哨兵时卸载模型并返回 Result.failure。
     */
    override fun probe(modelId: String, modelDirPath: String): Result<Unit> {
        // Even when probing succeeds, the engine is left switched to this model; a load failure
        // returns before the marker check.
        val loaded = loadModel(modelId, modelDirPath)
        if (loaded.isFailure) return loaded

        val dir = File(modelDirPath)
        // validateModelDirectory ignores the marker file, so a directory holding only the marker
        // fails as empty rather than reaching this check.
        if (File(dir, PROBE_FAIL_MARKER).exists()) {
            unload()
            return Result.failure(
                IllegalStateException("模拟探活失败：设备不支持该模型 ($modelId)"),
            )
        }
        return Result.success(Unit)
    }

    /**
     * 流式转写：读取 PCM 字节流，伪分段产出中间结果与最终文本，支持取消。
     *
     * 行为契约：
     * - cancelled 为 true 时返回 Result.failure(IOException)。
     * - onPartial(sanitizedSoFar, displayStatus) 在流过程中被调用多次，推动 UI 实时更新。
     * - 按需加载/切换模型：调用前检查 currentModelId == params.modelId，不一致则 loadModel。
     */
    override fun transcribeStream(
        sessionId: Long,
        pcmStream: InputStream,
        params: AsrParams,
        cancelled: AtomicBoolean,
        onPartial: (sanitizedPartial: String, displayStatus: String?) -> Unit,
    ): Result<LocalAsrRuntimeResult> {
        val startNanos = System.nanoTime()

        // 按需加载模型
        if (currentModelId != params.modelId) {
            val loaded = loadModel(params.modelId, params.modelDirPath)
            // isFailure guarantees a non-null exception; it is rewrapped because the result type
            // differs from loadModel's Result<Unit>.
            if (loaded.isFailure) return Result.failure(loaded.exceptionOrNull()!!)
        }

        val buffer = ByteArray(PCM_CHUNK_BYTES)
        var totalBytes = 0L
        var chunkCount = 0
        val partialText = StringBuilder()

        try {
            while (true) {
                // Cancellation is checked before every read, so a cancelled session stops before
                // consuming more input.
                if (cancelled.get()) {
                    return Result.failure(IOException("ASR session cancelled (sid=$sessionId)"))
                }

                val read = pcmStream.read(buffer)
                if (read < 0) break
                // A zero-byte read is skipped without counting a chunk.
                if (read == 0) continue

                totalBytes += read
                // chunkCount counts reads rather than full 6400-byte blocks, so a short read still
                // advances it.
                chunkCount++

                val delay = chunkDelayMs
                if (delay > 0) {
                    Thread.sleep(delay)
                }
                // Checking again after the delay keeps a cancel that arrives during the sleep from
                // producing another partial.
                if (cancelled.get()) {
                    return Result.failure(IOException("ASR session cancelled (sid=$sessionId)"))
                }

                // 每 4 个 chunk 追加一段中间结果
                if (chunkCount % 4 == 0) {
                    // Only the first hotword is used, wrapped in parentheses: on chunk 4 with
                    // hotword "abc", the text becomes "离线语音片段1(abc)".
                    val hotwordTag = params.sanitizedHotwords.firstOrNull()
                        ?.let { "(${it})" }
                        .orEmpty()
                    // Segments are joined with a full-width comma, so chunk 8 appends
                    // "，离线语音片段2(abc)". On chunks 5 to 7 the status reads sentence 5/4+1 = 2.
                    if (partialText.isNotEmpty()) partialText.append('，')
                    partialText.append("离线语音片段${chunkCount / 4}$hotwordTag")
                    onPartial(partialText.toString(), "")
                } else {
                    // displayStatus 按中间态推进
                    onPartial(partialText.toString(), "正在识别第${chunkCount / 4 + 1}句")
                }
            }
        } catch (e: InterruptedException) {
            // The interrupt flag is restored so callers further up can still see the interruption.
            Thread.currentThread().interrupt()
            return Result.failure(IOException("ASR stream interrupted", e))
        } catch (e: Exception) {
            // A read error that occurs after cancellation is reported as a cancellation, with the
            // original error as its cause.
            if (cancelled.get()) {
                return Result.failure(IOException("ASR session cancelled (sid=$sessionId)", e))
            }
            return Result.failure(e)
        }

        // A cancel that lands after end of stream still discards the result.
        if (cancelled.get()) {
            return Result.failure(IOException("ASR session cancelled (sid=$sessionId)"))
        }

        // Latency is floored at 1 ms, so a very fast run never reports 0.
        val latencyMs = ((System.nanoTime() - startNanos) / 1_000_000L).coerceAtLeast(1L)
        // Duration assumes two bytes per sample, and the rate is floored at 8000. For example,
        // 32000 bytes at 16000 Hz gives 1.0 s.
        val durationSeconds = totalBytes.toDouble() / (params.sampleRateHz.coerceAtLeast(8000) * 2.0)
        // An empty stream yields "". With fewer than four chunks there is no partial text, so a
        // duration string is used instead: 19200 bytes at 16000 Hz gives "离线模拟转写(0.6s)", plus the
        // first hotword.
        val finalText = if (totalBytes == 0L) {
            ""
        } else if (partialText.isNotEmpty()) {
            partialText.toString()
        } else {
            val tail = params.sanitizedHotwords.firstOrNull()?.let { " $it" }.orEmpty()
            "离线模拟转写(${"%.1f".format(durationSeconds)}s)$tail".trim()
        }

        // Mock output is always flagged as such.
        return Result.success(
            LocalAsrRuntimeResult(
                text = finalText,
                latencyMs = latencyMs,
                isMock = true,
            ),
        )
    }

    override fun transcribeFile(
        requestId: Long,
        wavPath: String,
        params: AsrParams,
        cancelled: AtomicBoolean,
        onPartial: (sanitizedPartial: String, displayStatus: String?) -> Unit,
    ): Result<LocalAsrRuntimeResult> {
        val startNanos = System.nanoTime()

        // 检查取消状态
        if (cancelled.get()) {
            return Result.failure(IOException("File transcription cancelled (rid=$requestId)"))
        }

        // 检查 WAV 文件是否存在且非空
        val wavFile = File(wavPath)
        // Directories and zero-length files are rejected before any model load is attempted.
        if (!wavFile.isFile || wavFile.length() <= 0L) {
            return Result.failure(IOException("音频文件不存在或为空: $wavPath"))
        }

        // 按需加载/切换模型
        if (currentModelId != params.modelId) {
            val loaded = loadModel(params.modelId, params.modelDirPath)
            if (loaded.isFailure) return Result.failure(loaded.exceptionOrNull()!!)
        }

        // 再次检查取消状态（模型加载过程中可能被取消）
        if (cancelled.get()) {
            // The second check covers a cancel that arrived during validation or loading.
            return Result.failure(IOException("File transcription cancelled (rid=$requestId)"))
        }

        // The audio content is never read; only the file name and byte length appear in the text.
        val resultText = "离线文件转写(${wavFile.name}, ${wavFile.length()}B)"

        // 模拟中间结果推送
        onPartial(resultText, "")

        val latencyMs = ((System.nanoTime() - startNanos) / 1_000_000L).coerceAtLeast(1L)
        return Result.success(
            LocalAsrRuntimeResult(
                text = resultText,
                latencyMs = latencyMs,
                isMock = true,
            ),
        )
    }

    /**
     * 校验模型目录：非空 id、目录存在、至少含一个非空文件（哨兵文件除外）。
     */
    private fun validateModelDirectory(modelId: String, modelDirPath: String): Result<Unit> {
        if (modelId.isBlank()) {
            return Result.failure(IllegalArgumentException("modelId 不能为空"))
        }
        val dir = File(modelDirPath)
        if (!dir.exists() || !dir.isDirectory) {
            return Result.failure(IOException("模型目录不存在: $modelDirPath"))
        }
        // If listFiles returns null, for example on an I/O error, the comparison to true makes
        // this false. The marker file does not count as a weight.
        val hasWeight = dir.listFiles()?.any { it.isFile && it.length() > 0L && it.name != PROBE_FAIL_MARKER } == true
        if (!hasWeight) {
            return Result.failure(IOException("模型目录为空或缺少权重文件: $modelDirPath"))
        }
        return Result.success(Unit)
    }

    /**
     * PCM_CHUNK_BYTES sets the buffer size for each read in transcribeStream.
     */
    companion object {
        /** PCM 单次读取的字节数 */
        const val PCM_CHUNK_BYTES = 6400

        /** 探活失败哨兵文件名 */
        const val PROBE_FAIL_MARKER = ".probe_fail"
    }
}
