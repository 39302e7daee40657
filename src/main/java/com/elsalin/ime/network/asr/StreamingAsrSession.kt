package com.elsalin.ime.network.asr

import kotlinx.coroutines.flow.StateFlow

/**
 * 流式 ASR 会话抽象（录音时推送音频、并监听实时识别文本）。
 */
interface StreamingAsrSession {
    /** ASR 会话内累计的识别文本 */
    val partialText: StateFlow<String>

    /**
     * 带流式分类语义的实时转写状态。默认由 [partialText] 派生。
     */
    val transcript: StateFlow<LiveTranscript>
        get() = DerivedInterimTranscriptStateFlow(partialText)

    /** 单段音频字节：PCM16LE */
    fun sendPcmFrame(pcm16Le: ByteArray)

    /** 等待 ASR 端最终结果并返回最终累计文本 */
    suspend fun finishAndAwaitFinal(timeoutMs: Long = 2400L): Result<String>

    /**
     * 开启下一段口述前清掉会话内已累计的前缀。
     * 不支持前缀维护的会话默认 no-op。
     */
    fun resetPrefix() {}

    /**
     * Unlike finishAndAwaitFinal, this neither suspends nor returns a Result, so it gives back no
     * final text.
     */
    fun cancel()
}
