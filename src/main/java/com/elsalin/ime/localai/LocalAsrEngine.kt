/*
 * Defines the contract for an offline speech recognizer. A model is probed or loaded from a
 * directory, and a WAV file or a PCM stream is transcribed with partial-text callbacks and a
 * caller-owned cancel flag. Every operation except unload reports its outcome through Result.
 */
package com.elsalin.ime.localai

import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 离线 ASR 引擎统一接口。
 */
interface LocalAsrEngine {
    val loadedModelId: String?

    fun probe(modelId: String, modelDirPath: String): Result<Unit>

    fun loadModel(modelId: String, modelDirPath: String): Result<Unit>

    /**
     * The caller keeps the cancelled flag and may set it from another thread while this call runs.
     * onPartial receives interim text together with an optional language code.
     */
    fun transcribeFile(
        requestId: Long,
        wavPath: String,
        params: AsrParams,
        cancelled: AtomicBoolean,
        onPartial: (partial: String, language: String?) -> Unit
    ): Result<LocalAsrRuntimeResult>

    fun transcribeStream(
        sessionId: Long,
        pcmStream: InputStream,
        params: AsrParams,
        cancelled: AtomicBoolean,
        onPartial: (partial: String, language: String?) -> Unit
    ): Result<LocalAsrRuntimeResult>

    fun unload()
}
