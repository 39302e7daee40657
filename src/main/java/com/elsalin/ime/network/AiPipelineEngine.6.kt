package com.elsalin.ime.network

import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.core.offline.RouteBlockReason
import com.elsalin.ime.audio.AacAudioCompressor
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.MultimodalConfig
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.localai.LocalAiServiceClient
import com.elsalin.ime.network.asr.StreamingAsrClient
import java.io.File
import java.util.Base64
import java.util.Locale
import kotlin.io.readBytes

class AiPipelineEngine(
    private val geminiLiveAsrClient: StreamingAsrClient,
    private val localAiClient: LocalAiServiceClient?
) {

    companion object {
        private const val EMPTY_SPEECH_MARKER = "[EMPTY_SPEECH]"
        private const val GEMINI_LITE_MODEL = "gemini-3.5-flash-lite"
    }

    /**
     * Returns an empty string when there is no local client or it reports no metrics. Zero values
     * are left out, and memory always comes last, e.g. "TTFT 320ms · 12.5 tok/s · PSS 512MB".
     */
    suspend fun formatLocalMetricsSummary(includeSlmMetrics: Boolean): String {
        val client = localAiClient ?: return ""
        val metrics = client.getRuntimeMetrics() ?: return ""
        val memoryPart = if (metrics.totalPssKb > 0) {
            String.format(Locale.US, "PSS %.0fMB", metrics.totalPssMb)
        } else {
            ""
        }
        val perfParts = mutableListOf<String>()
        if (includeSlmMetrics) {
            if (metrics.lastSlmTtftMs > 0) {
                perfParts.add("TTFT ${metrics.lastSlmTtftMs}ms")
            }
            if (metrics.lastSlmTokensPerSec > 0f) {
                perfParts.add(String.format(Locale.US, "%.1f tok/s", metrics.lastSlmTokensPerSec))
            }
        } else if (metrics.lastAsrLatencyMs > 0) {
            perfParts.add("ASR ${metrics.lastAsrLatencyMs}ms")
        }
        if (memoryPart.isNotEmpty()) {
            perfParts.add(memoryPart)
        }
        return perfParts.joinToString(" · ")
    }

    /**
     * Keeps the first 12 distinct trimmed terms in dictionary order. Trimming comes before
     * distinct, so " foo" and "foo" count once.
     */
    private fun extractTopDictionaryTerms(settings: AppSettings): List<String> {
        return settings.dictionary.asSequence()
            .filter { it.enabled && it.term.isNotBlank() }
            .map { it.term.trim() }
            .distinct()
            .take(12)
            .toList()
    }

    /**
     * This `when` is exhaustive with no else, so a new VoiceIntentMode constant will not compile
     * until it is mapped here.
     */
    private fun VoiceIntentMode.toAiTask(): AiTask {
        return when (this) {
            VoiceIntentMode.DICTATE -> AiTask.DICTATE
            VoiceIntentMode.SPEAK_TO_EDIT -> AiTask.SPEAK_TO_EDIT
            VoiceIntentMode.TRANSLATE -> AiTask.TRANSLATE
            VoiceIntentMode.HELP_ME_WRITE -> AiTask.HELP_ME_WRITE
            VoiceIntentMode.JEV_COPILOT -> AiTask.JEV_COPILOT
        }
    }

    /**
     * Known ids get fixed short labels. Any other id uses its catalog display name, or the raw id
     * if the catalog has no entry.
     */
    private fun shortLocalModelLabel(modelId: String): String {
        return when (modelId) {
            "asr_sensevoice_small" -> "SenseVoice"
            "asr_zipformer_bilingual" -> "Zipformer 双语"
            "asr_zipformer_zh_14m" -> "Zipformer 14M"
            "asr_funasr_nano" -> "Fun-ASR-Nano"
            "asr_firered2_ctc_zh_en" -> "FireRed2"
            "asr_streaming_paraformer_zh_en" -> "Paraformer 流式"
            "asr_qwen3_asr_0_6b" -> "Qwen3-ASR"
            "asr_paraformer_zh_small" -> "Paraformer"
            "slm_core_0_8b" -> "0.8B"
            "slm_plus_2b" -> "2B"
            "slm_pro_4b" -> "4B"
            else -> OfflineModelCatalog.findById(modelId)?.displayName ?: modelId
        }
    }

    private fun routeBlockMessage(
        reason: RouteBlockReason,
        defaultCloudHint: String,
        task: AiTask? = null
    ): String {
        return when (reason) {
            RouteBlockReason.SECURE_FIELD -> "当前为密码框或安全输入域，已禁用语音与 AI 推理"
            RouteBlockReason.OFFLINE_ONLY_NO_MODEL -> "纯离线锁已开启，请先在「离线模型」页面下载并启用所需本机模型"
            RouteBlockReason.LOCAL_MODEL_UNAVAILABLE -> "已选本机离线模型损坏或推理服务暂不可用，请重新校验或切换模型"
            // With task left null, this falls back to the generic unsupported-task message.
            RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK -> when (task) {
                AiTask.TRANSLATE -> "离线快译需 2B+ 本机模型或配置云端 API（当前 0.8B 专精听写净写）"
                AiTask.HELP_ME_WRITE -> "离线帮写需 2B+ 本机模型或配置云端 API（当前 0.8B 专精听写净写）"
                else -> "纯离线锁已开启，当前任务不支持离线执行（可切换至混合模式或关闭纯离线锁）"
            }
            RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE -> defaultCloudHint
        }
    }

    /**
     * Returns null when the config is usable, otherwise a user-facing hint. An OpenAI-style
     * endpoint needs no key when isLocalEndpoint accepts its URL.
     */
    private fun validateSttConfig(sttCfg: SttConfig, settings: AppSettings? = null): String? {
        val missingMsg = when (sttCfg.protocol) {
            com.elsalin.ime.data.SttProtocol.OPENAI_HTTP -> when {
                sttCfg.baseUrl.isBlank() ->
                    "请先在「API 配置」中填写语音识别 (STT) 接口地址"
                sttCfg.apiKey.isBlank() && !isLocalEndpoint(sttCfg.baseUrl) ->
                    "请先在「API 配置」中填写 STT API Key"
                else -> null
            }
            com.elsalin.ime.data.SttProtocol.ALIYUN_DASHSCOPE_WS ->
                if (sttCfg.apiKey.isBlank()) "请先在「API 配置」中填写阿里云百炼 API Key (sk-...)" else null
            com.elsalin.ime.data.SttProtocol.VOLCENGINE_SAUC_WS ->
                if (sttCfg.apiKey.isBlank()) "请先在「API 配置」中填写火山豆包语音 Access Token 或 API Key" else null
            com.elsalin.ime.data.SttProtocol.GEMINI_LIVE_WS -> if (sttCfg.apiKey.isBlank()) {
                "请先在「API 配置」中填写 Google Gemini API Key"
            } else {
                null
            }
        }

        // The pure-text hint below is used only when the key itself is blank, not when only the
        // base URL is missing.
        if (missingMsg == null) return null

        // A missing STT key while only a pure-text LLM is configured gets a more specific hint
        if (sttCfg.apiKey.isBlank() &&
            settings?.llmConfig?.enabled == true &&
            settings.llmConfig.apiKey.isNotBlank() &&
            isKnownPureTextModel(settings.llmConfig.model)) {
            return "语音听写(一阶段 STT)尚未配置 API Key：当前 ${settings.llmConfig.model} 仅处理文本润色与军师，" +
                    "请在「API 配置」启用 DeepSeek 单 Key 语音识别或补填硅基流动/豆包/千问/Gemini 语音密钥"
        }

        return missingMsg
    }

    private suspend fun transcribeGeminiWavWithFastFallback(
        wavFile: File,
        config: SttConfig,
        hotwords: List<String>
    ): String {
        // runCatching keeps a live failure so it can be rethrown later if the multimodal fallback
        // also fails.
        val liveResult = runCatching {
            geminiLiveAsrClient.transcribeWavFile(
                wavFile = wavFile,
                config = config,
                hotwords = hotwords,
                timeoutMs = 2_400L
            )
        }
        val livePrimary = liveResult.getOrNull()?.trim().orEmpty()
        // A blank or hallucinated-silence live result falls through to the multimodal request
        // instead of being returned.
        if (livePrimary.isNotEmpty() && !isHallucinatedSilence(livePrimary)) {
            return livePrimary
        }

        val multimodalBase = config.baseUrl
            .takeIf { it.isNotBlank() && !it.startsWith("wss://", true) && !it.startsWith("ws://", true) }
            ?: "https://generativelanguage.googleapis.com/v1beta"
        val prompt = buildString {
            append("请将这段语音准确转写为文字，自动去除无意义口头禅并补全自然标点，不要输出任何额外解释。")
            append("若无有效人声请只输出 ").append(EMPTY_SPEECH_MARKER).append("。")
            if (hotwords.isNotEmpty()) {
                // At most 50 hotwords go into the prompt.
                append("专有名词参考：").append(hotwords.take(50).joinToString("、")).append("。")
            }
        }
        // Null means compression failed, and the raw WAV is sent instead.
        val compressed = AacAudioCompressor.compressWavToM4aOrNull(wavFile)
        val raw = try {
            val (audioBytes, mimeType) = if (compressed != null) {
                compressed.readBytes() to "audio/mp4"
            } else {
                wavFile.readBytes() to "audio/wav"
            }
            val base64Audio = Base64.getEncoder().encodeToString(audioBytes)
            callGeminiMultimodalAudio(
                MultimodalConfig(
                    providerId = "gemini",
                    protocol = com.elsalin.ime.data.MultimodalProtocol.GEMINI_NATIVE,
                    baseUrl = multimodalBase,
                    apiKey = config.apiKey,
                    model = GEMINI_LITE_MODEL,
                    temperature = 0.1f,
                    thinkingMode = com.elsalin.ime.data.ThinkingMode.DISABLED
                ),
                prompt,
                base64Audio,
                mimeType
            )
        } catch (e: Throwable) {
            // Multimodal request failed: fall back to the live result, or rethrow its failure
            liveResult.getOrThrow()
        } finally {
            // The temporary M4A is removed on every path. runCatching keeps a failed delete from
            // replacing the result.
            runCatching { compressed?.delete() }
        }
        // Any output containing the marker, even mixed with other text, is treated as no speech.
        return if (!raw.contains(EMPTY_SPEECH_MARKER)) cleanRawTranscript(raw) else ""
    }

}
