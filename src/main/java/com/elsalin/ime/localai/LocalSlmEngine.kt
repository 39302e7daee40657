/*
 * Declares a non-suspending contract, returning Result where it can fail, for probing, loading,
 * unloading and running an on-device model.
 */
package com.elsalin.ime.localai

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 端侧 SLM 推理接口。
 */
interface LocalSlmEngine {
  val isAvailable: Boolean
  val loadedModelId: String?

  fun probe(modelId: String, modelDirPath: String): Result<Unit>

  fun loadModel(modelId: String, modelDirPath: String): Result<Unit>

  fun unload()

  fun clearSessionState()

  /**
   * The caller passes the cancelled flag, and text arrives in batches via onTokenBatch, each
   * tagged with a sequence number.
   */
  fun generate(
    requestId: Long,
    request: GenRequest,
    cancelled: AtomicBoolean,
    onTokenBatch: (text: String, seq: Int) -> Unit,
  ): Result<LocalSlmRuntimeResult>
}
