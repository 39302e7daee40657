/*
 * Runs on-device speech recognition through sherpa-onnx and keeps at most one loaded model, whose
 * native handles live in the engine's fields. All public entry points except the loaded-id getter
 * take one lock. Loading resolves the model files, frees the previous handles, then builds either
 * a streaming online recognizer or a whole-utterance offline recognizer, the latter with an
 * optional Silero VAD. Before transcribing, the engine reloads if the model id, directory or
 * transducer hotwords differ. It then routes by which recognizer exists: online models decode
 * incrementally, and offline ones decode VAD segments or one fully buffered clip. Raw 16-bit
 * little-endian PCM becomes floats with an odd byte carried between reads, and cancellation is
 * polled from a shared flag and returned as an IOException failure.
 */
package com.elsalin.ime.localai

import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineFireRedAsrCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineFunAsrNanoModelConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineQwen3AsrModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import com.elsalin.core.offline.AsrModelArch
import com.elsalin.core.offline.OfflineModelCatalog
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 基于 Sherpa-ONNX 的离线 ASR 引擎。
 *
 * 支持的模型拓扑：
 *   - OnlineTransducer（真流式，可选热词）
 *   - OnlineParaformer（真流式）
 *   - OfflineSenseVoice / OfflineParaformer / OfflineFireRedCtc / OfflineFunAsrNano / OfflineQwen3Asr
 *     （准流式：有 Silero VAD 时分段解码，无 VAD 时回退整段缓冲）
 *   - OnlineTransducer 的热词以临时文件形式写入 hotwordsFile。
 */
internal class SherpaOnnxLocalAsrEngine(
    private val threadCountProvider: () -> Int = { computeOptimalThreadCount() },
) : LocalAsrEngine {

    // Guards every recognizer, VAD, hotwords and model field below. Because each transcription
    // holds it for the whole session, a second session or load waits until the running one
    // returns.
    private val engineLock = Any()
    // Volatile so the unlocked loadedModelId getter sees the latest write. It is null whenever no
    // recognizer is usable, for example after unload, after a failed probe, or while
    // loadModelLocked is rebuilding.
    @Volatile
    private var currentModelId: String? = null
    // Written together with currentModelId under the lock. ensureLoadedForParamsLocked compares it
    // so that the same id in a different directory forces a reload.
    @Volatile
    private var currentModelDir: String? = null
    // The resolved file set of the loaded model. It is read and written only under engineLock,
    // which is why it needs no volatile, and it is cleared whenever the id is cleared.
    private var currentResolved: ResolvedAsrModelFiles? = null

    /** 在线流式 recognizer；与 [offlineRecognizer] 互斥。 */
    private var onlineRecognizer: OnlineRecognizer? = null
    /** 离线 recognizer（以整段 WAV / 单句送入）；与 [onlineRecognizer] 互斥。 */
    private var offlineRecognizer: OfflineRecognizer? = null
    /** 离线模型使用的 Silero VAD；模型目录内无 VAD 时为 null。 */
    private var sileroVad: Vad? = null

    /** 最近一次加载时使用的热词快照；热词变更时需重载 recognizer 方可生效。 */
    private var currentHotwordsContent: String = ""

    /** 当前活跃的热词临时文件句柄；卸载/下次 load 前删除。 */
    private var tempHotwordsFile: File? = null

    // Read without the lock. A caller may therefore see an id while a load or unload is in
    // progress on another thread.
    override val loadedModelId: String? get() = currentModelId

    // Always rebuilds the recognizer, even for the already loaded id, and uses no hotwords. A
    // later transducer transcription that carries hotwords will therefore reload once more,
    // because the cached hotwords content is empty.
    override fun loadModel(modelId: String, modelDirPath: String): Result<Unit> =
        synchronized(engineLock) {
            loadModelLocked(modelId, modelDirPath, hotwords = emptyList())
        }

    // Frees the native handles and the temp hotwords file, then clears the id, directory, resolved
    // files and hotwords snapshot. Calling it with nothing loaded is harmless and writes no log.
    override fun unload() {
        synchronized(engineLock) {
            releaseNativeHandlesLocked()
            // The id is captured before it is cleared so that the log line can name the model that
            // was actually unloaded.
            val unloadedModelId = currentModelId
            currentModelId = null
            currentModelDir = null
            currentResolved = null
            currentHotwordsContent = ""
            if (unloadedModelId != null) {
                LocalAiLog.i("SherpaOnnxLocalAsrEngine unloaded modelId=$unloadedModelId")
            }
        }
    }

    // Loads the model with no hotwords and runs one throwaway decode on silence, which proves the
    // native libraries and model files work before real audio arrives. On success the model stays
    // loaded for later calls. On any throw everything is torn down, so the next transcription must
    // reload.
    override fun probe(modelId: String, modelDirPath: String): Result<Unit> = synchronized(engineLock) {
        val loaded = loadModelLocked(modelId, modelDirPath, hotwords = emptyList())
        // A resolve or construction failure is returned as it is. loadModelLocked has already
        // cleaned up after itself in that case.
        if (loaded.isFailure) return@synchronized loaded
        try {
            // 8000 zero samples, which at 16000 Hz is half a second of silence.
            val silence = FloatArray(PROBE_SILENCE_SAMPLES)
            val onlineRec = onlineRecognizer
            val offlineRec = offlineRecognizer
            when {
                onlineRec != null -> {
                    val stream = onlineRec.createStream()
                    try {
                        stream.acceptWaveform(silence, DEFAULT_SAMPLE_RATE_HZ)
                        // Marking input finished lets the recognizer decode all buffered frames.
                        // Without it, isReady could stop early and leave frames undecoded.
                        stream.inputFinished()
                        while (onlineRec.isReady(stream)) {
                            onlineRec.decode(stream)
                        }
                        onlineRec.getResult(stream)
                    } finally {
                        stream.release()
                    }
                }
                // Offline models get one full decode of the silence. The VAD, if present, is then
                // fed one zero window between two resets, so its native code is exercised but no
                // probe state leaks into the first real session.
                offlineRec != null -> {
                    decodeOfflineSamples(offlineRec, silence, DEFAULT_SAMPLE_RATE_HZ)
                    sileroVad?.apply {
                        reset()
                        acceptWaveform(FloatArray(SILERO_VAD_WINDOW_SIZE))
                        reset()
                    }
                }
                else -> return@synchronized Result.failure(
                    IllegalStateException("模型加载后未生成有效 Recognizer: $modelId"),
                )
            }
            LocalAiLog.i("SherpaOnnxLocalAsrEngine probe succeeded: modelId=$modelId")
            Result.success(Unit)
        } catch (e: Throwable) {
            LocalAiLog.e("SherpaOnnxLocalAsrEngine probe failed: modelId=$modelId", e)
            // This mirrors unload, except that no log is written, so no half-initialised
            // recognizer remains marked as loaded after a failed probe.
            releaseNativeHandlesLocked()
            currentModelId = null
            currentModelDir = null
            currentResolved = null
            currentHotwordsContent = ""
            // Exceptions pass through unchanged. Other Throwables, such as an Error raised by
            // native code, are wrapped so that callers only ever receive an Exception in the
            // failure.
            Result.failure(if (e is Exception) e else IllegalStateException("离线语音模型探活失败: ${e.message}", e))
        }
    }

    // Transcribes a live PCM16LE byte stream until EOF. It streams partial text for online models,
    // and uses VAD segments or a single final decode for offline models. The returned text is the
    // concatenation of all finished segments.
    override fun transcribeStream(
        sessionId: Long,
        pcmStream: InputStream,
        params: AsrParams,
        cancelled: AtomicBoolean,
        onPartial: (partialText: String, fullText: String?) -> Unit,
    ): Result<LocalAsrRuntimeResult> {
        val startedAt = System.nanoTime()
        // The cancellation flag is checked before taking the lock, so an already cancelled session
        // does not queue behind a running one.
        if (cancelled.get()) {
            return Result.failure(IOException("ASR session cancelled (sid=$sessionId)"))
        }
        return synchronized(engineLock) {
            val hotwords = params.sanitizedHotwords
            // This may trigger a reload when hotwords change. It only does so for transducer
            // models, because other architectures always compare against empty hotwords content.
            val loaded = ensureLoadedForParamsLocked(params.modelId, params.modelDirPath, hotwords)
            if (loaded.isFailure) return@synchronized Result.failure(loaded.exceptionOrNull()!!)
            // A null, zero or negative sample rate falls back to 16000 Hz. Any positive rate is
            // passed through to the recognizer as given.
            val sampleRate = params.sampleRateHz?.takeIf { it > 0 } ?: DEFAULT_SAMPLE_RATE_HZ
            val onlineRec = onlineRecognizer
            val offlineRec = offlineRecognizer
            try {
                val text = when {
                    onlineRec != null -> runOnlineStreaming(
                        sessionId = sessionId,
                        recognizer = onlineRec,
                        pcmStream = pcmStream,
                        sampleRate = sampleRate,
                        cancelled = cancelled,
                        onPartial = onPartial,
                    )
                    offlineRec != null -> runOfflineQuasiStreaming(
                        sessionId = sessionId,
                        recognizer = offlineRec,
                        vad = sileroVad,
                        pcmStream = pcmStream,
                        sampleRate = sampleRate,
                        cancelled = cancelled,
                        onPartial = onPartial,
                    )
                    else -> return@synchronized Result.failure(
                        IllegalStateException("ASR 引擎未就绪: ${params.modelId}"),
                    )
                }
                // Cancellation that arrives after decoding has finished still discards the text,
                // so a cancelled session never reports success.
                if (cancelled.get()) {
                    return@synchronized Result.failure(IOException("ASR session cancelled (sid=$sessionId)"))
                }
                // Rounded down to whole milliseconds with a floor of 1. For example, 400,000 ns
                // would otherwise become 0 ms.
                val latencyMs = ((System.nanoTime() - startedAt) / 1_000_000L).coerceAtLeast(1L)
                Result.success(LocalAsrRuntimeResult(text = text, latencyMs = latencyMs, isMock = false))
            } catch (e: CancellationAbortException) {
                Result.failure(IOException("ASR session cancelled (sid=$sessionId)", e))
            } catch (e: Throwable) {
                // Any failure that happens after the flag is set, for example a stream closed by
                // the canceller, counts as cancellation and is not logged as an error.
                if (cancelled.get()) {
                    Result.failure(IOException("ASR session cancelled (sid=$sessionId)", e))
                } else {
                    LocalAiLog.e("SherpaOnnx transcribeStream failed (sid=$sessionId)", e)
                    Result.failure(if (e is Exception) e else IllegalStateException("离线语音转写失败: ${e.message}", e))
                }
            }
        }
    }

    // Reads the whole WAV file before taking the lock, so file parsing never blocks other
    // sessions. It then decodes with the file's own sample rate, not params.sampleRateHz.
    override fun transcribeFile(
        requestId: Long,
        wavPath: String,
        params: AsrParams,
        cancelled: AtomicBoolean,
        onPartial: (partialText: String, fullText: String?) -> Unit,
    ): Result<LocalAsrRuntimeResult> {
        val startedAt = System.nanoTime()
        if (cancelled.get()) {
            return Result.failure(IOException("File transcription cancelled (rid=$requestId)"))
        }
        // Parse failures are returned directly. The parser also receives the cancellation flag.
        val wav = SherpaOnnxWavParser.readWavFile(File(wavPath), cancelled).getOrElse { e ->
            return Result.failure(e)
        }
        if (cancelled.get()) {
            return Result.failure(IOException("File transcription cancelled (rid=$requestId)"))
        }
        return synchronized(engineLock) {
            val loaded = ensureLoadedForParamsLocked(
                modelId = params.modelId,
                modelDirPath = params.modelDirPath,
                hotwords = params.sanitizedHotwords,
            )
            if (loaded.isFailure) return@synchronized Result.failure(loaded.exceptionOrNull()!!)
            try {
                val onlineRec = onlineRecognizer
                val offlineRec = offlineRecognizer
                val text = when {
                    // Online models consume the file in fixed one-second slices through the same
                    // endpoint logic that live streaming uses.
                    onlineRec != null -> transcribeSamplesOnline(
                        recognizer = onlineRec,
                        samples = wav.samples,
                        sampleRate = wav.sampleRateHz,
                        cancelled = cancelled,
                        onPartial = onPartial,
                    )
                    // Offline models use VAD only for long 16 kHz files. Everything else is
                    // decoded in a single pass.
                    offlineRec != null -> transcribeSamplesOffline(
                        recognizer = offlineRec,
                        vad = sileroVad,
                        samples = wav.samples,
                        sampleRate = wav.sampleRateHz,
                        cancelled = cancelled,
                        onPartial = onPartial,
                    )
                    else -> return@synchronized Result.failure(
                        IllegalStateException("ASR 引擎未就绪: ${params.modelId}"),
                    )
                }
                if (cancelled.get()) {
                    return@synchronized Result.failure(IOException("File transcription cancelled (rid=$requestId)"))
                }
                val latencyMs = ((System.nanoTime() - startedAt) / 1_000_000L).coerceAtLeast(1L)
                Result.success(LocalAsrRuntimeResult(text = text, latencyMs = latencyMs, isMock = false))
            } catch (e: CancellationAbortException) {
                Result.failure(IOException("File transcription cancelled (rid=$requestId)", e))
            } catch (e: Throwable) {
                if (cancelled.get()) {
                    Result.failure(IOException("File transcription cancelled (rid=$requestId)", e))
                } else {
                    LocalAiLog.e("SherpaOnnx transcribeFile failed (rid=$requestId)", e)
                    Result.failure(if (e is Exception) e else IllegalStateException("离线文件转写失败: ${e.message}", e))
                }
            }
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 模型加载
    // ──────────────────────────────────────────────────────────────────────────

    private fun ensureLoadedForParamsLocked(
        modelId: String,
        modelDirPath: String,
        hotwords: List<String>,
    ): Result<Unit> {
        // Hotwords matter only for models that the catalog lists as online transducers. An id
        // missing from the catalog counts as a non-transducer, so its expected hotwords content is
        // empty.
        val descriptor = OfflineModelCatalog.findById(modelId)
        val isTransducer = descriptor?.asrArch == AsrModelArch.ONLINE_TRANSDUCER
        val expectedHotwords = if (isTransducer) {
            // The formatted text is compared with the snapshot from the last load. Even a change
            // in order or in formatting therefore causes a reload.
            SherpaOnnxHotwordsFormatter.formatHotwordsFileContent(hotwords)
        } else {
            ""
        }
        // A reload is required when the id or directory differs, when no recognizer exists (after
        // unload or a failed load), or when the transducer hotwords differ. Otherwise the existing
        // native handles are reused.
        val needReload =
            currentModelId != modelId ||
                currentModelDir != modelDirPath ||
                (onlineRecognizer == null && offlineRecognizer == null) ||
                currentHotwordsContent != expectedHotwords
        return if (!needReload) Result.success(Unit) else loadModelLocked(modelId, modelDirPath, hotwords)
    }

    // Resolves the model files first and returns on failure without touching the current model, so
    // a bad path leaves the previous model usable. Only after a successful resolve does it free
    // the old handles and build new ones. If construction throws, any handles already built are
    // freed and all model fields stay null.
    private fun loadModelLocked(
        modelId: String,
        modelDirPath: String,
        hotwords: List<String>,
    ): Result<Unit> {
        val resolved = SherpaOnnxModelFileResolver.resolveForModelId(modelId, modelDirPath)
            .getOrElse { e -> return Result.failure(e) }

        // Clearing all state before building means that any throw below leaves the engine unloaded
        // rather than pointing at a mix of old and new handles.
        releaseNativeHandlesLocked()
        currentModelId = null
        currentModelDir = null
        currentResolved = null
        currentHotwordsContent = ""

        // The provider result is clamped once more, so a custom provider returning 8 still yields
        // 4 threads and one returning 1 yields 2.
        val threads = threadCountProvider().coerceIn(2, 4)
        return runCatching {
            when (resolved) {
                is ResolvedAsrModelFiles.OnlineTransducer -> {
                    val hotwordsContent = SherpaOnnxHotwordsFormatter.formatHotwordsFileContent(hotwords)
                    // A temp file is written only when the formatted hotwords text is non-empty.
                    // It is stored in a field so that releaseNativeHandlesLocked can delete it on
                    // the next load or unload.
                    val hotFile = if (hotwordsContent.isNotEmpty()) writeTempHotwordsFile(hotwordsContent) else null
                    tempHotwordsFile = hotFile
                    val hotwordsFile = hotFile?.absolutePath ?: ""
                    // The modeling unit and BPE vocab are set only alongside a hotwords file. With
                    // hotwords and a vocab the unit is cjkchar+bpe, with hotwords alone it is
                    // cjkchar, and without hotwords both settings stay empty.
                    val modelingUnit = if (hotFile != null && resolved.bpeVocabPath != null) {
                        "cjkchar+bpe"
                    } else if (hotFile != null) {
                        // 有热词文件但无 BPE 词表时按纯中文字符建模
                        "cjkchar"
                    } else {
                        ""
                    }
                    val bpeVocab = if (hotFile != null && resolved.bpeVocabPath != null) {
                        resolved.bpeVocabPath
                    } else {
                        ""
                    }
                    // 80-dimensional features at 16000 Hz. Every architecture below uses the same
                    // feature setup.
                    val feat = FeatureConfig(sampleRate = DEFAULT_SAMPLE_RATE_HZ, featureDim = 80)
                    val model = OnlineModelConfig(
                        transducer = OnlineTransducerModelConfig(
                            encoder = resolved.encoderPath,
                            decoder = resolved.decoderPath,
                            joiner = resolved.joinerPath,
                        ),
                        numThreads = threads,
                        provider = "cpu",
                        tokens = resolved.tokensPath,
                        modelType = resolved.modelType,
                        modelingUnit = modelingUnit,
                        bpeVocab = bpeVocab,
                    )
                    // Endpoint detection is enabled so the streaming loops can commit a segment
                    // and reset the stream. Beam search with four active paths is selected only
                    // when a hotwords file exists; otherwise greedy search is used.
                    val recognizerConfig = OnlineRecognizerConfig(
                        featConfig = feat,
                        modelConfig = model,
                        enableEndpoint = true,
                        endpointConfig = buildDefaultEndpointConfig(),
                        decodingMethod = if (hotFile != null) "modified_beam_search" else "greedy_search",
                        maxActivePaths = 4,
                        hotwordsFile = hotwordsFile,
                        hotwordsScore = DEFAULT_HOTWORDS_SCORE,
                    )
                    onlineRecognizer = OnlineRecognizer(config = recognizerConfig)
                    // The snapshot is recorded only on this branch. For every other architecture
                    // it stays empty, which matches the empty expected value in
                    // ensureLoadedForParamsLocked.
                    currentHotwordsContent = hotwordsContent
                }
                is ResolvedAsrModelFiles.OnlineParaformer -> {
                    val feat = FeatureConfig(sampleRate = DEFAULT_SAMPLE_RATE_HZ, featureDim = 80)
                    val model = OnlineModelConfig(
                        paraformer = OnlineParaformerModelConfig(
                            encoder = resolved.encoderPath,
                            decoder = resolved.decoderPath,
                        ),
                        numThreads = threads,
                        provider = "cpu",
                        tokens = resolved.tokensPath,
                        modelType = "paraformer",
                    )
                    val recognizerConfig = OnlineRecognizerConfig(
                        featConfig = feat,
                        modelConfig = model,
                        enableEndpoint = true,
                        endpointConfig = buildDefaultEndpointConfig(),
                        decodingMethod = "greedy_search",
                    )
                    onlineRecognizer = OnlineRecognizer(config = recognizerConfig)
                }
                is ResolvedAsrModelFiles.OfflineSenseVoice -> {
                    val feat = FeatureConfig(sampleRate = DEFAULT_SAMPLE_RATE_HZ, featureDim = 80)
                    // The language is left empty and inverse text normalization is on. Tags of the
                    // form <|...|> that appear in the output are later removed by
                    // decodeOfflineSamples.
                    val model = OfflineModelConfig(
                        senseVoice = OfflineSenseVoiceModelConfig(
                            model = resolved.modelPath,
                            language = "",
                            useInverseTextNormalization = true,
                        ),
                        tokens = resolved.tokensPath,
                        numThreads = threads,
                        provider = "cpu",
                    )
                    val recognizerConfig = OfflineRecognizerConfig(
                        featConfig = feat,
                        modelConfig = model,
                        decodingMethod = "greedy_search",
                    )
                    offlineRecognizer = OfflineRecognizer(config = recognizerConfig)
                    // Each offline branch also tries to create a VAD from the resolved path. A
                    // null VAD means streaming input is buffered whole and decoded once.
                    sileroVad = createSileroVadIfPresent(resolved.sileroVadPath)
                }
                is ResolvedAsrModelFiles.OfflineParaformer -> {
                    val feat = FeatureConfig(sampleRate = DEFAULT_SAMPLE_RATE_HZ, featureDim = 80)
                    val model = OfflineModelConfig(
                        paraformer = OfflineParaformerModelConfig(model = resolved.modelPath),
                        tokens = resolved.tokensPath,
                        numThreads = threads,
                        provider = "cpu",
                        modelType = "paraformer",
                    )
                    val recognizerConfig = OfflineRecognizerConfig(
                        featConfig = feat,
                        modelConfig = model,
                        decodingMethod = "greedy_search",
                    )
                    offlineRecognizer = OfflineRecognizer(config = recognizerConfig)
                    sileroVad = createSileroVadIfPresent(resolved.sileroVadPath)
                }
                is ResolvedAsrModelFiles.OfflineFireRedCtc -> {
                    val feat = FeatureConfig(sampleRate = DEFAULT_SAMPLE_RATE_HZ, featureDim = 80)
                    val model = OfflineModelConfig(
                        fireRedAsrCtc = OfflineFireRedAsrCtcModelConfig(
                            model = resolved.modelPath,
                        ),
                        tokens = resolved.tokensPath,
                        numThreads = threads,
                        provider = "cpu",
                    )
                    val recognizerConfig = OfflineRecognizerConfig(
                        featConfig = feat,
                        modelConfig = model,
                        decodingMethod = "greedy_search",
                    )
                    offlineRecognizer = OfflineRecognizer(config = recognizerConfig)
                    sileroVad = createSileroVadIfPresent(resolved.sileroVadPath)
                }
                is ResolvedAsrModelFiles.OfflineFunAsrNano -> {
                    val feat = FeatureConfig(sampleRate = DEFAULT_SAMPLE_RATE_HZ, featureDim = 80)
                    // The model is given as separate encoder-adaptor, LLM, embedding and tokenizer
                    // files with ITN enabled. The tokens path is left empty for this architecture.
                    val model = OfflineModelConfig(
                        funasrNano = OfflineFunAsrNanoModelConfig(
                            encoderAdaptor = resolved.encoderAdaptorPath,
                            llm = resolved.llmPath,
                            embedding = resolved.embeddingPath,
                            tokenizer = resolved.tokenizerDirPath,
                            itn = true,
                        ),
                        tokens = "",
                        numThreads = threads,
                        provider = "cpu",
                    )
                    val recognizerConfig = OfflineRecognizerConfig(
                        featConfig = feat,
                        modelConfig = model,
                        decodingMethod = "greedy_search",
                    )
                    offlineRecognizer = OfflineRecognizer(config = recognizerConfig)
                    sileroVad = createSileroVadIfPresent(resolved.sileroVadPath)
                }
                is ResolvedAsrModelFiles.OfflineQwen3Asr -> {
                    val feat = FeatureConfig(sampleRate = DEFAULT_SAMPLE_RATE_HZ, featureDim = 80)
                    // The model is given as separate front-end, encoder, decoder and tokenizer
                    // paths. As with the previous branch, the tokens path is empty.
                    val model = OfflineModelConfig(
                        qwen3Asr = OfflineQwen3AsrModelConfig(
                            convFrontend = resolved.convFrontendPath,
                            encoder = resolved.encoderPath,
                            decoder = resolved.decoderPath,
                            tokenizer = resolved.tokenizerDirPath,
                        ),
                        tokens = "",
                        numThreads = threads,
                        provider = "cpu",
                    )
                    val recognizerConfig = OfflineRecognizerConfig(
                        featConfig = feat,
                        modelConfig = model,
                        decodingMethod = "greedy_search",
                    )
                    offlineRecognizer = OfflineRecognizer(config = recognizerConfig)
                    sileroVad = createSileroVadIfPresent(resolved.sileroVadPath)
                }
            }
            // The identity fields are set only after a recognizer has been built. If construction
            // throws, they keep the null values assigned above.
            currentModelId = modelId
            currentModelDir = modelDirPath
            currentResolved = resolved
            LocalAiLog.i(
                "SherpaOnnxLocalAsrEngine loaded modelId=$modelId, arch=${resolved.arch}, " +
                    "threads=$threads, hasVad=${sileroVad != null}, hotwords=${currentHotwordsContent.isNotEmpty()}",
            )
            Unit
        }.onFailure { e ->
            releaseNativeHandlesLocked()
            LocalAiLog.e("SherpaOnnxLocalAsrEngine failed to load modelId=$modelId", e)
        }.mapFailure { e ->
            if (e is Exception) e else IllegalStateException("离线 ASR 模型加载失败: ${e.message}", e)
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 推理路径
    // ──────────────────────────────────────────────────────────────────────────

    private fun runOnlineStreaming(
        sessionId: Long,
        recognizer: OnlineRecognizer,
        pcmStream: InputStream,
        sampleRate: Int,
        cancelled: AtomicBoolean,
        onPartial: (String, String) -> Unit,
    ): String {
        // One native stream holds the decoder state for the whole session. Endpoints reset it
        // instead of replacing it, and it is always released in the finally block.
        val stream = recognizer.createStream()
        try {
            val finalText = StringBuilder()
            val readBuffer = ByteArray(STREAM_READ_CHUNK_BYTES)
            // This carry pair holds the low byte of a sample that was split across two reads. It
            // is updated through the converter's callback after every read.
            var carryByte = false
            var carryLow = 0.toByte()
            var lastPublishedFull = ""
            var lastPublishedPartial = ""

            // Emits only when the committed text or the in-progress segment has changed, so
            // repeated identical decoder results do not flood the callback. The callback receives
            // the committed text first and the current segment second.
            fun decodeAndEmitIfChanged(currentPartial: String) {
                val full = finalText.toString()
                if (full == lastPublishedFull && currentPartial == lastPublishedPartial) return
                lastPublishedFull = full
                lastPublishedPartial = currentPartial
                onPartial(full, currentPartial)
            }

            while (true) {
                if (cancelled.get()) {
                    throw CancellationAbortException("sid=$sessionId")
                }
                val bytesRead = pcmStream.read(readBuffer)
                if (bytesRead < 0) break
                // A zero-byte read is retried. The loop ends only on EOF or cancellation.
                if (bytesRead == 0) continue
                if (cancelled.get()) {
                    throw CancellationAbortException("sid=$sessionId")
                }
                val chunk = pcm16LeBytesToFloats(
                    readBuffer,
                    bytesRead,
                    carryByte,
                    carryLow,
                ) { nextCarry, nextByte ->
                    carryByte = nextCarry
                    carryLow = nextByte
                }
                // Empty when the read delivered a single byte, which is held in the carry until
                // the next read.
                if (chunk.isEmpty()) continue
                stream.acceptWaveform(chunk, sampleRate)
                // Decoding continues while enough frames are queued. The flag is checked on every
                // step so that long backlogs can be cancelled promptly.
                while (recognizer.isReady(stream)) {
                    if (cancelled.get()) {
                        throw CancellationAbortException("sid=$sessionId")
                    }
                    recognizer.decode(stream)
                }
                val currentSeg = recognizer.getResult(stream).text.trim()
                // At an endpoint the segment is appended to the committed text and the stream is
                // reset, so the next utterance starts from an empty hypothesis. The partial text
                // then becomes empty.
                if (recognizer.isEndpoint(stream)) {
                    if (currentSeg.isNotEmpty()) {
                        appendSegmentText(finalText, currentSeg)
                    }
                    recognizer.reset(stream)
                    decodeAndEmitIfChanged("")
                } else {
                    decodeAndEmitIfChanged(currentSeg)
                }
            }

            if (cancelled.get()) {
                throw CancellationAbortException("sid=$sessionId")
            }
            // 0.4 s of silence is appended after EOF so the last frames can leave the decoder
            // before input is marked finished. That is 6400 samples at 16 kHz; the floor of 1600
            // applies only below 4000 Hz.
            val tailSamples = (sampleRate * STREAM_TAIL_SILENCE_SEC).toInt().coerceAtLeast(1600)
            stream.acceptWaveform(FloatArray(tailSamples), sampleRate)
            stream.inputFinished()
            while (recognizer.isReady(stream)) {
                if (cancelled.get()) {
                    throw CancellationAbortException("sid=$sessionId")
                }
                recognizer.decode(stream)
            }
            val finalSeg = recognizer.getResult(stream).text.trim()
            if (finalSeg.isNotEmpty()) {
                appendSegmentText(finalText, finalSeg)
            }
            val full = finalText.toString()
            // The final emit passes an empty partial. Because of the deduplication it is skipped
            // when the last endpoint already published the same text.
            if (full.isNotEmpty()) {
                decodeAndEmitIfChanged("")
            }
            return full
        } finally {
            runCatching { stream.release() }
        }
    }

    // Handles streaming input for offline recognizers. With a VAD at 16 kHz, speech segments are
    // decoded as the VAD closes them. Otherwise all audio is buffered up to a cap and decoded once
    // at EOF.
    private fun runOfflineQuasiStreaming(
        sessionId: Long,
        recognizer: OfflineRecognizer,
        vad: Vad?,
        pcmStream: InputStream,
        sampleRate: Int,
        cancelled: AtomicBoolean,
        onPartial: (String, String) -> Unit,
    ): String {
        // At 16000 Hz this is 1,920,000 samples, which bounds the buffered fallback.
        val maxBufferedSamples = sampleRate * MAX_BUFFERED_AUDIO_SEC
        val readBuffer = ByteArray(STREAM_READ_CHUNK_BYTES)
        var carryByte = false
        var carryLow = 0.toByte()

        // The VAD was built for 16000 Hz and fixed 512-sample windows. At any other rate the code
        // takes the buffered path, even when a VAD exists.
        if (vad != null && sampleRate == DEFAULT_SAMPLE_RATE_HZ) {
            val text = StringBuilder()
            // Up to 30 s of audio (480,000 samples at 16 kHz) is kept as a safety copy, used when
            // the VAD yields no text at all.
            val vadFallbackMaxSamples = VAD_FALLBACK_MAX_SEC * DEFAULT_SAMPLE_RATE_HZ
            val vadFallbackSamples = FloatArrayBuilder(DEFAULT_SAMPLE_RATE_HZ * 4)
            val vadWindow = FloatArray(SILERO_VAD_WINDOW_SIZE)
            var vadWindowSize = 0

            // Decodes and removes every segment the VAD has completed, appending the text and
            // reporting the running total each time. Segments with no samples are skipped.
            fun drainVadSegments() {
                while (!vad.empty()) {
                    if (cancelled.get()) {
                        throw CancellationAbortException("sid=$sessionId")
                    }
                    val segment = vad.front()
                    vad.pop()
                    if (segment.samples.isEmpty()) continue
                    val segText = decodeOfflineSamples(recognizer, segment.samples, DEFAULT_SAMPLE_RATE_HZ)
                    if (segText.isNotEmpty()) {
                        appendSegmentText(text, segText)
                        onPartial(text.toString(), "")
                    }
                }
            }

            try {
                while (true) {
                    if (cancelled.get()) {
                        throw CancellationAbortException("sid=$sessionId")
                    }
                    val bytesRead = pcmStream.read(readBuffer)
                    if (bytesRead < 0) break
                    if (bytesRead == 0) continue
                    if (cancelled.get()) {
                        throw CancellationAbortException("sid=$sessionId")
                    }
                    val chunk = pcm16LeBytesToFloats(
                        readBuffer,
                        bytesRead,
                        carryByte,
                        carryLow,
                    ) { nextCarry, nextByte ->
                        carryByte = nextCarry
                        carryLow = nextByte
                    }
                    if (chunk.isEmpty()) continue
                    // Audio is copied only while nothing has been recognised yet. Once a segment
                    // produces text the copy stops growing, because the fallback is used only when
                    // the final text is empty.
                    if (text.isEmpty() && vadFallbackSamples.size < vadFallbackMaxSamples) {
                        vadFallbackSamples.appendAll(
                            chunk,
                            0,
                            minOf(chunk.size, vadFallbackMaxSamples - vadFallbackSamples.size),
                        )
                    }
                    var offset = 0
                    // Incoming chunks are regrouped into exact 512-sample windows. A 1600-sample
                    // chunk that starts with an empty window, for instance, feeds three windows
                    // and leaves 64 samples waiting for the next read.
                    while (offset < chunk.size) {
                        val copyLen = minOf(
                            SILERO_VAD_WINDOW_SIZE - vadWindowSize,
                            chunk.size - offset,
                        )
                        System.arraycopy(chunk, offset, vadWindow, vadWindowSize, copyLen)
                        vadWindowSize += copyLen
                        offset += copyLen
                        if (vadWindowSize == SILERO_VAD_WINDOW_SIZE) {
                            vad.acceptWaveform(vadWindow)
                            drainVadSegments()
                            vadWindowSize = 0
                        }
                    }
                }

                if (cancelled.get()) {
                    throw CancellationAbortException("sid=$sessionId")
                }
                // The remaining partial window is padded with zeros to full size, because the VAD
                // only accepts whole windows. flush then closes any speech that is still open.
                if (vadWindowSize > 0) {
                    vadWindow.fill(0f, vadWindowSize, SILERO_VAD_WINDOW_SIZE)
                    vad.acceptWaveform(vadWindow)
                }
                vad.flush()
                drainVadSegments()

                // If the VAD found no usable speech, the buffered copy is decoded in one pass,
                // provided it holds at least 2400 samples (0.15 s).
                if (text.isEmpty() && vadFallbackSamples.size >= MIN_FALLBACK_SAMPLES) {
                    val fallbackText = decodeOfflineSamples(
                        recognizer,
                        vadFallbackSamples.toFloatArray(),
                        DEFAULT_SAMPLE_RATE_HZ,
                    )
                    if (fallbackText.isNotEmpty()) {
                        appendSegmentText(text, fallbackText)
                        onPartial(text.toString(), "")
                    }
                }
                return text.toString()
            } finally {
                // The VAD is shared across sessions, so it is reset even on error or cancellation.
                // Otherwise stale speech state would carry into the next session.
                runCatching { vad.reset() }
            }
        }

        // 无 VAD 或采样率非 16k 时回退：按整段缓冲，达到上限后不再继续缓冲以防 OOM。
        val buffer = FloatArrayBuilder(sampleRate * 4)
        // The stream is read to EOF even after the cap is reached. Samples beyond the cap are
        // dropped, so the decoded text covers only the first 120 seconds.
        while (true) {
            if (cancelled.get()) {
                throw CancellationAbortException("sid=$sessionId")
            }
            val bytesRead = pcmStream.read(readBuffer)
            if (bytesRead < 0) break
            if (bytesRead == 0) continue
            val chunk = pcm16LeBytesToFloats(
                readBuffer,
                bytesRead,
                carryByte,
                carryLow,
            ) { nextCarry, nextByte ->
                carryByte = nextCarry
                carryLow = nextByte
            }
            val room = maxBufferedSamples - buffer.size
            if (room > 0 && chunk.isNotEmpty()) {
                buffer.appendAll(chunk, 0, minOf(chunk.size, room))
            }
        }
        if (cancelled.get()) {
            throw CancellationAbortException("sid=$sessionId")
        }
        // Audio that is entirely empty returns an empty string without creating a decoder stream.
        // The partial callback fires at most once, with the final text.
        val fullSamples = buffer.toFloatArray()
        if (fullSamples.isEmpty()) return ""
        val text = decodeOfflineSamples(recognizer, fullSamples, sampleRate)
        if (text.isNotEmpty()) {
            onPartial(text, "")
        }
        return text
    }

    // Replays an in-memory file through an online recognizer in slices of sampleRate samples, with
    // a minimum of 8000 (one second at 16 kHz). It applies the same endpoint, reset and
    // tail-silence steps as live streaming, but without deduplicating the callbacks.
    private fun transcribeSamplesOnline(
        recognizer: OnlineRecognizer,
        samples: FloatArray,
        sampleRate: Int,
        cancelled: AtomicBoolean,
        onPartial: (String, String) -> Unit,
    ): String {
        if (samples.isEmpty()) return ""
        val stream = recognizer.createStream()
        try {
            val finalText = StringBuilder()
            val chunkSamples = sampleRate.coerceAtLeast(8000)
            var offset = 0
            while (offset < samples.size) {
                if (cancelled.get()) {
                    throw CancellationAbortException("file-online")
                }
                val end = minOf(offset + chunkSamples, samples.size)
                val chunk = samples.copyOfRange(offset, end)
                stream.acceptWaveform(chunk, sampleRate)
                while (recognizer.isReady(stream)) {
                    if (cancelled.get()) {
                        throw CancellationAbortException("file-online")
                    }
                    recognizer.decode(stream)
                }
                val currentSeg = recognizer.getResult(stream).text.trim()
                if (recognizer.isEndpoint(stream)) {
                    if (currentSeg.isNotEmpty()) {
                        appendSegmentText(finalText, currentSeg)
                    }
                    recognizer.reset(stream)
                    onPartial(finalText.toString(), "")
                } else if (currentSeg.isNotEmpty()) {
                    onPartial(finalText.toString(), currentSeg)
                }
                offset = end
            }
            if (cancelled.get()) {
                throw CancellationAbortException("file-online")
            }
            val tailSamples = (sampleRate * STREAM_TAIL_SILENCE_SEC).toInt().coerceAtLeast(1600)
            stream.acceptWaveform(FloatArray(tailSamples), sampleRate)
            stream.inputFinished()
            while (recognizer.isReady(stream)) {
                if (cancelled.get()) {
                    throw CancellationAbortException("file-online")
                }
                recognizer.decode(stream)
            }
            val finalSeg = recognizer.getResult(stream).text.trim()
            if (finalSeg.isNotEmpty()) {
                appendSegmentText(finalText, finalSeg)
            }
            val result = finalText.toString()
            if (result.isNotEmpty()) {
                onPartial(result, "")
            }
            return result
        } finally {
            runCatching { stream.release() }
        }
    }

    // Decodes an in-memory file with an offline recognizer. VAD segmentation is used only when a
    // VAD exists, the rate is 16000 Hz and the file is longer than 15 s (240,000 samples). Shorter
    // or other-rate files are decoded in one call.
    private fun transcribeSamplesOffline(
        recognizer: OfflineRecognizer,
        vad: Vad?,
        samples: FloatArray,
        sampleRate: Int,
        cancelled: AtomicBoolean,
        onPartial: (String, String) -> Unit,
    ): String {
        if (samples.isEmpty()) return ""
        if (vad != null && sampleRate == DEFAULT_SAMPLE_RATE_HZ && samples.size > sampleRate * LONG_FILE_VAD_THRESHOLD_SEC) {
            val finalText = StringBuilder()
            val window = SILERO_VAD_WINDOW_SIZE
            // The VAD is reset first, so that leftovers from an earlier session cannot be emitted
            // as segments of this file.
            vad.reset()
            try {
                var offset = 0
                while (offset < samples.size) {
                    if (cancelled.get()) {
                        throw CancellationAbortException("file-offline-vad")
                    }
                    val end = minOf(offset + window, samples.size)
                    // Full windows are copied as they are. The last, shorter slice is copied into
                    // a zeroed 512-sample array, which pads its tail with silence.
                    val chunk = if (end - offset == window) {
                        samples.copyOfRange(offset, end)
                    } else {
                        FloatArray(window).apply { System.arraycopy(samples, offset, this, 0, end - offset) }
                    }
                    offset = end
                    vad.acceptWaveform(chunk)
                    while (!vad.empty()) {
                        if (cancelled.get()) {
                            throw CancellationAbortException("file-offline-vad")
                        }
                        val segment = vad.front()
                        vad.pop()
                        val segText = decodeOfflineSamples(recognizer, segment.samples, DEFAULT_SAMPLE_RATE_HZ)
                        if (segText.isNotEmpty()) {
                            appendSegmentText(finalText, segText)
                            onPartial(finalText.toString(), "")
                        }
                    }
                }
                vad.flush()
                while (!vad.empty()) {
                    if (cancelled.get()) {
                        throw CancellationAbortException("file-offline-vad")
                    }
                    val segment = vad.front()
                    vad.pop()
                    val segText = decodeOfflineSamples(recognizer, segment.samples, DEFAULT_SAMPLE_RATE_HZ)
                    if (segText.isNotEmpty()) {
                        appendSegmentText(finalText, segText)
                        onPartial(finalText.toString(), "")
                    }
                }
                // If the VAD produced no text, the whole file is decoded in one pass. Unlike the
                // streaming fallback there is no minimum or maximum length here.
                if (finalText.isEmpty()) {
                    val fallbackText = decodeOfflineSamples(recognizer, samples, sampleRate)
                    if (fallbackText.isNotEmpty()) {
                        appendSegmentText(finalText, fallbackText)
                        onPartial(finalText.toString(), "")
                    }
                }
                return finalText.toString()
            } finally {
                runCatching { vad.reset() }
            }
        }
        if (cancelled.get()) {
            throw CancellationAbortException("file-offline")
        }
        val text = decodeOfflineSamples(recognizer, samples, sampleRate)
        if (text.isNotEmpty()) {
            onPartial(text, "")
        }
        return text
    }

    // Creates a fresh stream for every call, so segments never share decoder state. Tags of the
    // form <|...|> are removed and the text is trimmed; for example, "<|en|> hi " becomes "hi".
    // Empty input returns an empty string without touching the recognizer.
    private fun decodeOfflineSamples(
        recognizer: OfflineRecognizer,
        samples: FloatArray,
        sampleRate: Int,
    ): String {
        if (samples.isEmpty()) return ""
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples, sampleRate)
            recognizer.decode(stream)
            val result = recognizer.getResult(stream)
            return SENSE_VOICE_TAG_REGEX.replace(result.text, "").trim()
        } finally {
            runCatching { stream.release() }
        }
    }

    // Returns null for a null or blank path, a path that is not a regular file, or an empty file.
    // A constructor failure is logged and also returns null, so offline models still work, only
    // without segmentation.
    private fun createSileroVadIfPresent(vadPath: String?): Vad? {
        if (vadPath.isNullOrBlank()) return null
        val vadFile = File(vadPath)
        if (!vadFile.isFile || vadFile.length() <= 0L) return null
        return runCatching {
            // The threshold is 0.5. Speech segments need at least 0.25 s of speech, close after
            // 0.5 s of silence and are capped at 15 s. The window matches the 512-sample windows
            // built by the callers.
            val sileroVadConfig = SileroVadModelConfig(
                model = vadPath,
                threshold = 0.5f,
                minSilenceDuration = 0.5f,
                minSpeechDuration = 0.25f,
                windowSize = SILERO_VAD_WINDOW_SIZE,
                maxSpeechDuration = 15.0f,
            )
            val vadModelConfig = VadModelConfig(
                sileroVadModelConfig = sileroVadConfig,
                sampleRate = DEFAULT_SAMPLE_RATE_HZ,
                numThreads = 1,
                provider = "cpu",
                debug = false,
            )
            Vad(config = vadModelConfig)
        }.getOrElse { e ->
            LocalAiLog.w("Failed to initialize Silero VAD at $vadPath; falling back to buffered offline ASR", e)
            null
        }
    }

    // There are three endpoint rules. Rule 1 fires after 2.4 s of trailing silence even when no
    // speech was heard; rule 2 fires after 1.2 s of silence once speech has occurred; rule 3
    // forces a cut once an utterance reaches 20 s.
    private fun buildDefaultEndpointConfig(): EndpointConfig =
        EndpointConfig(
            rule1 = EndpointRule(
                mustContainNonSilence = false,
                minTrailingSilence = 2.4f,
                minUtteranceLength = 0.0f,
            ),
            rule2 = EndpointRule(
                mustContainNonSilence = true,
                minTrailingSilence = 1.2f,
                minUtteranceLength = 0.0f,
            ),
            rule3 = EndpointRule(
                mustContainNonSilence = false,
                minTrailingSilence = 0.0f,
                minUtteranceLength = 20.0f,
            ),
        )

    // Each release is wrapped separately, so one failing native release does not keep the rest
    // from being freed or the fields from being nulled. The model id fields are left to the
    // caller.
    private fun releaseNativeHandlesLocked() {
        onlineRecognizer?.let { runCatching { it.release() } }
        onlineRecognizer = null
        offlineRecognizer?.let { runCatching { it.release() } }
        offlineRecognizer = null
        sileroVad?.let { runCatching { it.release() } }
        sileroVad = null
        tempHotwordsFile?.let { runCatching { it.delete() } }
        tempHotwordsFile = null
    }

    private fun writeTempHotwordsFile(content: String): File {
        // Created in the JVM's default temp directory with a unique name. It is deleted through
        // tempHotwordsFile on the next release.
        val file = File.createTempFile("typefree_asr_hotwords_", ".txt")
        file.writeText(content, Charsets.UTF_8)
        return file
    }

    // Used only inside this engine to abort the decoding loops. The public methods turn it into an
    // IOException failure.
    private class CancellationAbortException(message: String) : RuntimeException(message)

    // Rewrites only the failure value and leaves a success unchanged.
    private fun <T> Result<T>.mapFailure(transform: (Throwable) -> Throwable): Result<T> =
        fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(transform(it)) },
        )

    companion object {
        // Used for the feature extractor, the VAD, the probe and as the fallback stream rate. It
        // also gates the VAD paths, which run only at exactly this rate.
        const val DEFAULT_SAMPLE_RATE_HZ: Int = 16000
        // Score passed to the transducer together with the hotwords file. It has no effect when no
        // file is written.
        const val DEFAULT_HOTWORDS_SCORE: Float = 1.5f
        // 3200 bytes per read is 1600 samples, which is 0.1 s at 16 kHz.
        const val STREAM_READ_CHUNK_BYTES: Int = 3200

        /** 在线识别在 EOF 后注入的静音尾巴长度（秒），用于 flush 最后一段结果。 */
        private const val STREAM_TAIL_SILENCE_SEC: Float = 0.4f

        /** 无 VAD 时离线准流式 ASR 累积样本上限（秒）；达到后停止继续缓冲，用于防 OOM。 */
        private const val MAX_BUFFERED_AUDIO_SEC: Int = 120

        /** VAD 未切出任何文本时，整段回退解码所需的最小样本数（约 0.15 秒）。 */
        private const val MIN_FALLBACK_SAMPLES: Int = 2400

        // Files above this many seconds at 16 kHz are split by the VAD before decoding; shorter
        // ones are decoded whole.
        private const val LONG_FILE_VAD_THRESHOLD_SEC: Int = 15
        // Upper bound, in seconds, on the safety copy kept for the streaming VAD fallback.
        private const val VAD_FALLBACK_MAX_SEC: Int = 30
        // One VAD window, which is 32 ms at 16 kHz. Callers always pass arrays of exactly this
        // length.
        const val SILERO_VAD_WINDOW_SIZE: Int = 512

        /** Probe 时送入的静音样本数（约 0.5 秒）。 */
        const val PROBE_SILENCE_SAMPLES: Int = 8000

        // Matches any <|...|> token whose inner text contains no '|' or '>'.
        private val SENSE_VOICE_TAG_REGEX = Regex("<\\|[^|>]+\\|>")

        /** 取可用核数的一半，限制在 2~4。 */
        internal fun computeOptimalThreadCount(availableProcessors: Int = Runtime.getRuntime().availableProcessors()): Int =
            (availableProcessors / 2).coerceIn(2, 4)

        /**
         * 将 PCM16LE 字节中的有效区间转换为归一化 [FloatArray]。
         * @param bytes 输入字节数组，只读取前 [length] 字节。
         * @param length 本次 read 返回的字节数（可为 0）。
         * @param hasCarryByte 是否携带上一 chunk 尾部半个采样字节。
         * @param carryByte 携带字节的低字节值（当 hasCarryByte=true）。
         * @param updateCarry 回调：新的 carry 状态 `(hasCarry, carryLow)`。
         * @return 归一化后的 chunk 数据；可能为空。
         */
        internal fun pcm16LeBytesToFloats(
            bytes: ByteArray,
            length: Int,
            hasCarryByte: Boolean,
            carryByte: Byte,
            updateCarry: (Boolean, Byte) -> Unit,
        ): FloatArray {
            // A zero or negative length passes the current carry through unchanged and yields no
            // samples.
            if (length <= 0) {
                updateCarry(hasCarryByte, carryByte)
                return FloatArray(0)
            }
            // The count includes the carried byte. For example, a carry plus 3 new bytes is 4
            // bytes, so 2 samples.
            val totalBytes = (if (hasCarryByte) 1 else 0) + length
            val sampleCount = totalBytes / 2
            // This happens only when one byte arrives with no carry. That byte becomes the carry
            // for the next call.
            if (sampleCount == 0) {
                updateCarry(true, bytes[0])
                return FloatArray(0)
            }
            val shorts = FloatArray(sampleCount)
            var byteOffset = 0
            var sampleIndex = 0
            // The carried byte is the low half and the first new byte the high half, which keeps
            // the little-endian pairing across reads.
            if (hasCarryByte) {
                val lo = carryByte.toInt() and 0xff
                val hi = (bytes[0].toInt() and 0xff) shl 8
                // The signed 16-bit value is divided by 32768, so 0x7FFF maps to about 0.99997 and
                // 0x8000 maps to -1.0.
                shorts[sampleIndex++] = ((hi or lo).toShort()) / 32768f
                byteOffset = 1
            }
            // Walks whole byte pairs. With 3 bytes and no carry, one sample comes from bytes 0 and
            // 1, and byte 2 is left over.
            while (byteOffset + 1 < length) {
                val lo = bytes[byteOffset].toInt() and 0xff
                val hi = (bytes[byteOffset + 1].toInt() and 0xff) shl 8
                shorts[sampleIndex++] = ((hi or lo).toShort()) / 32768f
                byteOffset += 2
            }
            // A leftover odd byte is handed back as the new carry; otherwise the carry is cleared.
            // The next call's count then matches exactly.
            if (byteOffset < length) {
                updateCarry(true, bytes[byteOffset])
            } else {
                updateCarry(false, 0)
            }
            return shorts
        }

        /** 拼接流式最终文本段：仅在 ASCII 字母数字间插空格。*/
        internal fun appendSegmentText(builder: StringBuilder, segment: String) {
            val trimmed = segment.trim()
            if (trimmed.isEmpty()) return
            // A space is inserted only when both sides of the join are ASCII letters or digits. So
            // "hello" plus "world" gives "hello world", while CJK text or punctuation joins with
            // no space.
            if (builder.isNotEmpty() && builder.last().isAsciiAlphaNum() && trimmed.first().isAsciiAlphaNum()) {
                builder.append(' ')
            }
            builder.append(trimmed)
        }

        private fun Char.isAsciiAlphaNum(): Boolean =
            this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9'
    }
}
