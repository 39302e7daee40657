package com.elsalin.ime.network

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.MultimodalConfig
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.data.ThinkingMode
import com.elsalin.ime.data.UnifiedProviderCatalog

class AiPipelineEngine {

    /** 实际使用的 STT：官方 DeepSeek 默认在 ASR base URL 下与 LLM 同 Key 解析。 */
    internal fun resolveEffectiveSttConfig(settings: AppSettings): SttConfig {
        val stt = settings.sttConfig
        val vault = settings.providerVault
        // An explicit key, or a local endpoint, is used exactly as configured, and nothing is
        // borrowed.
        if (stt.apiKey.isNotBlank() || isLocalEndpoint(stt.baseUrl)) return stt
        val isDeepSeekAsr = stt.presetId == "deepseek_asr" ||
            stt.presetId == "deepseek" ||
            EndpointResolver.isDeepSeekAsrEndpoint(stt.baseUrl)
        if (!isDeepSeekAsr) return stt
        val deepSeekCred = vault["deepseek"]?.apiKey.orEmpty()
        val llmMirror = settings.llmConfig.apiKey.takeIf {
            UnifiedProviderCatalog.inferLlmProviderId(settings.llmConfig) == "deepseek"
        }.orEmpty()
        // The vault DeepSeek key beats the LLM key. The LLM key is mirrored only when its provider
        // is inferred as DeepSeek. With neither, the STT config is returned unchanged.
        val key = when {
            deepSeekCred.isNotBlank() -> deepSeekCred
            llmMirror.isNotBlank() -> llmMirror
            else -> return stt
        }
        return stt.copy(
            baseUrl = stt.baseUrl.ifBlank { "https://api.deepseek.com/v1/tools/asr" },
            apiKey = key,
            model = stt.model.ifBlank { "deepseek-asr" },
        )
    }

    /** 实际使用的 LLM：未配置 Key 时依次借用 DeepSeek 与 Gemini 的可用凭据。 */
    private fun resolveEffectiveLlmConfig(settings: AppSettings): LlmConfig {
        val llm = settings.llmConfig
        val vault = settings.providerVault
        if (llm.apiKey.isNotBlank() || isLocalEndpoint(llm.baseUrl)) return llm
        // An STT key on a DeepSeek ASR endpoint wins. The vault DeepSeek key is borrowed only when
        // the LLM itself targets DeepSeek.
        val sharedKey = when {
            EndpointResolver.isDeepSeekAsrEndpoint(settings.sttConfig.baseUrl) &&
                settings.sttConfig.apiKey.isNotBlank() -> settings.sttConfig.apiKey
            (llm.presetId == "deepseek" || EndpointResolver.isOfficialDeepSeekHost(llm.baseUrl)) &&
                vault["deepseek"]?.apiKey.orEmpty().isNotBlank() ->
                vault["deepseek"]?.apiKey.orEmpty()
            else -> ""
        }
        if (sharedKey.isNotBlank()) {
            val deepSeekEndpoint = vault["deepseek"]?.customBaseUrl?.takeIf { it.isNotBlank() }
                ?: llm.baseUrl.takeIf { it.isNotBlank() }
                ?: "https://api.deepseek.com/v1"
            return llm.copy(
                presetId = "deepseek",
                baseUrl = deepSeekEndpoint.removeSuffix("/tools/asr"),
                apiKey = sharedKey,
                model = llm.model.ifBlank { "deepseek-chat" },
            )
        }
        val geminiKey = vault["google_gemini"]?.apiKey.orEmpty()
        // Priority is the Gemini Live STT key, then the Gemini native multimodal key, then the
        // vault. The vision resolver checks multimodal before STT.
        val geminiFallbackKey = when {
            settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS &&
                settings.sttConfig.apiKey.isNotBlank() -> settings.sttConfig.apiKey
            settings.multimodalConfig.protocol == MultimodalProtocol.GEMINI_NATIVE &&
                settings.multimodalConfig.apiKey.isNotBlank() -> settings.multimodalConfig.apiKey
            geminiKey.isNotBlank() -> geminiKey
            else -> ""
        }
        if (geminiFallbackKey.isNotBlank()) {
            return llm.copy(
                presetId = "gemini_llm",
                baseUrl = vault["google_gemini"]?.customBaseUrl?.takeIf { it.isNotBlank() }
                    ?: settings.sttConfig.baseUrl.takeIf {
                        settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS &&
                            it.isNotBlank() &&
                            !it.startsWith("wss://", ignoreCase = true)
                    }
                    ?: "https://generativelanguage.googleapis.com/v1beta",
                apiKey = geminiFallbackKey,
                model = "gemini-3.5-flash-lite",
                thinkingMode = ThinkingMode.DISABLED,
            )
        }
        // With no credential to borrow, the config is returned unchanged, blank key included.
        return llm
    }

    /** Gemini 视觉通道：优先使用显式选择的 Gemini 原生配置，否则从可用的 Gemini 凭据兜底；均无 Key 时返回 null。 */
    private fun resolveAvailableGeminiVisionConfig(settings: AppSettings): MultimodalConfig? {
        val vault = settings.providerVault
        val fromVault = vault["google_gemini"]?.apiKey.orEmpty()
        val apiKey = when {
            settings.multimodalConfig.protocol == MultimodalProtocol.GEMINI_NATIVE &&
                settings.multimodalConfig.apiKey.isNotBlank() -> settings.multimodalConfig.apiKey
            settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS &&
                settings.sttConfig.apiKey.isNotBlank() -> settings.sttConfig.apiKey
            fromVault.isNotBlank() -> fromVault
            else -> ""
        }
        // No usable Gemini key means there is no vision fallback, and callers receive null.
        if (apiKey.isBlank()) return null
        val endpoint = vault["google_gemini"]?.customBaseUrl?.takeIf { it.isNotBlank() }
            ?: settings.sttConfig.baseUrl.takeIf {
                settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS &&
                    it.isNotBlank() &&
                    !it.startsWith("wss://", ignoreCase = true)
            }
            ?: "https://generativelanguage.googleapis.com/v1beta"
        return MultimodalConfig(
            presetId = "gemini",
            protocol = MultimodalProtocol.GEMINI_NATIVE,
            baseUrl = endpoint,
            apiKey = apiKey,
            model = "gemini-3.5-flash-lite",
            temperature = 0.2f,
            thinkingMode = ThinkingMode.DISABLED,
        )
    }

    /** JEV 专用模型：关闭开关时返回 null；密钥为空时从服务商凭据补全。 */
    internal fun resolveEffectiveJevLlmConfig(settings: AppSettings): LlmConfig? {
        if (!settings.jevUseDedicatedModel) return null
        val jev = settings.jevLlmConfig
        // A JEV config with its own key or a local endpoint is returned as is.
        if (jev.apiKey.isNotBlank() || isLocalEndpoint(jev.baseUrl)) return jev
        val providerId = UnifiedProviderCatalog.inferLlmProviderId(jev)
        val cred = UnifiedProviderCatalog.hydrateVaultFromSettings(settings)[providerId]
        // A missing vault entry yields an empty key. Volcengine falls back to its STT key, and
        // Gemini falls back to any key the vision resolver finds.
        val apiKey = when (providerId) {
            "volcengine" -> cred?.apiKey?.ifBlank { cred.sttApiKey } ?: ""
            "google_gemini" -> cred?.apiKey?.ifBlank {
                resolveAvailableGeminiVisionConfig(settings)?.apiKey.orEmpty()
            } ?: ""
            else -> cred?.apiKey.orEmpty()
        }
        // A non-blank JEV base URL is always kept. Otherwise the vault custom URL is used, then
        // the provider default.
        val baseUrl = jev.baseUrl.ifBlank {
            cred?.customBaseUrl?.takeIf { it.isNotBlank() }
                ?: UnifiedProviderCatalog.specFor(providerId).defaultBaseUrl
        }
        return jev.copy(baseUrl = baseUrl, apiKey = apiKey)
    }

    /**
     * Routing order is Gemini native URL first, then image handling with fallbacks, then the plain
     * OpenAI-style call. Only the Gemini calls receive geminiMaxOutputTokens.
     */
    private fun executeLlmChatWithDiagnostics(
        config: LlmConfig,
        systemPrompt: String,
        userPrompt: String,
        imageJpegBase64: String = "",
        fallbackGeminiConfig: MultimodalConfig? = null,
        forJevCopilot: Boolean = false,
        geminiMaxOutputTokens: Int? = null,
        onThinkingStarted: (() -> Unit)? = null,
        onStreamingTextUpdate: ((String) -> Unit)? = null,
    ): ChatCallOutcome {
        // A Gemini native base URL skips the OpenAI path entirely. The system and user prompts are
        // joined with a blank line, because this call takes a single prompt.
        if (EndpointResolver.isGeminiNativeHttpUrl(config.baseUrl)) {
            return callGeminiTextOnlyWithDiagnostics(
                MultimodalConfig(
                    presetId = "gemini",
                    protocol = MultimodalProtocol.GEMINI_NATIVE,
                    baseUrl = config.baseUrl,
                    apiKey = config.apiKey,
                    model = config.model.ifBlank { "gemini-3.5-flash-lite" },
                    temperature = config.temperature,
                    thinkingMode = config.thinkingMode,
                ),
                "$systemPrompt\n\n$userPrompt",
                imageJpegBase64 = imageJpegBase64,
                forJevCopilot = forJevCopilot,
                geminiMaxOutputTokens = geminiMaxOutputTokens,
                onThinkingStarted = onThinkingStarted,
                onStreamingTextUpdate = onStreamingTextUpdate,
            )
        }
        if (imageJpegBase64.isNotBlank()) {
            val model = config.model
            val knownPureTextModel = isKnownPureTextModel(model)
            if (knownPureTextModel || isVisionMarkedUnsupported(config.baseUrl, model)) {
                if (fallbackGeminiConfig != null) {
                    // A Gemini failure is swallowed here, and the request then goes out text-only
                    // on the configured model.
                    runCatching {
                        return callGeminiTextOnlyWithDiagnostics(
                            fallbackGeminiConfig,
                            "$systemPrompt\n\n$userPrompt",
                            imageJpegBase64 = imageJpegBase64,
                            forJevCopilot = forJevCopilot,
                            geminiMaxOutputTokens = geminiMaxOutputTokens,
                            onThinkingStarted = onThinkingStarted,
                            onStreamingTextUpdate = onStreamingTextUpdate,
                        )
                    }
                }
                return callOpenAiChatCompletionWithDiagnostics(
                    config = config,
                    systemPrompt = systemPrompt,
                    userPrompt = PromptBuilder.stripChatScreenVisionGuide(userPrompt),
                    imageJpegBase64 = "",
                    forJevCopilot = forJevCopilot,
                    onThinkingStarted = onThinkingStarted,
                    onStreamingTextUpdate = onStreamingTextUpdate,
                )
            }
            // If the image call succeeds, this returns. A 401 or 403 is rethrown, so a rejected
            // key is never retried through Gemini or without the image. Any other failure falls
            // through to the Gemini fallback and then to the text-only call below.
            runCatching {
                return callOpenAiChatCompletionWithDiagnostics(
                    config = config,
                    systemPrompt = systemPrompt,
                    userPrompt = userPrompt,
                    imageJpegBase64 = imageJpegBase64,
                    forJevCopilot = forJevCopilot,
                    onThinkingStarted = onThinkingStarted,
                    onStreamingTextUpdate = onStreamingTextUpdate,
                )
            }.onFailure { error ->
                val message = error.message.orEmpty()
                if (message.contains("(401)") || message.contains("(403)")) {
                    throw error
                }
            }
            if (fallbackGeminiConfig != null) {
                runCatching {
                    return callGeminiTextOnlyWithDiagnostics(
                        fallbackGeminiConfig,
                        "$systemPrompt\n\n$userPrompt",
                        imageJpegBase64 = imageJpegBase64,
                        forJevCopilot = forJevCopilot,
                        geminiMaxOutputTokens = geminiMaxOutputTokens,
                        onThinkingStarted = onThinkingStarted,
                        onStreamingTextUpdate = onStreamingTextUpdate,
                    )
                }
            }
        }
        // This call never sends the image. If one was supplied, the vision guide is stripped so
        // the prompt does not refer to a picture the model cannot see.
        return callOpenAiChatCompletionWithDiagnostics(
            config = config,
            systemPrompt = systemPrompt,
            userPrompt = if (imageJpegBase64.isNotBlank()) {
                PromptBuilder.stripChatScreenVisionGuide(userPrompt)
            } else {
                userPrompt
            },
            imageJpegBase64 = "",
            forJevCopilot = forJevCopilot,
            onThinkingStarted = onThinkingStarted,
            onStreamingTextUpdate = onStreamingTextUpdate,
        )
    }

}
