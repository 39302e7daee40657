package com.elsalin.ime.network

import com.elsalin.core.offline.LocalPromptPair
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LocalDictionaryPostProcessor
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.localai.GenRequest
import com.elsalin.ime.localai.LocalAiServiceClient
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.localai.LocalSlmRuntimeResult
import com.elsalin.ime.network.asr.StreamingAsrClient
import java.io.File

class AiPipelineEngine {

    private val dashScopeAsrClient: StreamingAsrClient
    private val volcengineAsrClient: StreamingAsrClient
    private val localAiClient: LocalAiServiceClient?
    private val localModelRegistry: LocalModelRegistry?

    private suspend fun transcribeWithLocalAsrFile(
        wavFile: File,
        modelId: String,
        settings: AppSettings,
        incognito: Boolean
    ): Result<String> {
        // Returns a failure rather than throwing when the client or the model directory is
        // missing.
        val localAsr = localAiClient
            ?: return Result.failure(IllegalStateException("本机离线推理客户端未初始化"))
        val rawDir = localModelRegistry?.getInstalledModelDir(modelId)
            ?: return Result.failure(IllegalStateException("本机离线语音模型未安装或目录缺失 ($modelId)"))
        val hotwords = PromptBuilder.extractHotwordTerms(settings.dictionary)
        val language = if (AppStrings.isChinese(settings.appLanguage)) "zh" else "en"

        // Taken before transcription so a model change during the call is detected afterwards.
        val snapshotAtStart = currentRegistrySnapshot()
        val result = localAsr.transcribeFile(
            wavFile.absolutePath,
            modelId,
            rawDir,
            hotwords,
            settings.sttConfig.language.ifBlank { language },
            incognito,
            0L
        )
        // Drop the transcript if the installed model was switched while it was running
        if (currentRegistrySnapshot().modelGeneration != snapshotAtStart.modelGeneration) {
            return Result.failure(IllegalStateException("本地语音模型已切换，已丢弃旧转写结果"))
        }

        // Post-processing runs only on success. A failed result is passed through unchanged.
        return if (result.isSuccess) {
            val cleaned = postProcessLocalAsrText(result.getOrThrow(), settings)
            Result.success(cleaned)
        } else {
            result
        }
    }

    private fun postProcessLocalAsrText(raw: String, settings: AppSettings): String {
        // Order matters. The generic transcript cleanup runs first, then SenseVoice token removal,
        // then dictionary corrections on the cleaned text.
        val withoutSpecialTokens = LocalDictionaryPostProcessor.cleanSenseVoiceOutput(cleanRawTranscript(raw))
        return LocalDictionaryPostProcessor.applyWrongVariantsCorrection(withoutSpecialTokens, settings.dictionary)
    }

    private suspend fun transcribeWithCloudSttStage(wavFile: File, settings: AppSettings): String {
        val sttCfg = resolveEffectiveSttConfig(settings)
        // A non-null validation message is thrown via error(), so this stage throws instead of
        // returning a Result.
        validateSttConfig(sttCfg, settings)?.let { error(it) }
        val sttBiasPrompt = PromptBuilder.buildSttBiasPrompt(settings.dictionary, AppStrings.isChinese(settings.appLanguage))
        val dictionaryHotwords = PromptBuilder.extractHotwordTerms(settings.dictionary)
        // The when is exhaustive over SttProtocol, so a new protocol needs a branch here.
        return when (sttCfg.protocol) {
            SttProtocol.OPENAI_HTTP -> transcribeWithOpenAiStt(wavFile, sttCfg, sttBiasPrompt)
            // Gemini and the streaming clients get bare hotword terms. OpenAI gets a prose bias
            // prompt instead.
            SttProtocol.GEMINI_LIVE_WS -> transcribeGeminiWavWithFastFallback(wavFile, sttCfg, dictionaryHotwords)
            SttProtocol.ALIYUN_DASHSCOPE_WS -> dashScopeAsrClient.transcribeWavFile(wavFile, sttCfg, dictionaryHotwords)
            SttProtocol.VOLCENGINE_SAUC_WS -> volcengineAsrClient.transcribeWavFile(wavFile, sttCfg, dictionaryHotwords)
        }
    }

    /**
     * Builds one local-model prompt per intent and returns the cleaned output. DICTATE may be
     * split into chunks and falls back to the transcript when the output is unusable.
     */
    private suspend fun runLocalSlmForVoiceIntent(
        modelId: String,
        effectiveIntent: VoiceIntentMode,
        rawTranscript: String,
        selectedText: String,
        translateTargetLanguage: String,
        editorDraft: String,
        chatContextMessages: List<String>,
        activeStyle: ToneStyle,
        settings: AppSettings,
        incognito: Boolean
    ): Result<String> {
        // Wrong-variant correction runs before prompting only for DICTATE. Other intents send the
        // transcript as spoken.
        val rawAfterFix = if (effectiveIntent == VoiceIntentMode.DICTATE) {
            LocalDictionaryPostProcessor.applyWrongVariantsCorrection(rawTranscript, settings.dictionary)
        } else {
            rawTranscript
        }
        // For SPEAK_TO_EDIT, the dictionary is matched against the selection and the command
        // together, so terms in either reach the prompt.
        val dictionaryTextForMatching = if (effectiveIntent == VoiceIntentMode.SPEAK_TO_EDIT) {
            "$selectedText $rawAfterFix"
        } else {
            rawAfterFix
        }
        val relevantDictionaryLines = LocalDictionaryPostProcessor.selectRelevantDictionaryLinesForLocalSlm(
            dictionaryTextForMatching,
            settings.dictionary
        )

        // Long-text chunking for DICTATE
        if (effectiveIntent == VoiceIntentMode.DICTATE) {
            // Chunking applies only when the text splits into more than one piece of up to 600.
            // Otherwise DICTATE falls through to the single-prompt path below.
            val chunks = splitLongTextForChunkedPolish(rawAfterFix, 600)
            if (chunks.size > 1) {
                val accumulator = StringBuilder()
                for (chunk in chunks) {
                    // The dictionary is matched per chunk, so each prompt carries only the entries
                    // relevant to that piece.
                    val chunkDictionary = LocalDictionaryPostProcessor.selectRelevantDictionaryLinesForLocalSlm(
                        chunk,
                        settings.dictionary
                    )
                    val chunkStyleDescription = if (activeStyle.summary.isNotBlank()) {
                        "${activeStyle.name} — ${activeStyle.summary}"
                    } else {
                        activeStyle.name
                    }
                    val chunkPrompt = com.elsalin.core.offline.LocalPromptTemplates.buildDictatePrompt(
                        rawTranscript = chunk,
                        dictionaryLines = chunkDictionary,
                        rewriteInstruction = chunkStyleDescription
                    )
                    // Every chunk uses the configured temperature unchanged.
                    val chunkStart = settings.llmConfig.temperature
                    val chunkResult = executeLocalSlmPrompt(
                        modelId = modelId,
                        taskName = "DICTATE",
                        prompt = chunkPrompt,
                        generationTemperature = chunkStart,
                        priority = 100,
                        incognito = incognito
                    )
                    // One failed chunk fails the whole dictation. Chunks already polished are
                    // discarded, not returned as partial text.
                    if (!chunkResult.isSuccess) return Result.failure(chunkResult.exceptionOrNull()!!)
                    val aiOutput = cleanModelOutput(chunkResult.getOrThrow().text)
                    val chunkSafe =
                        aiOutput.isNotBlank() &&
                            !LocalDictionaryPostProcessor.isLikelyHallucinatedDictation(chunk, aiOutput)
                    // Each chunk falls back on its own: a blank or likely hallucinated rewrite
                    // keeps that chunk's input text, so one bad chunk does not replace the rest.
                    // Pieces are joined with no separator.
                    accumulator.append(if (chunkSafe) aiOutput else chunk)
                }
                return Result.success(accumulator.toString())
            }
        }

        val styleDescription = if (activeStyle.summary.isNotBlank()) {
            "${activeStyle.name} — ${activeStyle.summary}"
        } else {
            activeStyle.name
        }
        val localSlmPrompt = when (effectiveIntent) {
            VoiceIntentMode.JEV_COPILOT -> {
                val question = chatContextMessages.joinToString("\n")
                com.elsalin.core.offline.LocalPromptTemplates.buildJevCopilotPrompt(
                    conversationContext = question,
                    copilotQuestion = rawTranscript
                )
            }
            VoiceIntentMode.DICTATE -> {
                com.elsalin.core.offline.LocalPromptTemplates.buildDictatePrompt(
                    rawTranscript = rawAfterFix,
                    dictionaryLines = relevantDictionaryLines,
                    rewriteInstruction = styleDescription
                )
            }
            VoiceIntentMode.SPEAK_TO_EDIT -> {
                com.elsalin.core.offline.LocalPromptTemplates.buildSpeakToEditPrompt(
                    selectedText = selectedText,
                    voiceCommand = rawTranscript,
                    dictionaryLines = relevantDictionaryLines,
                    styleDescription = styleDescription
                )
            }
            VoiceIntentMode.TRANSLATE -> {
                com.elsalin.core.offline.LocalPromptTemplates.buildTranslatePrompt(
                    rawTranscript = rawTranscript,
                    targetLanguage = translateTargetLanguage,
                    dictionaryLines = relevantDictionaryLines
                )
            }
            VoiceIntentMode.HELP_ME_WRITE -> {
                com.elsalin.core.offline.LocalPromptTemplates.buildHelpMeWritePrompt(
                    rawTranscript,
                    editorDraft,
                    chatContextMessages.joinToString("\n"),
                    relevantDictionaryLines,
                    styleDescription
                )
            }
        }

        val startTemperature = settings.llmConfig.temperature
        // DICTATE runs at priority 100 and every other intent at 60, matching the chunked path.
        val priority = if (effectiveIntent == VoiceIntentMode.DICTATE) 100 else 60
        val localResult = executeLocalSlmPrompt(
            modelId = modelId,
            taskName = effectiveIntent.toAiTask().name,
            prompt = localSlmPrompt,
            generationTemperature = startTemperature,
            priority = priority,
            incognito = incognito
        )
        return if (localResult.isSuccess) {
            val aiOutput = cleanModelOutput(localResult.getOrThrow().text)
            if (effectiveIntent == VoiceIntentMode.DICTATE) {
                // The hallucination check and the fallback both use rawTranscript, so a fallback
                // returns the text before wrong-variant correction.
                val shouldFallbackToRaw =
                    aiOutput.isBlank() ||
                        LocalDictionaryPostProcessor.isLikelyHallucinatedDictation(rawTranscript, aiOutput)
                Result.success(if (shouldFallbackToRaw) rawTranscript else aiOutput)
            } else {
                Result.success(aiOutput)
            }
        } else {
            // A failed Result always carries an exception here.
            Result.failure(localResult.exceptionOrNull()!!)
        }
    }

    /**
     * Fails without calling the client when it is absent or the model has no installed directory.
     */
    private suspend fun executeLocalSlmPrompt(
        modelId: String,
        taskName: String,
        prompt: LocalPromptPair,
        generationTemperature: Float,
        priority: Int,
        incognito: Boolean,
        onTokenBatch: ((String, Int) -> Unit)? = null
    ): Result<LocalSlmRuntimeResult> {
        val localAi = localAiClient
            ?: return Result.failure(IllegalStateException("本机离线推理客户端未初始化"))
        val rawDir = localModelRegistry?.getInstalledModelDir(modelId)
            ?: return Result.failure(IllegalStateException("本机离线文本模型未安装或目录缺失 ($modelId)"))

        // The generation is captured before the call. A registry switch during generation makes
        // the result stale even if it succeeded.
        val snapshotAtStart = currentRegistrySnapshot()
        val result = localAi.generate(
            GenRequest(
                modelId,
                rawDir,
                taskName,
                prompt.systemPrompt,
                prompt.userPrompt,
                prompt.maxTokens,
                generationTemperature,
                priority,
                incognito,
                0L,
                prompt.templateVersion
            ),
            onTokenBatch = onTokenBatch
        )
        // Drop the output if the installed model was switched while it was generating
        if (currentRegistrySnapshot().modelGeneration != snapshotAtStart.modelGeneration) {
            return Result.failure(IllegalStateException("本地文本模型已切换，已丢弃旧生成结果"))
        }
        return result
    }

}
