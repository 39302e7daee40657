package com.elsalin.ime.network

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.VoiceIntentMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// This file holds one section of the AiPipelineEngine class: the cloud voice text stage,
// prompt assembly per voice intent, the multimodal text fallback and the STT badge name.
// Members used here but declared in other sections of the class:
//   fun resolveEffectiveLlmConfig(settings: AppSettings): LlmConfig
//   fun resolveAvailableGeminiVisionConfig(settings: AppSettings): MultimodalConfig
//   companion object Companion
//   fun canRouteVisionScreenshot(primaryBaseUrl: String, primaryModel: String, fallbackGeminiConfig: MultimodalConfig): Boolean
//   fun sumTokenUsages(usages: List<TokenUsage>): TokenUsage
//   fun isLocalEndpoint(url: String): Boolean
//   fun splitLongTextForChunkedPolish(text: String, thresholdChars: Int): List<String>
//   fun callGeminiTextOnlyWithDiagnostics(config: MultimodalConfig, prompt: String, imageJpegBase64: String, forJevCopilot: Boolean, geminiMaxOutputTokens: Int?, onThinkingStarted: (() -> Unit)?, onStreamingTextUpdate: ((String) -> Unit)?): ChatCallOutcome
//   fun executeLlmChatWithDiagnostics(config: LlmConfig, sysPrompt: String, usrPrompt: String, imageJpegBase64: String, geminiVisionConfig: MultimodalConfig?, forJevCopilot: Boolean, geminiMaxOutputTokens: Int?, onThinkingStarted: (() -> Unit)?, onStreamingTextUpdate: ((String) -> Unit)?): ChatCallOutcome

class AiPipelineEngine {

    /**
     * Runs the text stage after cloud transcription and returns the outcome with a short model
     * label for display. Anything thrown inside, including the missing-key errors and failed chunk
     * calls, comes back as a failed Result rather than propagating.
     */
    private suspend fun executeCloudTextStageForVoice(
        settings: AppSettings,
        effectiveIntent: VoiceIntentMode,
        rawTranscript: String,
        selectedText: String,
        safeContext: String,
        translateTargetLanguage: String,
        activeStyle: ToneStyle,
        targetAppName: String,
        chatContextMessages: List<String>,
        chatContextScreenshotBase64: String,
        attitudeInstruction: String,
        editorDraft: String,
        preferMultimodalFallback: Boolean,
    ): Result<Pair<ChatCallOutcome, String>> = runCatching {
        val cfg = resolveEffectiveLlmConfig(settings)
        // A blank key only counts as missing for remote endpoints, because local endpoints are
        // accepted without one.
        val llmKeyMissing = cfg.apiKey.isBlank() && !isLocalEndpoint(cfg.baseUrl)
        // Either an explicit preference or a missing LLM key routes the text through the
        // multimodal model instead.
        val useMultimodalText = preferMultimodalFallback || llmKeyMissing
        if (useMultimodalText) {
            val mmCfg = settings.multimodalConfig
            if (mmCfg.apiKey.isBlank() && !isLocalEndpoint(mmCfg.baseUrl)) {
                throw IllegalStateException("请先在「API 配置」中填写云端 LLM 或多模态模型 API Key")
            }
            // No screenshot is passed to the fallback call, so the prompt must say none is
            // attached.
            val (sysPrompt, usrPrompt) = buildCloudVoicePrompts(
                effectiveIntent = effectiveIntent,
                rawTranscript = rawTranscript,
                selectedText = selectedText,
                safeContext = safeContext,
                translateTargetLanguage = translateTargetLanguage,
                activeStyle = activeStyle,
                targetAppName = targetAppName,
                settings = settings,
                chatContextMessages = chatContextMessages,
                hasChatScreenshot = false,
                attitudeInstruction = attitudeInstruction,
                editorDraft = editorDraft
            )
            val outcome = executeCloudMultimodalTextFallback(settings, sysPrompt, usrPrompt)
            // Keeps the last path segment of the model id, e.g. "vendor/model-a" gives "model-a".
            // A blank id shows "多模态".
            val modelLabel = mmCfg.model.substringAfterLast('/').ifBlank { "多模态" }
            return@runCatching outcome to modelLabel
        }
        val modelLabel = cfg.model.substringAfterLast('/').ifBlank { "LLM" }
        if (effectiveIntent == VoiceIntentMode.DICTATE) {
            // Only dictation is chunked. If splitting yields a single chunk, execution falls
            // through to the single-request path below.
            val chunkThreshold = 600
            val chunks = splitLongTextForChunkedPolish(rawTranscript, chunkThreshold)
            if (chunks.size > 1) {
                // Long dictation is polished chunk by chunk, at most three requests at a time.
                val sem = Semaphore(3)
                // The scope waits for every chunk. If one call throws, the others are cancelled
                // and the whole stage fails.
                val outcomes = coroutineScope {
                    chunks.map { chunk ->
                        async(Dispatchers.IO) {
                            sem.withPermit {
                                val (chunkSysPrompt, chunkUsrPrompt) = buildCloudVoicePrompts(
                                    effectiveIntent = effectiveIntent,
                                    rawTranscript = chunk,
                                    selectedText = selectedText,
                                    safeContext = safeContext,
                                    translateTargetLanguage = translateTargetLanguage,
                                    activeStyle = activeStyle,
                                    targetAppName = targetAppName,
                                    settings = settings,
                                    chatContextMessages = chatContextMessages,
                                    hasChatScreenshot = false,
                                    attitudeInstruction = attitudeInstruction,
                                    editorDraft = editorDraft
                                )
                                executeLlmChatWithDiagnostics(
                                    cfg,
                                    chunkSysPrompt,
                                    chunkUsrPrompt,
                                    onStreamingTextUpdate = if (!EndpointResolver.isGeminiNativeHttpUrl(cfg.baseUrl)) {
                                        { _: String -> }
                                    } else null
                                )
                            }
                        }
                    }.awaitAll()
                }
                // awaitAll keeps input order, so each outcome lines up with chunks[idx]. A blank
                // result keeps that chunk's raw transcript, so no dictated text is dropped. Pieces
                // are joined with no separator.
                val mergedText = outcomes.mapIndexed { idx, o -> o.text.ifBlank { chunks[idx] } }.joinToString("")
                val mergedDiag = outcomes.mapIndexed { idx, o ->
                    "[Chunk ${idx + 1}/${outcomes.size}] ${o.diagnosticLog}"
                }.joinToString("\n")
                val aggregatedTokens = sumTokenUsages(outcomes.map { it.tokenUsage })
                // Uses the first model name any chunk reported, otherwise the configured model
                // trimmed.
                val resolvedModelName = outcomes.firstOrNull { it.modelName.isNotBlank() }?.modelName ?: cfg.model.trim()
                // Time to first token is the earliest positive value across chunks. Non-positive
                // values are ignored, e.g. [0, 420, 310] gives 310, and all non-positive gives 0.
                val aggregatedTtft = outcomes.map { if (it.ttftMs <= 0L) Long.MAX_VALUE else it.ttftMs }
                    .minOrNull()?.takeIf { it < Long.MAX_VALUE } ?: 0L
                // Chunks run concurrently, so the longest generation time is taken rather than a
                // sum.
                val aggregatedGenMs = outcomes.maxOfOrNull { it.genMs } ?: 0L
                return@runCatching ChatCallOutcome(
                    text = mergedText,
                    diagnosticLog = mergedDiag,
                    tokenUsage = aggregatedTokens,
                    modelName = resolvedModelName,
                    ttftMs = aggregatedTtft,
                    genMs = aggregatedGenMs
                ) to modelLabel
            }
        }
        val geminiVisionConfig = resolveAvailableGeminiVisionConfig(settings)
        val canRouteScreenshot = canRouteVisionScreenshot(cfg.baseUrl, cfg.model, geminiVisionConfig)
        // A screenshot is only sent for HELP_ME_WRITE and only when the endpoint or the Gemini
        // vision config can take it. Otherwise the empty string means no image.
        val imageJpegBase64 = if (effectiveIntent == VoiceIntentMode.HELP_ME_WRITE && canRouteScreenshot) {
            chatContextScreenshotBase64
        } else ""
        // The prompt's screenshot flag follows what is actually sent, so the model is never told
        // about an image it did not receive.
        val hasImage = imageJpegBase64.isNotBlank()
        val (sysPrompt, usrPrompt) = buildCloudVoicePrompts(
            effectiveIntent = effectiveIntent,
            rawTranscript = rawTranscript,
            selectedText = selectedText,
            safeContext = safeContext,
            translateTargetLanguage = translateTargetLanguage,
            activeStyle = activeStyle,
            targetAppName = targetAppName,
            settings = settings,
            chatContextMessages = chatContextMessages,
            hasChatScreenshot = hasImage,
            attitudeInstruction = attitudeInstruction,
            editorDraft = editorDraft
        )
        // Non-Gemini endpoints get a streaming callback that ignores the partial text.
        val outcome = executeLlmChatWithDiagnostics(
            cfg,
            sysPrompt,
            usrPrompt,
            imageJpegBase64,
            geminiVisionConfig,
            onStreamingTextUpdate = if (!EndpointResolver.isGeminiNativeHttpUrl(cfg.baseUrl)) {
                { _: String -> }
            } else null
        )
        outcome to modelLabel
    }

    private fun buildCloudVoicePrompts(
        effectiveIntent: VoiceIntentMode,
        rawTranscript: String,
        selectedText: String,
        safeContext: String,
        translateTargetLanguage: String,
        activeStyle: ToneStyle,
        targetAppName: String,
        settings: AppSettings,
        chatContextMessages: List<String>,
        hasChatScreenshot: Boolean,
        attitudeInstruction: String,
        editorDraft: String
    ): Pair<String, String> {
        // The app language decides the language of the instructions inside every prompt.
        val isChinese = com.elsalin.ime.i18n.AppStrings.isChinese(
            settings.appLanguage
        )
        return when (effectiveIntent) {
            VoiceIntentMode.DICTATE -> com.elsalin.ime.network.PromptBuilder.buildDictationPrompts(
                rawTranscript = rawTranscript,
                style = activeStyle,
                targetAppName = targetAppName,
                dictionary = settings.dictionary,
                windowContext = safeContext,
                isChinese = isChinese
            )
            // Here the transcript is the edit instruction and selectedText is the text being
            // changed.
            VoiceIntentMode.SPEAK_TO_EDIT -> com.elsalin.ime.network.PromptBuilder.buildSpeakToEditPrompts(
                selectedText = selectedText,
                instruction = rawTranscript,
                style = activeStyle,
                dictionary = settings.dictionary,
                isChinese = isChinese
            )
            VoiceIntentMode.TRANSLATE -> com.elsalin.ime.network.PromptBuilder.buildTranslatePrompts(
                rawTranscript = rawTranscript,
                translateTargetLanguage = translateTargetLanguage,
                style = activeStyle,
                dictionary = settings.dictionary,
                isChinese = isChinese
            )
            VoiceIntentMode.HELP_ME_WRITE -> {
                // For HELP_ME_WRITE the spoken transcript is merged with the attitude instruction,
                // so speech steers the reply rather than being the reply text.
                val combinedReplyInstruction = com.elsalin.ime.network.PromptBuilder.combineAttitudeAndVoiceInstruction(
                    baseAttitudeInstruction = attitudeInstruction,
                    spokenInstruction = rawTranscript,
                    isChinese = isChinese
                )
                com.elsalin.ime.network.PromptBuilder.buildHelpMeWritePrompts(
                    attitudeInstruction = combinedReplyInstruction,
                    style = activeStyle,
                    targetAppName = targetAppName,
                    dictionary = settings.dictionary,
                    windowContext = safeContext,
                    chatMessages = chatContextMessages,
                    hasChatScreenshot = hasChatScreenshot,
                    currentEditorDraft = editorDraft,
                    isChinese = isChinese
                )
            }
            // JEV_COPILOT always uses the FORMAL_WORKFLOW profile. The attitude instruction and
            // editor draft are not used for it.
            VoiceIntentMode.JEV_COPILOT -> com.elsalin.ime.network.PromptBuilder.buildJevCopilotPrompts(
                domainProfile = com.elsalin.ime.ime.jev.JevDomainProfile.FORMAL_WORKFLOW,
                targetAppName = targetAppName,
                chatMessages = chatContextMessages,
                hasChatScreenshot = hasChatScreenshot,
                spokenInstruction = rawTranscript,
                windowContext = safeContext,
                style = activeStyle,
                dictionary = settings.dictionary,
                isChinese = isChinese
            )
        }
    }

    // ========== 云录音后续：纯文本兜底链路 ==========

    private fun executeCloudMultimodalTextFallback(
        settings: AppSettings,
        sysPrompt: String,
        usrPrompt: String,
        imageJpegBase64: String = "",
        forJevCopilot: Boolean = false,
        geminiMaxOutputTokens: Int? = null,
        onThinkingStarted: (() -> Unit)? = null,
        onStreamingTextUpdate: ((String) -> Unit)? = null
    ): ChatCallOutcome {
        val mmCfg = settings.multimodalConfig
        // This is checked again here because the method has its own requirement on the multimodal
        // key, with a narrower message than the caller's.
        if (mmCfg.apiKey.isBlank() && !isLocalEndpoint(mmCfg.baseUrl)) {
            throw IllegalStateException("请先填写多模态 API Key")
        }
        return when (mmCfg.protocol) {
            MultimodalProtocol.GEMINI_NATIVE -> {
                // The Gemini native path takes one prompt, so the system and user parts are joined
                // with a blank line between them.
                callGeminiTextOnlyWithDiagnostics(
                    mmCfg,
                    sysPrompt + "\n\n" + usrPrompt,
                    imageJpegBase64,
                    forJevCopilot,
                    geminiMaxOutputTokens,
                    onThinkingStarted,
                    onStreamingTextUpdate
                )
            }
            MultimodalProtocol.OPENAI_AUDIO_CHAT -> {
                // The OpenAI-style multimodal endpoint reuses the regular chat path by copying the
                // multimodal settings into an LlmConfig. Fields not listed keep their LlmConfig
                // defaults.
                val inlineCfg = LlmConfig(
                    baseUrl = mmCfg.baseUrl,
                    apiKey = mmCfg.apiKey,
                    model = mmCfg.model,
                    temperature = mmCfg.temperature,
                    thinkingMode = mmCfg.thinkingMode
                )
                executeLlmChatWithDiagnostics(
                    inlineCfg,
                    sysPrompt,
                    usrPrompt,
                    imageJpegBase64,
                    resolveAvailableGeminiVisionConfig(settings),
                    forJevCopilot,
                    geminiMaxOutputTokens,
                    onThinkingStarted,
                    onStreamingTextUpdate
                )
            }
        }
    }

    private fun resolveCloudSttDisplayBadge(sttCfg: SttConfig): String {
        return when (sttCfg.protocol) {
            SttProtocol.VOLCENGINE_SAUC_WS -> "豆包流式"
            SttProtocol.ALIYUN_DASHSCOPE_WS -> "百炼流式"
            SttProtocol.GEMINI_LIVE_WS -> "Gemini Live"
            SttProtocol.OPENAI_HTTP -> {
                // A DeepSeek ASR URL or either DeepSeek preset id gets a fixed badge, whatever
                // model is configured.
                if (EndpointResolver.isDeepSeekAsrEndpoint(sttCfg.baseUrl) ||
                    sttCfg.presetId == "deepseek_asr" ||
                    sttCfg.presetId == "deepseek"
                ) {
                    "DeepSeek ASR"
                } else {
                    // Any other HTTP STT shows the last path segment of its model id, or "HTTP
                    // STT" when that is blank.
                    sttCfg.model.substringAfterLast('/').ifBlank { "HTTP STT" }
                }
            }
        }
    }
}
