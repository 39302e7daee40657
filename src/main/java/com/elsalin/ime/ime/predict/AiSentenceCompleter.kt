package com.elsalin.ime.ime.predict

import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ToneStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs one AI sentence completion at a time for the prediction bar. A new request cancels the
 * pending one; finished completions are cached by context tail and style, so the same context
 * does not ask the model twice.
 */
class AiSentenceCompleter(
    private val scope: CoroutineScope,
    private val executor: SentenceCompletionExecutor? = object : SentenceCompletionExecutor {
        override suspend fun complete(
            settings: AppSettings,
            activeStyle: ToneStyle,
            contextBeforeCursor: String,
            targetAppName: String,
        ): Result<String> = TypeFreeApp.instance.aiEngine.completeSentence(
            settings,
            activeStyle,
            contextBeforeCursor,
            targetAppName,
        )
    },
) {
    private var pendingJob: Job? = null
    private val cache = LinkedHashMap<CompletionCacheKey, String>()

    fun isPending(): Boolean = pendingJob?.isActive == true

    fun cancel() {
        pendingJob?.cancel()
        pendingJob = null
    }

    fun scheduleCompletion(
        context: String,
        settings: AppSettings,
        style: ToneStyle,
        targetAppName: String,
        incognitoMode: Boolean,
        onResult: (String) -> Unit,
    ) {
        cancel()
        val exec = executor ?: return
        if (context.isBlank()) return
        val key = CompletionCacheKey(context.takeLast(CONTEXT_TAIL_CHARS), style.id)
        // Incognito completions are neither read from nor written to the cache.
        if (!incognitoMode) {
            synchronized(cache) { cache[key] }?.let {
                onResult(it)
                return
            }
        }
        pendingJob = scope.launch {
            val text = exec.complete(settings, style, context, targetAppName).getOrNull()?.trim().orEmpty()
            if (text.isEmpty()) return@launch
            if (!incognitoMode) {
                synchronized(cache) {
                    cache[key] = text
                    if (cache.size > MAX_CACHE_ENTRIES) cache.remove(cache.keys.first())
                }
            }
            onResult(text)
        }
    }

    companion object {
        private const val CONTEXT_TAIL_CHARS = 64
        private const val MAX_CACHE_ENTRIES = 32
        private val THINK_BLOCK = Regex("(?s)<think>.*?</think>")
        private const val QUOTES = "\"'“”‘’「」『』`"

        /**
         * Cleans a model continuation: drops reasoning blocks, keeps the first non-blank line,
         * trims whitespace and surrounding quotes, and removes a repeated copy of the end of
         * [context] the model echoed back in front of the continuation.
         */
        fun cleanCompletionOutput(output: String, context: String): String {
            var text = output.replace(THINK_BLOCK, "")
            text = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
            text = text.trim { it.isWhitespace() || it in QUOTES }
            val tail = context.trimEnd()
            for (len in minOf(tail.length, text.length) downTo 1) {
                if (text.startsWith(tail.takeLast(len))) {
                    text = text.substring(len)
                    break
                }
            }
            return text.trim()
        }
    }
}
