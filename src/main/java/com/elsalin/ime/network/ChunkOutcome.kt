/*
 * Sends one dictation chunk to the configured chat model while holding a permit from a semaphore
 * shared by all chunks, which caps how many chunk requests run at once. The permit is held while
 * the prompts are built and the call completes.
 */
package com.elsalin.ime.network

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppStrings
import kotlinx.coroutines.sync.Semaphore

internal suspend fun AiPipelineEngine.chunkOutcome(
    semaphore: Semaphore,
    idx: Int,
    chunkText: String,
    chunks: List<String>,
    safeContext: String,
    activeStyle: ToneStyle,
    targetAppName: String,
    settings: AppSettings,
    llmCfg: LlmConfig,
): ChatCallOutcome {
    // The permit is taken before the try block, so a cancellation while waiting here never
    // releases a permit that was not acquired.
    semaphore.acquire()
    try {
        // Later chunks use the tail of the previous chunk as their context.
        val contextText = if (idx == 0) safeContext else chunks[idx - 1].takeLast(80)
        val (systemPrompt, userMessage) = PromptBuilder.buildDictationPrompts(
            rawTranscript = chunkText,
            style = activeStyle,
            targetAppName = targetAppName,
            dictionary = settings.dictionary,
            windowContext = contextText,
            isChinese = AppStrings.isChinese(settings.appLanguage),
        )
        return executeLlmChatWithDiagnostics(
            config = llmCfg,
            systemPrompt = systemPrompt,
            userPrompt = userMessage,
            onStreamingTextUpdate = if (!EndpointResolver.isGeminiNativeHttpUrl(llmCfg.baseUrl)) ({ _: String -> Unit }) else null,
        )
    } finally {
        // Releasing in finally frees the permit even when the call throws or is cancelled.
        semaphore.release()
    }
}
