/*
 * Streams 16 kHz PCM16LE audio to a Gemini Live WebSocket and turns the server's interim and final
 * input-transcription messages into a running transcript and a final text result. The client keeps
 * at most one prewarmed socket in a lock-guarded slot keyed by endpoint, model, language and
 * cleaned hotwords. openSession empties that slot and reuses the socket only if the key matches,
 * it is younger than the idle limit and it can still be claimed; otherwise it opens a fresh one.
 * Each session sends setup on open, buffers audio until setupComplete, then streams frames.
 * finishAndAwaitFinal sends audioStreamEnd and waits, woken by a conflated channel, until an
 * explicit final, a quiet period or a deadline. The companion holds stateless JSON builders, the
 * server-message parser, a voice check, hotword and model normalization, and transcript reducers.
 */
package com.elsalin.ime.network.asr

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.network.EndpointResolver
import java.io.IOException
import java.util.Base64
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Google Gemini Live 流式转录（WebSocket），支持预热会话复用。
 *
 * 模型名默认 **gemini-3.5-transcribe-live**（取自配置，可修改）。
 */
class GeminiLiveTranscribeClient(
    private val httpClient: OkHttpClient,
    internal val webSocketFactory: (Request, WebSocketListener) -> WebSocket = { req, listener ->
        httpClient.newWebSocket(req, listener)
    },
    internal val interimQuiescenceMs: Long = DEFAULT_INTERIM_QUIESCENCE_MS,
    internal val finalizedQuiescenceMs: Long = DEFAULT_FINALIZED_QUIESCENCE_MS,
    internal val postEndInterimSettleMs: Long = DEFAULT_POST_END_INTERIM_SETTLE_MS,
    internal val postFinalCoalesceMs: Long = DEFAULT_POST_FINAL_COALESCE_MS,
    /** 连接已完成 setup 时的收尾等待上限。 */
    internal val warmStreamFinishCapMs: Long = DEFAULT_WARM_FINISH_CAP_MS,
    /** WS 尚未 setup：放宽收尾等待。 */
    internal val coldStreamFinishCapMs: Long = DEFAULT_COLD_FINISH_CAP_MS,
    /** 预热会话的最长空闲时间（0=不缓存）；超时或凭证/规格变化则重连。 */
    internal val maxPrewarmIdleMs: Long = DEFAULT_MAX_PREWARM_IDLE_MS,
    /** 单测可注入虚拟时钟。 */
    internal val clockMs: () -> Long = { System.currentTimeMillis() },
) : StreamingAsrClient {

    // Guards prewarmedEntry only; every socket cancel triggered by a pool change runs after this
    // lock is released.
    private val poolLock = Any()

    /** 预热缓存仅保留最近一次创建的会话。 */
    private var prewarmedEntry: PrewarmedEntry? = null

    // Data-class equality compares all four fields, and the hotword list is compared in order, so
    // ["a","b"] and ["b","a"] count as different specs and force a new socket.
    private data class SessionSpecKey(
        val wsUrl: String,
        val model: String,
        val language: String,
        val hotwordsCleaned: List<String>,
    )

    // createdAtMs is the clockMs reading when the socket was created; both pool paths compare the
    // age derived from it against maxPrewarmIdleMs.
    private data class PrewarmedEntry(
        val key: SessionSpecKey,
        val session: GeminiLiveWsSession,
        val createdAtMs: Long,
    )

    // Opens a socket ahead of recording so its setup handshake can finish early; does nothing for
    // a blank key or when caching is disabled (limit 0 or less).
    override fun prewarmSession(config: SttConfig, hotwords: List<String>) {
        val apiKey = config.apiKey.trim()
        if (apiKey.isEmpty()) return
        if (maxPrewarmIdleMs <= 0L) return

        val key = buildSpecKey(config, apiKey, hotwords)
        var staleClose: GeminiLiveWsSession? = null
        var armed: PrewarmedEntry? = null
        synchronized(poolLock) {
            val now = clockMs()
            val existing = prewarmedEntry
            if (existing != null) {
                val ageMs = now - existing.createdAtMs
                // Negative ages, from a clock that moved backwards, also count as stale; with the
                // default 45000 ms an age of 44999 is hot and 45000 is not.
                val stillHot = ageMs in 0 until maxPrewarmIdleMs
                if (key == existing.key && stillHot && existing.session.isReusableForPrewarm()) {
                    return
                }
                staleClose = existing.session
                prewarmedEntry = null
            }
            // Building the session opens its WebSocket at once, so the connection and setup start
            // before any recording begins.
            val session = createRawWsSession(apiKey, key)
            val entry = PrewarmedEntry(key = key, session = session, createdAtMs = now)
            prewarmedEntry = entry
            armed = entry
        }

        staleClose?.cancel()

        val deadlineEntry = armed
        /**
         * A timer is scheduled only for limits of 250 ms or more; shorter limits rely on the age
         * checks in this method and in openSession. When an entry is kept by the early return
         * above, no new timer is added, so the original one still fires at creation time plus the
         * limit.
         */
        if (maxPrewarmIdleMs >= 250L) {
            // armed is non-null here because the only path that leaves it null returns from inside
            // the lock.
            idleEvictor.schedule(
                { evictIfStillSameEntry(deadlineEntry!!) },
                maxPrewarmIdleMs,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    // Empties the slot under the lock and cancels the removed socket after it is released.
    override fun evictPrewarmSession() {
        val staleEntry = synchronized(poolLock) {
            val e = prewarmedEntry
            prewarmedEntry = null
            e
        }
        staleEntry?.session?.cancel()
    }

    // Timer callback; the identity check stops a timer from an older entry from evicting an entry
    // that replaced it.
    private fun evictIfStillSameEntry(target: PrewarmedEntry) {
        val orphan = synchronized(poolLock) {
            if (prewarmedEntry === target) {
                prewarmedEntry = null
                target
            } else {
                null
            }
        }
        orphan?.session?.cancel()
    }

    // Returns a session that is already claimed, either the matching prewarmed one or a fresh one;
    // a blank key yields a session whose finish reports the configuration error.
    override fun openSession(config: SttConfig, hotwords: List<String>): StreamingAsrSession {
        val apiKey = config.apiKey.trim()
        if (apiKey.isEmpty()) {
            return ImmediateFailedSession("请先在「API 配置」中填写 Google Gemini API Key")
        }
        val key = buildSpecKey(config, apiKey, hotwords)
        var evictStale: GeminiLiveWsSession? = null
        var claimedHot: GeminiLiveWsSession? = null
        synchronized(poolLock) {
            val taken = prewarmedEntry
            // The slot is always emptied, so a prewarmed socket serves at most one recording, and
            // a mismatched or stale one is cancelled below.
            prewarmedEntry = null
            if (taken != null) {
                val ageMs = clockMs() - taken.createdAtMs
                val reusable = key == taken.key &&
                    ageMs in 0 until maxPrewarmIdleMs &&
                    taken.session.tryClaimForRecording()
                if (reusable) {
                    claimedHot = taken.session
                } else {
                    evictStale = taken.session
                }
            }
        }
        evictStale?.cancel()
        // Returns from openSession itself, not just from the lambda.
        claimedHot?.let { return it }
        val fresh = createRawWsSession(apiKey, key)
        // The claim result is not checked; a fresh session that fails early reports it later
        // through finishAndAwaitFinal.
        fresh.tryClaimForRecording()
        return fresh
    }

    private fun buildSpecKey(
        config: SttConfig,
        apiKey: String,
        hotwords: List<String>,
    ): SessionSpecKey {
        // The endpoint depends on both base URL and key; since the resolved URL is part of the
        // spec key, any change to it forces reconnection.
        val wsUrl = EndpointResolver.resolveGeminiLiveWsEndpoint(config.baseUrl, apiKey)
        val model = normalizeLiveTranscribeModel(config.model)
        val cleaned = sanitizeHotwords(hotwords)
        return SessionSpecKey(
            wsUrl = wsUrl,
            model = model,
            language = config.language.trim(),
            hotwordsCleaned = cleaned,
        )
    }

    // The key travels in the x-goog-api-key header of the WebSocket handshake request.
    private fun createRawWsSession(apiKey: String, key: SessionSpecKey): GeminiLiveWsSession {
        val request = Request.Builder()
            .url(key.wsUrl)
            .header("x-goog-api-key", apiKey)
            .build()
        return GeminiLiveWsSession(
            webSocketFactory = webSocketFactory,
            request = request,
            model = key.model,
            language = key.language,
            hotwords = key.hotwordsCleaned,
            interimQuiescenceMs = interimQuiescenceMs,
            finalizedQuiescenceMs = finalizedQuiescenceMs,
            postEndInterimSettleMs = postEndInterimSettleMs,
            postFinalCoalesceMs = postFinalCoalesceMs,
            warmStreamFinishCapMs = warmStreamFinishCapMs,
            coldStreamFinishCapMs = coldStreamFinishCapMs,
            clockMs = clockMs,
        )
    }

    // Stands in for a real stream when no key is configured: frames and cancel are ignored,
    // partial text stays empty, and finishing always fails with the given message.
    private class ImmediateFailedSession(
        private val message: String,
    ) : StreamingAsrSession {
        private val _partialText = MutableStateFlow("")
        override val partialText: StateFlow<String> = _partialText.asStateFlow()

        override suspend fun finishAndAwaitFinal(timeoutMs: Long): Result<String> {
            return Result.failure(IllegalStateException(message))
        }

        override fun sendPcmFrame(pcm16Le: ByteArray) = Unit

        override fun cancel() = Unit
    }

    // One WebSocket recording. Listener callbacks on network threads and caller calls (send,
    // finish, cancel) share all mutable fields below, which are read and written only under lock.
    private class GeminiLiveWsSession(
        webSocketFactory: (Request, WebSocketListener) -> WebSocket,
        request: Request,
        private val model: String,
        private val language: String,
        private val hotwords: List<String>,
        private val interimQuiescenceMs: Long,
        private val finalizedQuiescenceMs: Long,
        private val postEndInterimSettleMs: Long,
        private val postFinalCoalesceMs: Long,
        private val warmStreamFinishCapMs: Long,
        private val coldStreamFinishCapMs: Long,
        private val clockMs: () -> Long,
    ) : StreamingAsrSession {

        /**
         * Each of these flags is only ever set, never cleared; claimed or finishRequested makes
         * the session unusable for prewarm reuse.
         */
        private var claimed = false
        private var setupCompleted = false
        private var finishRequested = false

        private val lock = Any()

        private val _partialText = MutableStateFlow("")
        override val partialText: StateFlow<String> = _partialText.asStateFlow()

        private val _transcript = MutableStateFlow(LiveTranscript())
        override val transcript: StateFlow<LiveTranscript> = _transcript.asStateFlow()

        /**
         * Conflated, so many signals collapse into one pending wakeup; the waiter re-reads all
         * state after each wakeup instead of counting signals.
         */
        private val wakeupChannel = Channel<Unit>(Channel.CONFLATED)

        /**
         * Audio held while setup is still pending, flushed in arrival order by the setupComplete
         * handler.
         */
        private val pendingFrames = ArrayDeque<ByteArray>()

        /**
         * Cleaned non-empty final texts in arrival order; joined with no separator to form the
         * finalized text.
         */
        private val committedSegments = mutableListOf<String>()
        private var currentInterim: String = ""
        /**
         * Grows only for silent frames while nothing is unfinalized and an interim is still shown;
         * reset by voice or any transcript activity.
         */
        private var silentFramesAfterTranscript = 0

        /**
         * Set by cancel, graceful close, failure or server close; once set, frames are dropped and
         * finish takes the early-exit paths.
         */
        private var closed = false
        private var failureError: Throwable? = null

        /**
         * True after a voiced frame or a non-empty interim, cleared by a final that is not paired
         * with a new non-empty interim; finish can only end early while it is false.
         */
        private var hasUnfinalizedSpeechSinceLastFinal = false
        /**
         * Counted before the buffer check, so voiced frames dropped at the buffer cap still count.
         */
        private var totalVoicedFramesSent = 0
        private var lastTranscriptActivityAtMs = 0L

        /**
         * Set only after finish was requested, when a final or turn end arrives with nothing left
         * unfinalized; any later voice or non-empty interim clears it.
         */
        private var sawExplicitFinalOrCompleteAfterFinish = false

        /**
         * Guarantees audioStreamEnd goes out at most once, whether from finish on a warm socket or
         * from the setupComplete handler on a cold one; the timestamp anchors the quiet-period
         * wait.
         */
        private var streamEndSent = false
        private var streamEndSentAtMs = 0L

        /**
         * Reusable only while open, unclaimed, not finishing and without an error.
         */
        fun isReusableForPrewarm(): Boolean =
            synchronized(lock) {
                !closed &&
                    !claimed &&
                    !finishRequested &&
                    failureError == null
            }

        /**
         * Atomically checks the same conditions as isReusableForPrewarm and marks the session
         * claimed, so two callers cannot both take it.
         */
        fun tryClaimForRecording(): Boolean =
            synchronized(lock) {
                if (closed || claimed || finishRequested ||
                    failureError != null
                ) {
                    false
                } else {
                    claimed = true
                    true
                }
            }

        /**
         * Declared after every field the listener touches, so the lock, flows, buffers and channel
         * are initialized before the factory can start delivering callbacks.
         */
        private val webSocket: WebSocket = webSocketFactory(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Setup must be the first message; audio stays buffered until the server
                    // answers with setupComplete.
                    webSocket.send(buildSetupJson(model, language, hotwords))
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    handleServerJson(webSocket, text)
                }

                // Binary frames are decoded as UTF-8 and parsed exactly like text frames.
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    handleServerJson(webSocket, bytes.utf8())
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // With a handshake response the hint carries the HTTP status, for example
                    // "HTTP 403: <message>"; otherwise only the exception message or a generic
                    // text.
                    val httpHint = response?.let { "HTTP ${it.code}: ${t.message}" }
                        ?: (t.message ?: "网络连接中断")
                    failSession(IOException("Gemini Live 流式连接失败 ($httpHint)", t))
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    synchronized(lock) {
                        closed = true
                        // An error is recorded only when nothing was transcribed, so a normal
                        // server close after speech still lets finish return the text.
                        if (buildCombinedTranscript().isBlank() &&
                            failureError == null
                        ) {
                            failureError = IOException(
                                "Gemini Live 连接已关闭 ($code): ${reason.ifBlank { "未返回识别结果" }}",
                            )
                        }
                    }
                    // Signalled outside the lock so a waiting finish re-checks state and sees
                    // closed.
                    wakeupChannel.trySend(Unit)
                }
            },
        )

        private fun handleServerJson(ws: WebSocket, rawJson: String) {
            // Malformed JSON or an unexpected shape throws in the parser, and that message is
            // dropped without affecting the session.
            val msg = try {
                parseServerMessage(rawJson)
            } catch (e: Exception) {
                return
            }
            when (msg) {
                LiveServerEvent.SetupComplete -> {
                    synchronized(lock) {
                        // A session closed before setup ignores the event, leaving setupCompleted
                        // false.
                        if (closed) return
                        setupCompleted = true
                        // The buffered frames are sent under the lock, so a live frame or
                        // audioStreamEnd from another thread cannot overtake them.
                        while (pendingFrames.isNotEmpty()) {
                            ws.send(buildAudioChunkJson(pendingFrames.removeFirst()))
                        }
                        // Cold path: finish was requested before setup completed, so the stream
                        // end is sent here, right after the buffered audio.
                        if (finishRequested && !streamEndSent) {
                            streamEndSent = true
                            ws.send(buildAudioStreamEndJson())
                            streamEndSentAtMs = clockMs()
                        }
                    }
                    wakeupChannel.trySend(Unit)
                }

                is LiveServerEvent.TranscriptionUpdate -> {
                    // Read once, before the lock, and used for every activity timestamp this
                    // message sets.
                    val nowMs = clockMs()
                    val postText = synchronized(lock) {
                        // Any interim field, even an empty one, replaces the current interim; only
                        // a non-empty one marks unfinalized speech.
                        msg.interimText?.let { interim ->
                            val cleaned = AiPipelineEngine.cleanRawTranscript(interim)
                            currentInterim = cleaned
                            if (cleaned.isNotEmpty()) {
                                hasUnfinalizedSpeechSinceLastFinal = true
                                sawExplicitFinalOrCompleteAfterFinish = false
                            }
                            lastTranscriptActivityAtMs = nowMs
                            silentFramesAfterTranscript = 0
                        }
                        // Final segments are joined later with no separator, and an empty cleaned
                        // final adds nothing but still clears the interim unless the same message
                        // carries a new non-empty one.
                        msg.finalText?.takeIf { it.isNotEmpty() }?.let { final ->
                            val cleaned = AiPipelineEngine.cleanRawTranscript(final)
                            if (cleaned.isNotEmpty()) {
                                committedSegments.add(cleaned)
                            }
                            // Example: one message with final "你好" and interim "世" commits "你好"
                            // and keeps "世" as interim, so unfinalized speech stays flagged and
                            // finish keeps waiting.
                            if (msg.interimText == null || currentInterim.isEmpty()) {
                                currentInterim = ""
                                hasUnfinalizedSpeechSinceLastFinal = false
                            }
                            lastTranscriptActivityAtMs = nowMs
                            silentFramesAfterTranscript = 0
                            // Finish may end early only when the final leaves nothing spoken
                            // unfinalized.
                            if (finishRequested && !hasUnfinalizedSpeechSinceLastFinal) {
                                sawExplicitFinalOrCompleteAfterFinish = true
                            }
                        }
                        // turnComplete also carries generationComplete, which the parser merges
                        // into this field.
                        if (msg.turnComplete) {
                            lastTranscriptActivityAtMs = nowMs
                            silentFramesAfterTranscript = 0
                            if (finishRequested && !hasUnfinalizedSpeechSinceLastFinal) {
                                sawExplicitFinalOrCompleteAfterFinish = true
                            }
                        }
                        val finalized = committedSegments.joinToString("")
                        val previous = _transcript.value
                        // The revision rises only on a visible change, so observers can skip
                        // identical updates.
                        val changed = finalized != previous.finalized || currentInterim != previous.interim
                        val next = if (changed) {
                            LiveTranscript(
                                finalized = finalized,
                                interim = currentInterim,
                                revision = previous.revision + 1L,
                            )
                        } else {
                            previous
                        }
                        // Same text as finalized plus interim, but trimmed at both ends.
                        val text = buildCombinedTranscript()
                        _transcript.value = next
                        text
                    }
                    // The transcript is published under the lock and the partial text after it,
                    // as two separate writes, so an observer may see one update before the other.
                    _partialText.value = postText
                    wakeupChannel.trySend(Unit)
                }

                is LiveServerEvent.ErrorEvent -> {
                    // A server error closes the session; the first recorded error is kept.
                    failSession(IOException("Gemini Live 错误 (${msg.code}): ${msg.message}"))
                }

                LiveServerEvent.Ignored -> Unit
            }
        }

        /**
         * Drops empty frames and every frame after close or finish; otherwise sends at once, or
         * buffers while setup is pending.
         */
        override fun sendPcmFrame(pcm16Le: ByteArray) {
            if (pcm16Le.isEmpty()) return
            // The voice check runs outside the lock since it scans the whole frame.
            val frameVoiced = isVoicedPcmChunk(pcm16Le)
            val sendNow = synchronized(lock) {
                if (closed || finishRequested) return
                if (frameVoiced) {
                    hasUnfinalizedSpeechSinceLastFinal = true
                    sawExplicitFinalOrCompleteAfterFinish = false
                    totalVoicedFramesSent += 1
                    silentFramesAfterTranscript = 0
                } else if (!hasUnfinalizedSpeechSinceLastFinal &&
                    _transcript.value.interim.isNotEmpty()
                ) {
                    // Counts silence only when all speech has been finalized but an interim is
                    // still on display.
                    silentFramesAfterTranscript++
                }
                if (setupCompleted) {
                    true
                } else {
                    // Once 180 frames are buffered, further frames are dropped until setup
                    // completes.
                    if (pendingFrames.size < MAX_BUFFERED_SETUP_FRAMES) {
                        pendingFrames.addLast(pcm16Le)
                    }
                    false
                }
            }
            if (sendNow) {
                // Sent outside the lock; setupCompleted is already true, so the buffered frames
                // were flushed before this frame.
                webSocket.send(buildAudioChunkJson(pcm16Le))
            }
        }

        /**
         * Clears local text and speech bookkeeping only; connection flags (setup, finish, stream
         * end, closed) and the server's own context are left untouched.
         */
        override fun resetPrefix() {
            synchronized(lock) {
                pendingFrames.clear()
                committedSegments.clear()
                currentInterim = ""
                silentFramesAfterTranscript = 0
                hasUnfinalizedSpeechSinceLastFinal = false
                totalVoicedFramesSent = 0
                lastTranscriptActivityAtMs = 0L
                sawExplicitFinalOrCompleteAfterFinish = false
            }
            // Both flows are reset after the lock is released, as two separate writes.
            _transcript.value = LiveTranscript()
            _partialText.value = ""
        }

        /**
         * Ends the stream and resolves the text. An earlier error, a closed session, or a state
         * that is already settled returns at once; otherwise it polls shared state, waiting on the
         * wakeup channel between checks, and closes the socket on every exit path.
         */
        override suspend fun finishAndAwaitFinal(timeoutMs: Long): Result<String> {
            var shouldSendAudioEnd = false
            var immediate: String? = null
            var initialError: Throwable? = null
            var wasSetupCompleted = false
            synchronized(lock) {
                val error = failureError
                // A recorded error wins even if some text exists and is returned as a failure.
                if (error != null) {
                    initialError = error
                    wasSetupCompleted = setupCompleted
                } else if (closed) {
                    val tail = buildCombinedTranscript()
                    if (tail.isNotBlank()) {
                        immediate = tail
                    } else {
                        initialError = IOException("流式语音会话已取消")
                    }
                    wasSetupCompleted = setupCompleted
                } else {
                    finishRequested = true
                    wasSetupCompleted = setupCompleted
                    // On a cold socket the end marker is left to the setupComplete handler, which
                    // sees finishRequested.
                    if (setupCompleted && !streamEndSent) {
                        shouldSendAudioEnd = true
                        streamEndSent = true
                        streamEndSentAtMs = clockMs()
                    }
                    when {
                        // Everything is already finalized, so there is nothing further to wait
                        // for.
                        setupCompleted &&
                            !hasUnfinalizedSpeechSinceLastFinal &&
                            currentInterim.isBlank() &&
                            committedSegments.isNotEmpty() -> {
                            immediate = buildCombinedTranscript()
                        }
                        // 整段门控未放行到服务端：不必等满收尾 deadline
                        setupCompleted && totalVoicedFramesSent == 0 && committedSegments.isEmpty() &&
                            currentInterim.isBlank() -> {
                            // Nothing voiced was ever counted, so the result is an empty success
                            // without waiting.
                            immediate = ""
                        }
                    }
                }
            }
            // The socket is closed before returning on every early path.
            initialError?.let { error ->
                closeSocketGracefully()
                return Result.failure(error)
            }

            if (shouldSendAudioEnd) {
                // The flag was set under the lock; the send itself happens outside it.
                webSocket.send(buildAudioStreamEndJson())
            }
            immediate?.let { direct ->
                closeSocketGracefully()
                return Result.success(AiPipelineEngine.cleanRawTranscript(direct))
            }

            val startNow = clockMs()
            val deadline =
                if (wasSetupCompleted) {
                    // Warm deadline: the requested timeout clamped to 80..1500 ms by default, so
                    // 5000 becomes 1500 and 50 becomes 80.
                    timeoutMs.coerceIn(80L, warmStreamFinishCapMs)
                } else {
                    // Cold deadline: upper bound is the larger of the cold cap and the timeout
                    // capped at 3200. With the defaults, a 5000 ms timeout yields 3200 and a 1000
                    // ms timeout stays 1000.
                    timeoutMs.coerceIn(120L, maxOf(coldStreamFinishCapMs, timeoutMs.coerceAtMost(3200L)))
                }
            try {
                // 等到收到明确 final、stream end 后静默足够久或到达 deadline
                while (true) {
                    // One tick per loop pass: take a snapshot under the lock, then act outside it.
                    val tick = clockMs()
                    var combined = ""
                    var shouldClose = false
                    var sawFinal = false
                    var breakWithOk: String? = null
                    var broke: Throwable? = null
                    var slice = 50L
                    synchronized(lock) {
                        combined = buildCombinedTranscript()
                        // With an error but some text, this falls through; since failSession also
                        // sets closed, the text is returned as a success.
                        if (failureError != null && combined.isBlank()) {
                            broke = failureError
                        } else if (closed) {
                            shouldClose = true
                        } else if (sawExplicitFinalOrCompleteAfterFinish) {
                            sawFinal = true
                        } else {
                            // Time left before the hard deadline, measured from the start of the
                            // wait.
                            val remainingHard = deadline - (tick - startNow).coerceAtLeast(0L)
                            if (streamEndSent && combined.isNotBlank()) {
                                // The quiet period counts from the later of stream end and last
                                // transcript activity. Example: end sent at 1000, interim shown,
                                // last activity 900: break at 1000+540=1540. New activity at 1200
                                // switches to 320 ms, so the break moves to 1520.
                                val baseMark = maxOf(streamEndSentAtMs, lastTranscriptActivityAtMs)
                                val quiescence =
                                    when {
                                        currentInterim.isBlank() -> finalizedQuiescenceMs
                                        lastTranscriptActivityAtMs >= streamEndSentAtMs ->
                                            postEndInterimSettleMs
                                        else -> interimQuiescenceMs
                                    }
                                val quietLeft = quiescence - (tick - baseMark).coerceAtLeast(0L)
                                if (quietLeft <= 0L) {
                                    breakWithOk = combined
                                } else {
                                    // Sleeps until whichever comes first, quiet period end or hard
                                    // deadline, at least 1 ms.
                                    slice = minOf(remainingHard, quietLeft).coerceAtLeast(1L)
                                    if (remainingHard <= 0L) {
                                        breakWithOk = combined
                                    }
                                }
                            } else {
                                // Stream end not yet sent (setup pending) or no text yet: only the
                                // hard deadline can end the wait.
                                slice = remainingHard.coerceAtLeast(1L)
                                if (remainingHard <= 0L) {
                                    breakWithOk = combined
                                }
                            }
                        }
                    }
                    // Caught by the generic handler below, which re-reads the text before deciding
                    // on failure.
                    broke?.let { throw it }

                    if (shouldClose) {
                        closeSocketGracefully()
                        return if (combined.isNotBlank()) {
                            Result.success(AiPipelineEngine.cleanRawTranscript(combined))
                        } else {
                            Result.failure(IOException("Gemini Live 连接已关闭，未返回识别结果"))
                        }
                    }

                    // A short pause after an explicit final lets a trailing segment arrive before
                    // the tail is read.
                    if (sawFinal) {
                        if (postFinalCoalesceMs > 0L) {
                            delay(postFinalCoalesceMs)
                        }
                        break
                    }

                    breakWithOk?.let { pending ->
                        closeSocketGracefully()
                        val cleaned = AiPipelineEngine.cleanRawTranscript(pending)
                        // Text that is blank after cleaning is reported as a timeout failure.
                        return if (cleaned.isNotBlank()) {
                            Result.success(cleaned)
                        } else {
                            Result.failure(
                                IOException("Gemini Live 收尾超时且未识别到有效文本"),
                            )
                        }
                    }

                    // A timeout returns null instead of throwing, so the loop simply re-evaluates.
                    withTimeoutOrNull(slice) {
                        wakeupChannel.receive()
                    }
                }

                val tailCombined = synchronized(lock) { buildCombinedTranscript() }

                closeSocketGracefully()

                return Result.success(AiPipelineEngine.cleanRawTranscript(tailCombined))
            } catch (e: CancellationException) {
                closeSocketGracefully()
                throw e
            } catch (e: Exception) {
                // Any other error still yields success when some text was collected.
                val c = synchronized(lock) { buildCombinedTranscript() }
                closeSocketGracefully()
                return if (c.isNotBlank()) {
                    Result.success(AiPipelineEngine.cleanRawTranscript(c))
                } else {
                    Result.failure(e)
                }
            }
        }

        /**
         * Idempotent; it does not record an error, so a later finish returns the collected text or
         * a cancellation failure.
         */
        override fun cancel() {
            synchronized(lock) {
                if (closed) return
                closed = true
                pendingFrames.clear()
            }
            wakeupChannel.trySend(Unit)
            try {
                webSocket.cancel()
            } catch (_: Throwable) { }
        }

        /**
         * Folds any leftover interim into the published finalized text and closes with the
         * normal-closure code 1000; it does not signal the wakeup channel.
         */
        private fun closeSocketGracefully() {
            synchronized(lock) {
                closed = true
                pendingFrames.clear()
                _transcript.value = flushInterimOnSilence(_transcript.value)
            }
            try {
                webSocket.close(1000, "done")
            } catch (_: Throwable) { }
        }

        /**
         * The first error wins; the socket is cancelled rather than closed, and the waiter is
         * woken to see it.
         */
        private fun failSession(error: Throwable) {
            synchronized(lock) {
                closed = true
                pendingFrames.clear()
                if (failureError == null) {
                    failureError = error
                }
            }
            wakeupChannel.trySend(Unit)
            try {
                webSocket.cancel()
            } catch (_: Throwable) { }
        }

        /**
         * Callers must hold lock; every caller in this class does.
         */
        private fun buildCombinedTranscript(): String {
            val stable = committedSegments.joinToString(separator = "")
            return (stable + currentInterim).trim()
        }
    }

    // Parsed server message types; a TranscriptionUpdate exists only when at least one of its
    // fields carries data.
    sealed interface LiveServerEvent {
        data object SetupComplete : LiveServerEvent
        /**
         * turnComplete is true for either turnComplete or generationComplete from the server.
         */
        data class TranscriptionUpdate(
            val interimText: String?,
            val finalText: String?,
            val turnComplete: Boolean,
        ) : LiveServerEvent
        data class ErrorEvent(val code: Int, val message: String) : LiveServerEvent
        data object Ignored : LiveServerEvent
    }

    companion object {
        /**
         * Used whenever the configured model is blank or does not name a live or transcribe model.
         */
        const val DEFAULT_MODEL: String = "gemini-3.5-transcribe-live"

        /** 收尾阶段仍有 interim、且 stream end 后尚无新转写时的静默等待。 */
        const val DEFAULT_INTERIM_QUIESCENCE_MS: Long = 540L

        /** 收尾阶段没有 interim（仅有已固化文本）时的静默等待。 */
        const val DEFAULT_FINALIZED_QUIESCENCE_MS: Long = 400L

        /** 收尾后收到明确 final/turnComplete 时，再给极短窗口吞尾句。 */
        const val DEFAULT_POST_FINAL_COALESCE_MS: Long = 45L

        /** 已完成 setup 后 [StreamingAsrSession.finishAndAwaitFinal] 的收尾 deadline 上限。 */
        const val DEFAULT_WARM_FINISH_CAP_MS: Long = 1500L

        /** 未完成 setup 时放宽的收尾 deadline 上限。 */
        const val DEFAULT_COLD_FINISH_CAP_MS: Long = 2400L

        /** 预热会话默认最长空闲时间。 */
        const val DEFAULT_MAX_PREWARM_IDLE_MS: Long = 45000L

        /**
         * Quiet period used when an interim is still shown and transcript activity arrived after
         * audioStreamEnd.
         */
        const val DEFAULT_POST_END_INTERIM_SETTLE_MS: Long = 320L

        /**
         * Upper bound on frames held while setup is pending; frames beyond it are dropped.
         */
        private const val MAX_BUFFERED_SETUP_FRAMES = 180

        /** interim 超过此字数时从前部固化进 finalized。 */
        const val MAX_INTERIM_CHARS: Int = 80

        /**
         * Preferred split points for overflowing interim text, covering both full-width and ASCII
         * punctuation.
         */
        private val INTERIM_SPLIT_PUNCTUATION = charArrayOf('，', '。', '？', '！', '；', '、', ',', '.', '?', '!')

        /**
         * One daemon thread shared by all client instances, so pending eviction timers never keep
         * the process alive.
         */
        private val idleEvictor: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "gemini-live-prewarm-evictor").apply { isDaemon = true }
            }

        /** 把尚未固化的 interim 并入 finalized。 */
        fun flushInterimOnSilence(previous: LiveTranscript): LiveTranscript {
            // Returns the same instance with the revision unchanged when there is no interim to
            // fold.
            if (previous.interim.isEmpty()) return previous
            return LiveTranscript(
                finalized = previous.finalized + previous.interim,
                interim = "",
                revision = previous.revision + 1L,
            )
        }

        /**
         * 按单个转写片段更新 [LiveTranscript]：
         * - 非 interim 片段追加到 interim，interim 片段替换 interim；
         * - turnComplete / generationComplete / [silenceConverged] 时把 interim 并入 finalized。
         */
        fun reduceLiveTranscript(
            current: LiveTranscript,
            inputChunk: String?,
            isInterimChunk: Boolean = false,
            turnComplete: Boolean = false,
            generationComplete: Boolean = false,
            maxInterimChars: Int = MAX_INTERIM_CHARS,
            silenceConverged: Boolean = false,
        ): LiveTranscript {
            // A non-empty chunk replaces the interim when it is an interim chunk and appends
            // otherwise; an empty interim chunk clears it; null or empty non-interim chunks keep
            // it.
            val afterInterim = if (!inputChunk.isNullOrEmpty()) {
                val text = AiPipelineEngine.cleanRawTranscript(inputChunk)
                if (isInterimChunk) text else current.interim + text
            } else if (isInterimChunk && inputChunk != null) {
                ""
            } else {
                current.interim
            }
            // Overflow is split before the turn-end fold. Example: finalized "A", interim "b",
            // non-interim chunk "c" gives interim "bc"; with turnComplete the result is finalized
            // "Abc", interim "".
            val overflowed = splitOverflowInterim(current.finalized, afterInterim, maxInterimChars)
            var finalized = overflowed.first
            var nextInterim = overflowed.second
            // Any of the three end signals moves the whole remaining interim into finalized.
            if (turnComplete || generationComplete || silenceConverged) {
                finalized += nextInterim
                nextInterim = ""
            }
            val revision = if (finalized != current.finalized || nextInterim != current.interim) {
                current.revision + 1
            } else {
                current.revision
            }
            return LiveTranscript(finalized = finalized, interim = nextInterim, revision = revision)
        }

        /**
         * 按服务端转写事件更新 [LiveTranscript]：finalText 追加，interimText 替换；
         * [silenceConverged] 时 interim 直接并入 finalized。
         */
        internal fun reduceLiveTranscript(
            previous: LiveTranscript,
            event: LiveServerEvent.TranscriptionUpdate,
            @Suppress("UNUSED_PARAMETER") maxInterimChars: Int = MAX_INTERIM_CHARS,
            silenceConverged: Boolean = false,
        ): LiveTranscript {
            // With a final present, silenceConverged is ignored: the final is appended, and the
            // interim is replaced by the event's interim or cleared.
            if (!event.finalText.isNullOrEmpty()) {
                val addition = AiPipelineEngine.cleanRawTranscript(event.finalText)
                val finalized = previous.finalized + addition
                val interim =
                    if (!event.interimText.isNullOrEmpty()) {
                        AiPipelineEngine.cleanRawTranscript(event.interimText)
                    } else {
                        ""
                    }
                val revision =
                    if (finalized != previous.finalized || interim != previous.interim) {
                        previous.revision + 1
                    } else {
                        previous.revision
                    }
                return LiveTranscript(finalized = finalized, interim = interim, revision = revision)
            }
            if (event.interimText != null) {
                val cleaned = AiPipelineEngine.cleanRawTranscript(event.interimText)
                // Interim-only event: either replaces the interim, or on silence goes straight
                // into finalized.
                val finalized = if (silenceConverged) previous.finalized + cleaned else previous.finalized
                val interim = if (silenceConverged) "" else cleaned
                val revision =
                    if (finalized != previous.finalized || interim != previous.interim) {
                        previous.revision + 1
                    } else {
                        previous.revision
                    }
                return LiveTranscript(finalized = finalized, interim = interim, revision = revision)
            }
            // Event without text: folds the existing interim only on silence.
            return if (silenceConverged && previous.interim.isNotEmpty()) {
                flushInterimOnSilence(previous)
            } else {
                previous
            }
        }

        /** 把过长的 interim 从前部（优先在标点处）固化进 finalized。 */
        fun splitOverflowInterim(
            finalized: String,
            interim: String,
            maxInterimChars: Int = MAX_INTERIM_CHARS,
        ): Pair<String, String> {
            // Limits below 1 are treated as 1, so the loop always advances.
            val limit = maxInterimChars.coerceAtLeast(1)
            if (interim.length <= limit) return finalized to interim
            var nextFinalized = finalized
            var nextInterim = interim
            while (nextInterim.length > limit) {
                val head = nextInterim.substring(0, limit)
                // Splits just after the last punctuation inside the first limit characters,
                // otherwise at the limit. Example with limit 5 and "ab,cdefgh": "ab," then "cdefg"
                // move to finalized, leaving "h".
                val lastSplit = head.lastIndexOfAny(INTERIM_SPLIT_PUNCTUATION)
                val splitAt = if (lastSplit >= 0) lastSplit + 1 else limit
                nextFinalized += nextInterim.substring(0, splitAt)
                nextInterim = nextInterim.substring(splitAt)
            }
            return nextFinalized to nextInterim
        }

        /** 按峰值或 RMS 阈值判断 PCM16LE 片段是否有声。 */
        fun isVoicedPcmChunk(pcm16Le: ByteArray): Boolean {
            // An odd trailing byte is ignored; fewer than two bytes counts as silence.
            val samples = pcm16Le.size / 2
            if (samples <= 0) return false
            var peak = 0
            var sumSq = 0.0
            for (i in 0 until samples) {
                val off = 2 * i
                val lo = pcm16Le[off].toInt() and 0xFF
                // The high byte stays sign-extended, so bytes FF FF give -1 and each sample lands
                // in -32768..32767.
                val hi = pcm16Le[off + 1].toInt()
                val s = (hi shl 8) or lo
                // abs(-32768) would exceed the 16-bit range, so it is mapped to 32767.
                val clipped = if (s == Short.MIN_VALUE.toInt()) Short.MAX_VALUE.toInt() else kotlin.math.abs(s)
                if (clipped > peak) peak = clipped
                sumSq += s.toDouble() * s.toDouble()
            }
            // Voiced if any sample reaches 420 or the RMS reaches 130. Example: samples all at 200
            // have peak 200 but RMS 200, so they count as voiced.
            if (peak >= VOICED_CHUNK_PEAK_FLOOR) return true
            return kotlin.math.sqrt(sumSq / samples) >= VOICED_CHUNK_RMS_FLOOR
        }

        private const val VOICED_CHUNK_PEAK_FLOOR = 420
        private const val VOICED_CHUNK_RMS_FLOOR = 130.0

        /** 移除重复与空白热词，最多保留 200 项。 */
        private fun sanitizeHotwords(hotwords: List<String>): List<String> =
            hotwords
                .asSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .take(200)
                .toList()

        /**
         * 规范化为带 models/ 前缀的模型路径；为空或不含 live/transcribe 时使用 [DEFAULT_MODEL]。
         */
        fun normalizeLiveTranscribeModel(rawModel: String): String {
            // Input with or without the models/ prefix gives the same result, so normalizing twice
            // is harmless. Example: "gpt-4" becomes "models/" followed by DEFAULT_MODEL.
            val trimmed = rawModel.trim().removePrefix("models/")
            val safe = when {
                trimmed.isEmpty() -> DEFAULT_MODEL
                trimmed.contains("live", ignoreCase = true) ||
                    trimmed.contains("transcribe", ignoreCase = true) -> trimmed
                else -> DEFAULT_MODEL
            }
            return "models/$safe"
        }

        fun buildSetupJson(
            model: String,
            language: String,
            hotwords: List<String>,
            smartMode: Boolean = true,
        ): String {
            // Builds {"setup":{model, generationConfig:{responseModalities:["TEXT"]},
            // inputAudioTranscription:{languageCodes, mode, customVocabulary?}}}.
            val setup = JsonObject().apply {
                addProperty("model", normalizeLiveTranscribeModel(model))
                add(
                    "generationConfig",
                    JsonObject().apply {
                        add(
                            "responseModalities",
                            JsonArray().apply { add("TEXT") },
                        )
                    },
                )
                add(
                    "inputAudioTranscription",
                    JsonObject().apply {
                        add(
                            "languageCodes",
                            JsonArray().apply {
                                // An empty language still adds an empty languageCodes array.
                                for (code in mapBcp47LanguageHint(language)) {
                                    add(code)
                                }
                            },
                        )
                        addProperty("mode", if (smartMode) "SMART" else "VERBATIM")
                        // customVocabulary is added only when some hotword survives cleaning;
                        // cleaning again leaves already-cleaned input unchanged.
                        val cleanedHotwords = sanitizeHotwords(hotwords)
                        if (cleanedHotwords.isNotEmpty()) {
                            add(
                                "customVocabulary",
                                JsonArray().apply {
                                    for (word in cleanedHotwords) {
                                        add(word)
                                    }
                                },
                            )
                        }
                    },
                )
            }
            // The setup object is wrapped under the top-level "setup" key.
            return JsonObject().apply { add("setup", setup) }.toString()
        }

        fun buildAudioChunkJson(pcm16Le: ByteArray): String {
            // The mime type always declares 16000 Hz, so callers must supply PCM16LE at that rate.
            val b64 = Base64.getEncoder().encodeToString(pcm16Le)
            val blob = JsonObject().apply {
                addProperty("data", b64)
                addProperty("mimeType", "audio/pcm;rate=16000")
            }
            val realtime = JsonObject().apply {
                add("audio", blob)
            }
            return JsonObject().apply {
                add("realtimeInput", realtime)
            }.toString()
        }

        /**
         * Builds {"realtimeInput":{"audioStreamEnd":true}}, sent at most once per session.
         */
        fun buildAudioStreamEndJson(): String =
            JsonObject().apply {
                add(
                    "realtimeInput",
                    JsonObject().apply {
                        addProperty("audioStreamEnd", true)
                    },
                )
            }.toString()

        /** 把常见语言简写映射为 BCP-47 代码；为空时不限制 codes。 */
        fun mapBcp47LanguageHint(rawLang: String): List<String> {
            // Matching ignores case and surrounding spaces, so "ZH-HK" maps to zh-TW; unknown
            // values pass through trimmed with their original case, for example "fr" stays ["fr"].
            val code = rawLang.trim().lowercase(Locale.ROOT)
            return when (code) {
                "" -> emptyList()
                "cn", "zh", "zh-cn" -> listOf("zh-CN")
                "zh-hk", "zh-tw" -> listOf("zh-TW")
                "en", "en-us" -> listOf("en-US")
                "ja", "jp", "ja-jp" -> listOf("ja-JP")
                else -> listOf(rawLang.trim())
            }
        }

        internal fun parseServerMessage(rawJson: String): LiveServerEvent {
            // Throws on non-JSON or a non-object root; handleServerJson drops such messages.
            val root = JsonParser.parseString(rawJson).asJsonObject

            // setupComplete is checked before error or content, so it wins if a message carries
            // several of them.
            if (root.has("setupComplete")) {
                return LiveServerEvent.SetupComplete
            }

            // A missing or non-numeric code becomes 500, and a missing message gets a generic
            // text.
            root.getAsJsonObject("error")?.let { err ->
                val code = err.get("code")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                    ?.asInt ?: 500
                val msg =
                    err.get("message")?.takeIf { it.isJsonPrimitive }?.asString
                        ?: "未知服务端错误"
                return LiveServerEvent.ErrorEvent(code, msg)
            }

            val serverContent =
                root.getAsJsonObject("serverContent") ?: return LiveServerEvent.Ignored

            fun extractTranscriptText(obj: JsonObject?): String? {
                return obj?.get("text")
                    ?.let { if (it.isJsonPrimitive) it.asString else null }
            }

            val interim = serverContent.getAsJsonObject("interimInputTranscription")
                ?.let(::extractTranscriptText)

            val final = serverContent.getAsJsonObject("inputTranscription")
                ?.let(::extractTranscriptText)

            val turnComplete = serverContent.get("turnComplete")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                ?.asBoolean ?: false
            val generationComplete = serverContent.get("generationComplete")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                ?.asBoolean ?: false
            // Either completion flag ends the turn for the session's finish logic.
            val turnEnd = turnComplete || generationComplete

            // Content with no transcription and no turn end, for example model output only, is
            // ignored.
            if (interim == null && final == null && !turnEnd) {
                return LiveServerEvent.Ignored
            }

            return LiveServerEvent.TranscriptionUpdate(
                interimText = interim,
                finalText = final,
                turnComplete = turnEnd,
            )
        }
    }
}
