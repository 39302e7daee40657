/*
 * Streams 16-bit little-endian PCM audio to the DashScope speech recognition WebSocket and turns
 * its JSON events into a live transcript and a final text. openSession builds an authenticated
 * request and returns a DashScopeWsSession. That session sends a run-task frame when the socket
 * opens, buffers audio until the server answers with task-started, then flushes the buffer and
 * sends later frames directly. Result events feed a SentenceAggregator keyed by sentence, and its
 * snapshots are published through two StateFlows. Task-finished, task-failed, a transport failure
 * or the socket closing settle one CompletableDeferred that finishAndAwaitFinal waits on, and a
 * shared lock guards the flags, the frame queue and the aggregator across listener and caller
 * threads.
 */
package com.elsalin.ime.network.asr

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.network.EndpointResolver
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

class DashScopeStreamingAsrClient(
    private val httpClient: OkHttpClient
) : StreamingAsrClient {

    /**
     * A blank key yields a session that fails on finish instead of throwing here, so callers
     * always receive a session object.
     */
    override fun openSession(config: SttConfig, hotwords: List<String>): StreamingAsrSession {
        val wsUrl = EndpointResolver.resolveDashScopeWsEndpoint(config.baseUrl)
        val apiKey = config.apiKey.trim()
        if (apiKey.isEmpty()) {
            return FailedImmediateSession("请先在「API 配置」中填写阿里云百炼 STT API Key (sk-...)")
        }
        // A random UUID with its dashes removed gives a 32-character hex id, and the same id must
        // go into both the run-task and the finish-task frame.
        val taskId = UUID.randomUUID().toString().replace("-", "")
        // A blank model falls back to DEFAULT_MODEL; a blank language is passed on and then left
        // out of the run-task parameters.
        val model = config.model.trim().ifEmpty { DEFAULT_MODEL }
        val language = config.language.trim()
        val request = Request.Builder()
            .url(wsUrl)
            .header("Authorization", "Bearer $apiKey")
            .header("X-DashScope-DataInspection", "enable")
            .build()
        // Constructing the session opens the WebSocket at once, because newWebSocket is called in
        // its property initializer.
        return DashScopeWsSession(httpClient, request, taskId, model, language)
    }

    private class DashScopeWsSession(
        httpClient: OkHttpClient,
        request: Request,
        private val taskId: String,
        private val model: String,
        private val language: String
    ) : StreamingAsrSession {

        private val _partialText = MutableStateFlow("")
        override val partialText: StateFlow<String> = _partialText.asStateFlow()
        private val _transcript = MutableStateFlow(LiveTranscript())
        override val transcript: StateFlow<LiveTranscript> = _transcript.asStateFlow()

        /**
         * Guards taskStarted, closed, finishRequested, finishFrameSent, pendingFrames and
         * sentenceAggregator, which are touched from both listener callbacks and caller methods.
         */
        private val lock = Any()
        /**
         * Set only by the task-started handler; until then audio is queued rather than sent.
         */
        private var taskStarted = false
        /**
         * Set by cancel, failSession and task-finished; once true, further audio is dropped.
         */
        private var closed = false
        private var finishRequested = false
        /**
         * Makes sure finish-task is sent at most once, whether finishAndAwaitFinal or the
         * task-started handler reaches it first.
         */
        private var finishFrameSent = false
        /**
         * Completed once with the final text or an error; later complete calls are no-ops, so the
         * first of task-finished, failure or close decides the result.
         */
        private val finalDeferred = CompletableDeferred<String>()

        /**
         * Audio captured before task-started, capped at MAX_PENDING_FRAMES with the oldest frames
         * dropped first.
         */
        private val pendingFrames = ArrayDeque<ByteArray>()
        private val sentenceAggregator = SentenceAggregator()

        private val webSocket: WebSocket = httpClient.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // run-task must be the first message; audio waits in pendingFrames until the
                    // server replies with task-started.
                    webSocket.send(buildRunTaskJson(taskId, model, language))
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    handleServerJson(webSocket, text)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Prefers the HTTP status when a handshake response exists, then the
                    // throwable's message, then a fixed text.
                    val httpHint = response?.let { "HTTP ${it.code}: ${t.message}" }
                        ?: t.message
                        ?: "网络连接中断"
                    failSession(IOException("百炼流式 ASR 连接失败 ($httpHint)", t))
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // If the socket closes before the result is settled, whatever the aggregator
                    // holds becomes the final text; with no text the waiter gets an IOException
                    // carrying the close code and reason.
                    val meta = synchronized(lock) { sentenceAggregator.buildFullText() }
                    if (!finalDeferred.isCompleted) {
                        if (meta.isNotBlank()) {
                            finalDeferred.complete(AiPipelineEngine.cleanRawTranscript(meta))
                        } else {
                            finalDeferred.completeExceptionally(
                                IOException("百炼流式连接已关闭 ($code): ${reason.ifBlank { "未返回识别结果" }}")
                            )
                        }
                    }
                }
            }
        )

        override fun sendPcmFrame(pcm16Le: ByteArray) {
            if (pcm16Le.isEmpty()) return
            val shouldSend: Boolean
            synchronized(lock) {
                // Frames that arrive after finish or close are dropped without error.
                if (closed || finishRequested) return
                if (taskStarted) {
                    shouldSend = true
                } else {
                    // With 60 frames already queued, the 61st evicts the oldest, so only the
                    // latest 60 frames before task-started survive.
                    while (pendingFrames.size >= MAX_PENDING_FRAMES) {
                        pendingFrames.removeFirst()
                    }
                    pendingFrames.addLast(pcm16Le)
                    shouldSend = false
                }
            }
            // Live frames are sent outside the lock; only the task-started flush sends while holding it.
            if (shouldSend) {
                webSocket.send(pcm16Le.toByteString(0, pcm16Le.size))
            }
        }

        /**
         * Before task-started the buffered audio is discarded too; after it, audio already sent
         * cannot be recalled, so only the aggregator and the published flows reset, and the
         * revision count restarts.
         */
        override fun resetPrefix() {
            synchronized(lock) {
                if (!taskStarted) pendingFrames.clear()
                sentenceAggregator.clear()
            }
            _transcript.value = LiveTranscript()
            _partialText.value = ""
        }

        /**
         * If the task has not started yet, only finishRequested is set and the task-started
         * handler sends finish-task after flushing the buffered audio, which keeps audio ahead of
         * the finish frame.
         */
        override suspend fun finishAndAwaitFinal(timeoutMs: Long): Result<String> {
            var shouldSendFinish = false
            synchronized(lock) {
                // A second call, or a call after close, sends nothing and waits on the same
                // deferred.
                if (closed || finishRequested) {
                    // keep waiting for final
                } else {
                    finishRequested = true
                    if (taskStarted && !finishFrameSent) {
                        finishFrameSent = true
                        shouldSendFinish = true
                    }
                }
            }
            if (shouldSendFinish) {
                webSocket.send(buildFinishTaskJson(taskId))
            }
            return try {
                withTimeout(timeoutMs) { Result.success(finalDeferred.await()) }
            } catch (error: Throwable) {
                // When the caller's own coroutine was cancelled, the session is cancelled and the
                // cancellation rethrown; a timeout leaves the coroutine active and falls through
                // to the fallback below.
                if (!currentCoroutineContext().isActive) {
                    cancel()
                    throw error
                }
                // After a timeout with partial text "hello", the result is success("hello"); an
                // IOException from a failed or closed connection stays a failure even when partial
                // text exists.
                val fallback = _partialText.value.trim()
                cancel()
                if (fallback.isNotEmpty() && error !is IOException) {
                    Result.success(fallback)
                } else {
                    // Timeouts and a cancelled deferred are wrapped in IOException so callers see
                    // a single failure type.
                    val wrapped = when (error) {
                        is IOException -> error
                        else -> IOException("百炼流式尾包等待超时，已自动切换兜底", error)
                    }
                    Result.failure(wrapped)
                }
            }
        }

        /**
         * Cancelling the deferred makes any pending await throw CancellationException;
         * webSocket.cancel drops the connection without a close handshake.
         */
        override fun cancel() {
            synchronized(lock) {
                closed = true
                pendingFrames.clear()
            }
            if (!finalDeferred.isCompleted) {
                finalDeferred.cancel()
            }
            runCatching { webSocket.cancel() }
        }

        private fun handleServerJson(ws: WebSocket, rawJson: String) {
            // Messages that are not valid JSON objects are skipped and leave the session state
            // unchanged.
            val event = try {
                parseServerEvent(rawJson)
            } catch (_: Exception) {
                return
            }
            when (event) {
                is ServerEvent.TaskStarted -> {
                    val framesToFlush = mutableListOf<ByteArray>()
                    val shouldFinish: Boolean
                    synchronized(lock) {
                        // If the session was already cancelled or failed, nothing is flushed and
                        // taskStarted stays false.
                        if (closed) return
                        taskStarted = true
                        while (pendingFrames.isNotEmpty()) {
                            framesToFlush.add(pendingFrames.removeFirst())
                        }
                        shouldFinish = finishRequested && !finishFrameSent
                        if (shouldFinish) finishFrameSent = true
                        // The flush and finish-task are sent while holding the lock, so a
                        // concurrent sendPcmFrame waits and sees taskStarted only afterwards; no
                        // live frame can overtake buffered audio, and finish-task follows all of
                        // it.
                        framesToFlush.forEach { frame ->
                            ws.send(frame.toByteString(0, frame.size))
                        }
                        if (shouldFinish) {
                            ws.send(buildFinishTaskJson(taskId))
                        }
                    }
                }

                is ServerEvent.ResultGenerated -> {
                    val transcriptSnapshot: LiveTranscript
                    val partialSnapshot: String
                    synchronized(lock) {
                        // The update and both snapshots are taken under one lock so the transcript
                        // and the partial text reflect the same aggregator state.
                        sentenceAggregator.update(
                            sentenceId = event.sentenceId,
                            beginTime = event.beginTime,
                            text = event.text,
                            isSentenceEnd = event.isSentenceEnd
                        )
                        transcriptSnapshot = sentenceAggregator.buildLiveTranscript()
                        partialSnapshot = sentenceAggregator.buildFullText()
                    }
                    _transcript.value = transcriptSnapshot
                    _partialText.value = AiPipelineEngine.cleanRawTranscript(partialSnapshot)
                }

                is ServerEvent.TaskFinished -> {
                    val transcriptSnapshot: LiveTranscript
                    val fullText: String
                    synchronized(lock) {
                        // Marking closed drops any later audio, and finalizeAll turns every
                        // remaining interim segment into a finished one before the final text is
                        // built.
                        closed = true
                        sentenceAggregator.finalizeAll()
                        transcriptSnapshot = sentenceAggregator.buildLiveTranscript()
                        fullText = sentenceAggregator.buildFullText()
                    }
                    _transcript.value = transcriptSnapshot
                    finalDeferred.complete(AiPipelineEngine.cleanRawTranscript(fullText))
                    // The normal close later triggers onClosed, which finds the deferred already
                    // complete and does nothing.
                    runCatching { ws.close(1000, "done") }
                }

                is ServerEvent.TaskFailed -> {
                    // The error carries the server's code and message; the close that follows
                    // reaches onClosed with the deferred already settled.
                    failSession(
                        IOException(
                            "百炼流式 ASR 错误 (${event.errorCode}): ${event.errorMessage}"
                        )
                    )
                    runCatching { ws.close(1000, "error") }
                }
                ServerEvent.Ignored -> Unit
            }
        }

        /**
         * Only the first error settles the waiter; a result that was already delivered is kept.
         */
        private fun failSession(error: IOException) {
            synchronized(lock) {
                closed = true
                pendingFrames.clear()
            }
            if (!finalDeferred.isCompleted) {
                finalDeferred.completeExceptionally(error)
            }
        }

        companion object {
            private const val MAX_PENDING_FRAMES = 60
        }
    }

    /**
     * Sends nothing and returns the stored message as an IllegalStateException failure on every
     * finish call.
     */
    class FailedImmediateSession(
        private val message: String
    ) : StreamingAsrSession {
        override val partialText: StateFlow<String> = MutableStateFlow("")
        override fun sendPcmFrame(pcm16Le: ByteArray) = Unit
        override suspend fun finishAndAwaitFinal(timeoutMs: Long): Result<String> {
            return Result.failure(IllegalStateException(message))
        }
        override fun cancel() = Unit
    }

    /**
     * Parsed form of a server message; Ignored covers any message without a recognized header
     * event or a usable sentence.
     */
    sealed interface ServerEvent {
        data object TaskStarted : ServerEvent
        data object TaskFinished : ServerEvent
        data class ResultGenerated(
            val sentenceId: Int?,
            val beginTime: Int?,
            val text: String,
            val isSentenceEnd: Boolean
        ) : ServerEvent
        data class TaskFailed(
            val errorCode: String,
            val errorMessage: String
        ) : ServerEvent
        data object Ignored : ServerEvent
    }

    companion object {
        const val DEFAULT_MODEL = "paraformer-realtime-v2"

        /**
         * Builds the header with action run-task, the task id and duplex streaming, plus a payload
         * asking for PCM recognition at sampleRate, which the session leaves at 16000. Punctuation
         * and inverse text normalization are on and disfluency removal is off; language_hints is a
         * one-element array added only for a non-blank language.
         */
        fun buildRunTaskJson(
            taskId: String,
            model: String = DEFAULT_MODEL,
            language: String = "",
            sampleRate: Int = 16000
        ): String {
            val header = JsonObject().apply {
                addProperty("action", "run-task")
                addProperty("task_id", taskId)
                addProperty("streaming", "duplex")
            }
            val parameters = JsonObject().apply {
                addProperty("format", "pcm")
                addProperty("sample_rate", sampleRate)
                addProperty("punctuation_prediction_enabled", true)
                addProperty("inverse_text_normalization_enabled", true)
                addProperty("disfluency_removal_enabled", false)
                if (language.isNotBlank()) {
                    add("language_hints", JsonArray().apply { add(language.trim()) })
                }
            }
            val payload = JsonObject().apply {
                addProperty("task_group", "audio")
                addProperty("task", "asr")
                addProperty("function", "recognition")
                addProperty("model", model.ifBlank { DEFAULT_MODEL })
                add("parameters", parameters)
                add("input", JsonObject())
            }
            return JsonObject().apply {
                add("header", header)
                add("payload", payload)
            }.toString()
        }

        /**
         * The finish frame repeats the run-task header shape with action finish-task and an empty
         * input object.
         */
        fun buildFinishTaskJson(taskId: String): String {
            val header = JsonObject().apply {
                addProperty("action", "finish-task")
                addProperty("task_id", taskId)
                addProperty("streaming", "duplex")
            }
            val payload = JsonObject().apply {
                add("input", JsonObject())
            }
            return JsonObject().apply {
                add("header", header)
                add("payload", payload)
            }.toString()
        }

        internal fun parseServerEvent(rawJson: String): ServerEvent {
            // Throws on malformed JSON or a non-object root; the live session catches this in
            // handleServerJson, while parseAndAggregateLiveTranscript lets it propagate.
            val root = JsonParser.parseString(rawJson).asJsonObject
            val header = root.getAsJsonObject("header") ?: return ServerEvent.Ignored
            // A missing or non-primitive event becomes an empty string, which maps to Ignored.
            val event = header.get("event")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
            return when (event) {
                "task-started" -> ServerEvent.TaskStarted
                "task-finished" -> ServerEvent.TaskFinished
                "task-failed" -> {
                    // Missing or non-primitive error fields fall back to "UNKNOWN" and a fixed
                    // message.
                    val code = header.get("error_code")?.takeIf { it.isJsonPrimitive }?.asString ?: "UNKNOWN"
                    val message = header.get("error_message")?.takeIf { it.isJsonPrimitive }?.asString
                        ?: "流式识别任务失败"
                    ServerEvent.TaskFailed(code, message)
                }
                "result-generated" -> {
                    val sentence = root.getAsJsonObject("payload")
                        ?.getAsJsonObject("output")
                        ?.getAsJsonObject("sentence")
                        ?: return ServerEvent.Ignored
                    // Fields of the wrong JSON type are treated as absent rather than failing the
                    // parse.
                    val text = sentence.get("text")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                    val sentenceId = sentence.get("sentence_id")
                        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                        ?.asInt
                    val beginTime = sentence.get("begin_time")
                        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                        ?.asInt
                    val sentenceEnd = sentence.get("sentence_end")
                        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                        ?.asBoolean
                    val endTime = sentence.get("end_time")
                        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                        ?.asInt
                    val stash = sentence.get("stash")
                        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                        ?.asBoolean
                    // sentence_end true ends the sentence; otherwise end_time 1200 with stash
                    // absent or false ends it, end_time 1200 with stash true does not, and a
                    // missing or negative end_time does not.
                    val normalizedEnd = sentenceEnd == true || (endTime != null && endTime >= 0 && stash != true)
                    ServerEvent.ResultGenerated(
                        sentenceId = sentenceId,
                        beginTime = beginTime,
                        text = text,
                        isSentenceEnd = normalizedEnd
                    )
                }
                else -> ServerEvent.Ignored
            }
        }

        /**
         * Replays recorded raw events through a fresh aggregator with the same rules as the live
         * session, finalizing every segment on task-finished.
         */
        fun parseAndAggregateLiveTranscript(eventJsons: List<String>): LiveTranscript {
            val aggregator = SentenceAggregator()
            eventJsons.forEach { raw ->
                when (val event = parseServerEvent(raw)) {
                    is ServerEvent.ResultGenerated -> aggregator.update(
                        sentenceId = event.sentenceId,
                        beginTime = event.beginTime,
                        text = event.text,
                        isSentenceEnd = event.isSentenceEnd
                    )
                    ServerEvent.TaskFinished -> aggregator.finalizeAll()
                    else -> Unit
                }
            }
            return aggregator.buildLiveTranscript()
        }
    }

    /**
     * Not synchronized itself; the session guards it with its lock. Segments keep first-seen order
     * because linkedMapOf preserves insertion order, and replacing an existing key's value does
     * not move it.
     */
    class SentenceAggregator {
        private data class SegmentState(
            val text: String,
            val isSentenceEnd: Boolean
        )

        private val segments = linkedMapOf<Int, SegmentState>()
        /**
         * Key used for updates that carry neither sentence_id nor begin_time; it advances only
         * after the current fallback segment has ended.
         */
        private var fallbackKeyCounter = 1
        private var activeFallbackKeyClosed = false
        /**
         * Rises only when the finalized or interim text actually changes, so consumers can skip
         * identical snapshots.
         */
        private var revisionCounter: Long = 0L
        private var lastFinalized: String = ""
        private var lastInterim: String = ""

        fun update(
            sentenceId: Int?,
            beginTime: Int?,
            text: String,
            isSentenceEnd: Boolean
        ) {
            // Key order is sentence_id, then begin_time, then the fallback counter. Updates
            // without ids go to key 1 until one of them ends; the next id-less update then moves
            // to key 2.
            val key = when {
                sentenceId != null -> sentenceId
                beginTime != null -> beginTime
                else -> {
                    if (activeFallbackKeyClosed) {
                        fallbackKeyCounter++
                        activeFallbackKeyClosed = false
                    }
                    fallbackKeyCounter
                }
            }
            // Each update replaces the segment's text; a segment that has ended stays ended.
            val previous = segments[key]
            // A segment that ended stays ended even if a later update says otherwise, though its
            // text is still replaced.
            val shouldStayFrozen = previous?.isSentenceEnd == true || isSentenceEnd
            segments[key] = SegmentState(
                text = text,
                isSentenceEnd = shouldStayFrozen
            )
            if (shouldStayFrozen) {
                // Any ending update, keyed or not, closes the current fallback key, so the next
                // update without ids starts a new segment.
                activeFallbackKeyClosed = true
            }
        }

        fun finalizeAll() {
            // Replacing values for existing keys during iteration leaves the LinkedHashMap's
            // structure unchanged, so no concurrent-modification error occurs.
            segments.forEach { (key, state) ->
                if (!state.isSentenceEnd) {
                    segments[key] = state.copy(isSentenceEnd = true)
                }
            }
            activeFallbackKeyClosed = true
        }

        fun buildFullText(): String {
            // Raw texts are joined with no separator and trimmed; cleaning is left to the callers.
            return segments.values.joinToString(separator = "") { state -> state.text }.trim()
        }

        /**
         * Each segment is cleaned separately and empty ones are skipped; finished and interim
         * segments go to separate strings in insertion order. Two calls with no update in between
         * return the same revision.
         */
        fun buildLiveTranscript(): LiveTranscript {
            val finalizedBuilder = StringBuilder()
            val interimBuilder = StringBuilder()
            segments.values.forEach { state ->
                val cleaned = AiPipelineEngine.cleanRawTranscript(state.text)
                if (cleaned.isEmpty()) return@forEach
                if (state.isSentenceEnd) {
                    finalizedBuilder.append(cleaned)
                } else {
                    interimBuilder.append(cleaned)
                }
            }
            val finalized = finalizedBuilder.toString()
            val interim = interimBuilder.toString()
            if (finalized != lastFinalized || interim != lastInterim) {
                revisionCounter++
                lastFinalized = finalized
                lastInterim = interim
            }
            return LiveTranscript(
                finalized = finalized,
                interim = interim,
                revision = revisionCounter
            )
        }

        /**
         * Resets every counter, so the next changed snapshot has revision 1 and fallback keys
         * restart at 1.
         */
        fun clear() {
            segments.clear()
            fallbackKeyCounter = 1
            activeFallbackKeyClosed = false
            revisionCounter = 0L
            lastFinalized = ""
            lastInterim = ""
        }
    }
}
