/*
 * Adapts IAsrCallback.Stub, the binder-receiving side of the ASR callback, to three Kotlin lambdas
 * that get every argument unchanged.
 */
package com.elsalin.ime.localai

internal class AsrCallbackStub(
    private val onPartialCb: (Long, String?, String?, Long) -> Unit,
    private val onFinalCb: (Long, String?, Long, Long) -> Unit,
    private val onErrorCb: (Long, Int, String?, Long) -> Unit,
) : IAsrCallback.Stub() {
    /**
     * For remote calls these run on a binder thread, and nothing filters by sid or generation
     * before the lambda.
     */
    override fun onPartial(sid: Long, finalizedText: String?, interimText: String?, generation: Long) {
        onPartialCb(sid, finalizedText, interimText, generation)
    }

    override fun onFinal(sid: Long, fullText: String?, generation: Long, latencyMs: Long) {
        onFinalCb(sid, fullText, generation, latencyMs)
    }

    override fun onError(sid: Long, errorCode: Int, message: String?, generation: Long) {
        onErrorCb(sid, errorCode, message, generation)
    }
}
