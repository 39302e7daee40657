/*
 * Sends each text chunk to the LLM as its own dictation prompt and runs the calls concurrently
 * under a semaphore the caller supplies; awaitAll returns the outcomes in chunk order, not in
 * completion order.
 */
package com.elsalin.ime.network

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.ToneStyle
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun AiPipelineEngine.chunkOutcomesBody(
    chunks: List<String>,
    semaphore: Semaphore,
    safeContext: String,
    activeStyle: ToneStyle,
    targetAppName: String,
    settings: AppSettings,
    isZh: Boolean,
    llmConfig: LlmConfig
): List<ChatCallOutcome> = coroutineScope {
    chunks.mapIndexed { index, chunkText ->
        async {
            semaphore.withPermit {
                // Chunk 0 gets the caller's context, and each later chunk gets the last 80
                // characters of the chunk before it, or all of that chunk if it is shorter.
                val prevContext = if (index == 0) safeContext else chunks[index - 1].takeLast(80)
                val (sys, user) = PromptBuilder.buildDictationPrompts(
                    chunkText,
                    activeStyle,
                    targetAppName,
                    settings.dictionary,
                    prevContext,
                    isZh
                )
                executeLlmChatWithDiagnostics(llmConfig, sys, user)
            }
        }
    }.awaitAll()
}
