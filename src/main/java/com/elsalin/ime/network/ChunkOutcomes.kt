/*
 * Runs every chunk through chunkOutcome concurrently and gathers the outcomes, and the shared
 * semaphore limits how many calls are actually in flight.
 */
package com.elsalin.ime.network

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.ToneStyle
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun AiPipelineEngine.chunkOutcomes(
    chunks: List<String>,
    semaphore: Semaphore,
    safeContext: String,
    activeStyle: ToneStyle,
    targetAppName: String,
    settings: AppSettings,
    llmCfg: LlmConfig,
): List<ChatCallOutcome> = coroutineScope {
    // awaitAll keeps input order, so index i holds chunk i's outcome. An empty chunk list yields
    // an empty list. Inside coroutineScope, one failing call cancels its siblings and the
    // exception propagates.
    chunks.mapIndexed { idx, chunkText ->
        async {
            chunkOutcome(
                semaphore = semaphore,
                idx = idx,
                chunkText = chunkText,
                chunks = chunks,
                safeContext = safeContext,
                activeStyle = activeStyle,
                targetAppName = targetAppName,
                settings = settings,
                llmCfg = llmCfg,
            )
        }
    }.awaitAll()
}
