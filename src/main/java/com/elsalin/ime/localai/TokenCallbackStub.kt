/*
 * Adapts ITokenCallback.Stub, the binder-receiving side, to three Kotlin lambdas. Each incoming
 * token batch, completion or error is forwarded as is.
 */
package com.elsalin.ime.localai

internal class TokenCallbackStub(
    private val onTokenBatchCb: (Long, String?, Int, Long) -> Unit,
    private val onCompletedCb: (Long, String?, Long, Long, Long, Int) -> Unit,
    private val onErrorCb: (Long, Int, String?, Long) -> Unit,
) : ITokenCallback.Stub() {
    /**
     * For remote calls this runs on a binder thread. Checks on rid or generation are left to the
     * lambda.
     */
    override fun onTokenBatch(rid: Long, tokenChunk: String?, tokenCount: Int, generation: Long) {
        onTokenBatchCb(rid, tokenChunk, tokenCount, generation)
    }

    /**
     * The timing and count values are passed through without checks, in the same order they
     * arrive.
     */
    override fun onCompleted(rid: Long, fullText: String?, generation: Long, ttftMs: Long, totalMs: Long, totalTokens: Int) {
        onCompletedCb(rid, fullText, generation, ttftMs, totalMs, totalTokens)
    }

    override fun onError(rid: Long, errorCode: Int, message: String?, generation: Long) {
        onErrorCb(rid, errorCode, message, generation)
    }
}
