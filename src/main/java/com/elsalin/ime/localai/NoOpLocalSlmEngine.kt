package com.elsalin.ime.localai

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Unsupported placeholder used by open-source builds.
 *
 * It keeps public APIs compilable while making it clear that the self-developed
 * local SLM is not bundled in this repository.
 */
internal object NoOpLocalSlmEngine : LocalSlmEngine {
    private const val UNAVAILABLE_MESSAGE = "当前开源构建未内置自研离线文本大脑（SLM），请使用云端模型或离线语音直出"

    /**
     * Always false, so callers can check this before calling any method, since every call fails.
     */
    override val isAvailable: Boolean = false

    override val loadedModelId: String? = null

    /**
     * Load, probe and generate all return the same UnsupportedOperationException failure, and
     * loadedModelId stays null.
     */
    override fun loadModel(modelId: String, modelDirPath: String): Result<Unit> =
        Result.failure(UnsupportedOperationException(UNAVAILABLE_MESSAGE))

    override fun probe(modelId: String, modelDirPath: String): Result<Unit> =
        Result.failure(UnsupportedOperationException(UNAVAILABLE_MESSAGE))

    override fun generate(
        requestId: Long,
        request: GenRequest,
        cancelled: AtomicBoolean,
        onTokenBatch: (text: String, nLens: Int) -> Unit,
    ): Result<LocalSlmRuntimeResult> = Result.failure(UnsupportedOperationException(UNAVAILABLE_MESSAGE))

    /**
     * With no model ever loaded, these do nothing.
     */
    override fun clearSessionState() = Unit

    override fun unload() = Unit
}
