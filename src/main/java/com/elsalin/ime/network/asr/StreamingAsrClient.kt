/*
 * Defines how a streaming recognizer opens sessions, with optional prewarm hooks. A default batch
 * path replays a WAV file's PCM through one session.
 */
package com.elsalin.ime.network.asr

import com.elsalin.ime.audio.WavAudioRecorder
import com.elsalin.ime.data.SttConfig
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

interface StreamingAsrClient {
    fun openSession(config: SttConfig, hotwords: List<String> = emptyList()): StreamingAsrSession

    /** 预连接会话（预热），默认不做任何事。 */
    fun prewarmSession(config: SttConfig, hotwords: List<String> = emptyList()) {}

    /** 逐出预热会话。 */
    fun evictPrewarmSession() {}

    /**
     * 将录制好的 PCM WAV 按 6400B 分包发给流式服务并返回最终全文。
     * 默认实现在 IO 线程上运行；失败时取消会话并抛出 IOException。
     */
    suspend fun transcribeWavFile(
        wavFile: File,
        config: SttConfig,
        hotwords: List<String> = emptyList(),
        timeoutMs: Long = 3200L,
    ): String = withContext(Dispatchers.IO) {
        val rawPcm = WavAudioRecorder.extractPcmFromWav(wavFile)
        // Fails before any session is opened when the file holds no audio data.
        if (rawPcm.isEmpty()) {
            throw IOException("本地音频文件为空，无法识别")
        }
        val pcm = WavAudioRecorder.normalizePcm16Le(rawPcm)
        val session = openSession(config, hotwords)
        try {
            var offset = 0
            // Sends 6400-byte slices in order, with the remainder last; for example, 14000 bytes
            // go as 6400, 6400 and 1200.
            while (offset < pcm.size) {
                val end = minOf(offset + 6400, pcm.size)
                session.sendPcmFrame(pcm.copyOfRange(offset, end))
                offset = end
            }
            // A failed final result is thrown here and handled by the catch below.
            session.finishAndAwaitFinal(timeoutMs).getOrThrow()
        } catch (error: Throwable) {
            // Any failure, including one during sending, cancels the session. Non-IO errors are
            // wrapped with their message or fallback text.
            session.cancel()
            throw if (error is IOException) {
                error
            } else {
                IOException(error.message ?: "流式语音识别失败", error)
            }
        }
    }
}
