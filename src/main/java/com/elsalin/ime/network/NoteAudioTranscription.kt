/*
 * Turns a recorded WAV file into transcript text and returns it as a Result. It first asks the
 * engine for a route plan for note transcription. If that plan picks local ASR and it succeeds,
 * the result is returned straight away. If local ASR fails or is not chosen, the code continues
 * only when the plan allows egress. It then uses either a speech-to-text service followed by
 * transcript cleanup, or a multimodal model, depending on the pipeline mode.
 */
package com.elsalin.ime.network

import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.AsrRoute
import com.elsalin.core.offline.RouteBlockReason
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.audio.AacAudioCompressor
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.i18n.AppStrings

import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException

/**
 * 把录好的 WAV 转写成文字：优先走本机 ASR。
 *
 * 本机 ASR 失败或未配置时，**只有在路由计划允许出网**时才会退到下面的 STT / 多模态路由；
 * 不允许出网就直接返回失败，避免静默把录音发出去。
 */
internal class NoteAudioTranscription(
    private val wavFile: File,
    private val engine: AiPipelineEngine,
    private val settings: AppSettings,
    private val style: ToneStyle
) {

    /**
     * Each early return inside the runCatching block leaves run() directly with its own failure.
     * Exceptions thrown by engine calls are caught and become failures instead.
     */
    suspend fun run(): Result<String> = runCatching {
        // A file of 44 bytes or less holds at most a canonical WAV header and no audio samples.
        if (!wavFile.exists() || wavFile.length() <= 44L) {
            return Result.failure(IllegalArgumentException("未检测到有效语音，请贴近麦克风说话"))
        }
        val plan = engine.resolveRoutePlanEnsuringLocalService(AiTask.NOTE_TRANSCRIBE, settings)
        when (val asr = plan.asr) {
            is AsrRoute.Local -> {
                val localResult = engine.transcribeWithLocalAsrFile(
                    wavFile,
                    asr.modelId,
                    settings,
                    plan.clearLocalStateAfterRun
                )
                if (localResult.isSuccess) {
                    val text = localResult.getOrThrow().trim()
                    if (text.isBlank()) {
                        return Result.failure(IllegalArgumentException("未识别到清晰人声，请重试"))
                    }
                    return Result.success(text)
                }
                // A local failure with egress allowed falls through to the cloud routes below. A
                // blank local result does not fall through; it has already returned above.
                if (!plan.egressAllowed) {
                    // The non-null assertion holds here because localResult was not a success.
                    return Result.failure(localResult.exceptionOrNull()!!)
                }
            }
            else -> {
                if (!plan.egressAllowed) {
                    // When the text route is not Blocked, the plan gives no specific reason, so
                    // the offline-only/no-model reason is used.
                    val reason = (plan.text as? TextRoute.Blocked)?.reason ?: RouteBlockReason.OFFLINE_ONLY_NO_MODEL
                    return Result.failure(
                        IllegalStateException(
                            engine.routeBlockMessage(
                                reason,
                                "纯离线锁已开启，请先启用本机语音模型"
                            )
                        )
                    )
                }
            }
        }

        // Only the DUAL_STAGE branch yields a value. The MULTIMODAL_DIRECT branch always returns
        // from run() itself, so its reply skips the cleanup below.
        val rawTranscript = when (settings.pipelineMode) {
            PipelineMode.DUAL_STAGE -> {
                val sttConfig = engine.resolveEffectiveSttConfig(settings)
                // A non-null value from validateSttConfig is an error message, and it ends the run
                // before any upload.
                engine.validateSttConfig(sttConfig, settings)?.let { return Result.failure(IllegalStateException(it)) }
                val promptHints = PromptBuilder.extractHotwordTerms(settings.dictionary)
                val biasPrompt = PromptBuilder.buildSttBiasPrompt(
                    settings.dictionary,
                    AppStrings.isChinese(settings.appLanguage)
                )
                // The Gemini live path takes the hotword term list, while the OpenAI-style path
                // takes the combined bias prompt string.
                if (sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS) {
                    engine.transcribeGeminiWavWithFastFallback(wavFile, sttConfig, promptHints)
                } else {
                    engine.transcribeWithOpenAiStt(wavFile, sttConfig, biasPrompt)
                }
            }
            PipelineMode.MULTIMODAL_DIRECT -> {
                val mmConfig = settings.multimodalConfig
                // A blank API key is accepted only when the base URL is a local endpoint.
                if (mmConfig.apiKey.isBlank() && !AiPipelineEngine.isLocalEndpoint(mmConfig.baseUrl)) {
                    return Result.failure(IllegalStateException("请先在「API 配置」中填写多模态模型 API Key"))
                }
                val systemPrompt = PromptBuilder.buildMultimodalDirectPrompt(
                    VoiceIntentMode.DICTATE, "", "", style, "",
                    settings.dictionary, "",
                    isChineseLocale = AppStrings.isChinese(settings.appLanguage)
                )
                val rawReply = when (mmConfig.protocol) {
                    MultimodalProtocol.GEMINI_NATIVE -> {
                        // 优先 AAC 压缩上传，失败回退 WAV。
                        val compressedFile = AacAudioCompressor.compressWavToM4aOrNull(wavFile)
                        // The finally block removes the temporary M4A file even if encoding or the
                        // network call throws. A failed delete is ignored.
                        try {
                            val (audioBytes, mime) = if (compressedFile != null) {
                                compressedFile.readBytes() to "audio/mp4"
                            } else {
                                wavFile.readBytes() to "audio/wav"
                            }
                            val base64 = Base64.getEncoder().encodeToString(audioBytes)
                            engine.callGeminiMultimodalAudio(mmConfig, systemPrompt, base64, mime, "")
                        } finally {
                            compressedFile?.let { runCatching { it.delete() } }
                        }
                    }
                    MultimodalProtocol.OPENAI_AUDIO_CHAT -> {
                        val base64 = Base64.getEncoder().encodeToString(wavFile.readBytes())
                        engine.callOpenAiMultimodalAudio(mmConfig, systemPrompt, base64)
                    }
                }
                val reply = rawReply.trim()
                // The model may answer with the [EMPTY_SPEECH] marker, which is treated the same
                // as an empty reply.
                if (reply.isBlank() || reply.contains("[EMPTY_SPEECH]")) {
                    return Result.failure(IllegalArgumentException("未识别到清晰人声，请重试"))
                }
                return Result.success(reply)
            }
        }

        // Cleanup can strip a reply down to nothing, so blankness is checked again after trimming.
        val text = AiPipelineEngine.cleanRawTranscript(rawTranscript).trim()
        if (text.isBlank()) return Result.failure(IllegalArgumentException("未识别到清晰人声，请重试"))
        Result.success(text)
    }.getOrElse {
        // Cancellation is rethrown so the calling coroutine still stops, instead of receiving it
        // as an ordinary failure.
        if (it is CancellationException) throw it
        Result.failure(it)
    }
}
