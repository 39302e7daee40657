/*
 * Binds an inference service that runs in a separate process and turns each request into a suspend
 * call. Each request gets an id, a callback stub and a CompletableDeferred, which the callback or
 * a disconnect completes; an exception thrown by the call becomes the result directly. Most calls
 * wait up to BIND_TIMEOUT_MS for the connection, while unloads, metrics and streaming sessions use
 * only an already connected service. Every waiting request registers a failure handler in pending,
 * and a disconnect runs and removes all of them. Streaming ASR hands the read end of a pipe to the
 * service and copies queued PCM frames into the write end on the IO scope.
 */
package com.elsalin.ime.localai

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.ime.network.asr.StreamingAsrSession
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * App-side client of [LocalAiInferenceService], which runs in the `:local_ai` process. It binds
 * the service through [ILocalAiService], turns the one-way AIDL callbacks into suspend results,
 * and streams live PCM to the service through a pipe.
 */
class LocalAiServiceClient(context: Context) : LocalModelRuntimeBridge {

    private val appContext: Context = context.applicationContext ?: context
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; the IO dispatcher suits
     * blocking binder calls and pipe writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One counter serves transcriptions, generations and streaming sessions, so their ids never
     * collide in pending or in cancel calls.
     */
    private val nextRequestId = AtomicLong(1L)
    /**
     * Guards service, serviceDeferred and bound as one unit, while the fast paths read service
     * without taking it.
     */
    private val lock = Any()

    private val _isServiceAlive = MutableStateFlow(false)
    override val isServiceAlive: StateFlow<Boolean> = _isServiceAlive.asStateFlow()

    /**
     * Volatile, so the unlocked null checks in the request methods see a connect or disconnect
     * made on another thread.
     */
    @Volatile
    private var service: ILocalAiService? = null
    /**
     * Completed on connect and swapped for a fresh one after a disconnect, so callers arriving
     * later wait for the next connection instead of getting a dead service.
     */
    private var serviceDeferred = CompletableDeferred<ILocalAiService>()
    /**
     * True once a bindService call has succeeded, and cleared only in onBindingDied.
     */
    private var bound = false

    /** Failure handlers of requests still waiting for a callback, failed when the service dies. */
    private val pending = ConcurrentHashMap<Long, (Throwable) -> Unit>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A null binder leaves all state untouched.
            val svc = ILocalAiService.Stub.asInterface(binder) ?: return
            synchronized(lock) {
                service = svc
                // complete fails when the deferred already holds a service; a new deferred already
                // completed with svc then replaces it, so new waiters get the current service.
                if (!serviceDeferred.complete(svc)) {
                    serviceDeferred = CompletableDeferred(svc)
                }
            }
            _isServiceAlive.value = true
            LocalAiLog.i("LocalAiServiceClient connected")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            markDisconnected()
        }

        // Once the binding has died, the system does not reconnect it, so it is unbound and bound
        // is cleared to let the next preBind bind again.
        override fun onBindingDied(name: ComponentName?) {
            markDisconnected()
            synchronized(lock) {
                if (bound) {
                    runCatching { appContext.unbindService(this) }
                    bound = false
                }
            }
        }
    }

    private fun markDisconnected() {
        synchronized(lock) {
            service = null
            // Only a completed deferred is replaced; one that is still waiting stays, so current
            // waiters keep waiting for a reconnect.
            if (serviceDeferred.isCompleted) serviceDeferred = CompletableDeferred()
        }
        _isServiceAlive.value = false
        val error = IllegalStateException("本机推理服务已断开 (code $ERR_SERVICE_DISCONNECTED)")
        // Works on a snapshot of the keys and removes each entry before invoking it, so each
        // handler runs at most once even if its request is finishing at the same moment.
        pending.keys.toList().forEach { rid -> pending.remove(rid)?.invoke(error) }
        LocalAiLog.i("LocalAiServiceClient disconnected")
    }

    /** Starts binding the service (process `:local_ai`) if it is not bound yet; returns at once. */
    fun preBind() {
        synchronized(lock) {
            if (bound) return
            // A false return or a thrown exception leaves bound false, so the next call tries to
            // bind again.
            bound = runCatching {
                appContext.bindService(
                    Intent(appContext, LocalAiInferenceService::class.java),
                    connection,
                    Context.BIND_AUTO_CREATE,
                )
            }.getOrDefault(false)
        }
    }

    /** Binds if needed and waits up to [timeoutMs] for the connection. */
    suspend fun ensureAlive(timeoutMs: Long = 3_000L): Boolean {
        // Fast path without the lock when a service is already connected.
        if (service != null) return true
        preBind()
        return awaitService(timeoutMs) != null
    }

    private suspend fun awaitService(timeoutMs: Long): ILocalAiService? {
        service?.let { return it }
        preBind()
        // The deferred is read under the lock but awaited outside it, so the connect callback can
        // take the lock during the wait; a timeout gives null.
        val deferred = synchronized(lock) { serviceDeferred }
        return withTimeoutOrNull(timeoutMs) { awaitLocalAiService(deferred) }
    }

    /** Loads a model ahead of use; binds first when needed. */
    fun prewarmSlot(slot: LocalModelSlot, modelId: String, modelDirPath: String) {
        scope.launch {
            // Fire and forget: if no connection comes within the timeout, or the call fails,
            // nothing is reported.
            val svc = awaitService(BIND_TIMEOUT_MS) ?: return@launch
            runCatching { svc.prewarmSlot(slot.toWireSlot(), modelId, modelDirPath) }
        }
    }

    override suspend fun unloadSlot(slot: LocalModelSlot) {
        // Does not bind: with no connected service the call returns at once, and errors from the
        // call are swallowed.
        val svc = service ?: return
        withContext(Dispatchers.IO) { runCatching { svc.unloadSlot(slot.toWireSlot()) } }
    }

    override suspend fun unloadAll() {
        val svc = service ?: return
        withContext(Dispatchers.IO) { runCatching { svc.unloadAll() } }
    }

    override suspend fun probeModel(slot: LocalModelSlot, modelId: String, dirPath: String): Result<Unit> {
        val svc = awaitService(BIND_TIMEOUT_MS)
            ?: return Result.failure(IllegalStateException("本机推理服务未连接"))
        return withContext(Dispatchers.IO) {
            // The service replies with a message: null or empty means success, and any other text
            // becomes the failure message.
            runCatching { svc.probeModel(slot.toWireSlot(), modelId, dirPath) }.fold(
                onSuccess = { message ->
                    if (message.isNullOrEmpty()) Result.success(Unit) else Result.failure(IllegalStateException(message))
                },
                onFailure = { Result.failure(it) },
            )
        }
    }

    suspend fun getRuntimeMetrics(): RuntimeMetrics? {
        val svc = service ?: return null
        // Null both when no service is connected and when the call throws.
        return withContext(Dispatchers.IO) { runCatching { svc.getRuntimeMetrics() }.getOrNull() }
    }

    /** Transcribes a WAV file with the local ASR model. */
    suspend fun transcribeFile(
        wavPath: String,
        modelId: String,
        modelDirPath: String,
        hotwords: List<String>,
        language: String,
        incognito: Boolean,
        expectedGeneration: Long,
    ): Result<String> {
        val svc = awaitService(BIND_TIMEOUT_MS)
            ?: return Result.failure(IllegalStateException("本机推理服务未连接"))
        val rid = nextRequestId.getAndIncrement()
        val deferred = CompletableDeferred<Result<String>>()
        // Partial results are ignored for file transcription, and a null final text becomes an
        // empty string.
        val callback = AsrCallbackStub(
            onPartialCb = { _, _, _, _ -> },
            onFinalCb = { _, text, _, _ -> deferred.complete(Result.success(text.orEmpty())) },
            onErrorCb = { _, code, message, _ -> deferred.complete(Result.failure(localAiError(code, message))) },
        )
        // Registered before the call, so a disconnect during transcription still completes the
        // deferred; since a deferred completes only once, the first of final, error or disconnect
        // wins.
        pending[rid] = { deferred.complete(Result.failure(it)) }
        return try {
            svc.transcribeFile(
                rid,
                wavPath,
                AsrParams(
                    modelId = modelId,
                    modelDirPath = modelDirPath,
                    languageHint = language,
                    hotwords = hotwords,
                    incognito = incognito,
                    expectedGeneration = expectedGeneration,
                ),
                callback,
            )
            awaitTranscribeFileResult(deferred)
        } catch (e: CancellationException) {
            runCatching { svc.cancel(rid) }
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Removed on every exit, so a later disconnect cannot reach a finished request.
            pending.remove(rid)
        }
    }

    /** Runs a local SLM generation; [onTokenBatch] gets each batch of new text and its token count. */
    suspend fun generate(
        request: GenRequest,
        onTokenBatch: ((String, Int) -> Unit)? = null,
    ): Result<LocalSlmRuntimeResult> {
        val svc = awaitService(BIND_TIMEOUT_MS)
            ?: return Result.failure(IllegalStateException("本机推理服务未连接"))
        val rid = nextRequestId.getAndIncrement()
        val deferred = CompletableDeferred<Result<LocalSlmRuntimeResult>>()
        val callback = TokenCallbackStub(
            onTokenBatchCb = { _, tokens, count, _ ->
                if (!tokens.isNullOrEmpty()) onTokenBatch?.invoke(tokens, count)
            },
            onCompletedCb = { _, text, _, ttftMs, totalMs, totalTokens ->
                deferred.complete(Result.success(LocalSlmRuntimeResult(text.orEmpty(), ttftMs, totalMs, totalTokens)))
            },
            onErrorCb = { _, code, message, _ -> deferred.complete(Result.failure(localAiError(code, message))) },
        )
        pending[rid] = { deferred.complete(Result.failure(it)) }
        return try {
            svc.generate(rid, request, callback)
            awaitGenerateResult(deferred)
        } catch (e: CancellationException) {
            runCatching { svc.cancel(rid) }
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            pending.remove(rid)
        }
    }

    /**
     * Opens a live local ASR session fed through a pipe. Returns null when the service is not
     * connected yet (binding is started for the next time) or the pipe cannot be opened.
     */
    fun openStreamingAsrSession(
        modelId: String,
        modelDirPath: String,
        hotwords: List<String>,
        language: String,
        incognito: Boolean,
        expectedGeneration: Long,
    ): StreamingAsrSession? {
        val svc = service
        // Does not wait for the connection: it starts binding and returns null, so a later call
        // can succeed.
        if (svc == null) {
            preBind()
            return null
        }
        val pipe = runCatching { openAndroidPipe() }.getOrNull() ?: return null
        val sid = nextRequestId.getAndIncrement()
        // The cancel lambda keeps the service instance from this moment, not any service connected
        // later.
        val session = LocalPipeStreamingAsrSession(sid, pipe) { runCatching { svc.cancel(sid) } }
        val callback = AsrCallbackStub(
            onPartialCb = { _, stable, unstable, _ -> session.onPartial(stable.orEmpty(), unstable.orEmpty()) },
            onFinalCb = { _, text, _, _ -> session.finalDeferred.complete(Result.success(text.orEmpty())) },
            onErrorCb = { _, code, message, _ ->
                session.finalDeferred.complete(Result.failure(localAiError(code, message)))
                session.stopWriting()
            },
        )
        // On disconnect the final result fails and the frame channel is closed, which ends the
        // writer loop and closes the pipe.
        pending[sid] = { session.finalDeferred.complete(Result.failure(it)); session.stopWriting() }
        // The handler is dropped as soon as the final result is set in any way, including by
        // cancel.
        session.finalDeferred.invokeOnCompletion { pending.remove(sid) }
        val opened = runCatching {
            svc.openAsrSession(
                sid,
                pipe.readPfd,
                AsrParams(
                    modelId = modelId,
                    modelDirPath = modelDirPath,
                    languageHint = language,
                    hotwords = hotwords,
                    incognito = incognito,
                    expectedGeneration = expectedGeneration,
                ),
                callback,
            )
        }.isSuccess
        // The service holds its own duplicate of the read end.
        pipe.closeLocalReadEnd()
        // When the open call throws, the session is never returned, so its handler and the write
        // end are released here.
        if (!opened) {
            pending.remove(sid)
            pipe.closeWriteEnd()
            return null
        }
        // Writing runs on the IO scope, so sendPcmFrame only queues frames and never blocks on the
        // pipe.
        scope.launch { session.runPipeWriterLoopBody() }
        return session
    }

    /** Both ends of one pipe: the read end goes to the service, PCM is written to [writeStream]. */
    interface PipeHandle {
        /**
         * Passed to the service in openAsrSession and closed locally right after that call.
         */
        val readPfd: ParcelFileDescriptor
        val writeStream: OutputStream
        fun closeLocalReadEnd()
        fun closeWriteEnd()
    }

    /** Live session writing PCM frames into the pipe; the service answers through IAsrCallback. */
    class LocalPipeStreamingAsrSession internal constructor(
        private val sessionId: Long,
        private val pipe: PipeHandle,
        private val cancelRemote: () -> Unit,
    ) : StreamingAsrSession {
        private val _partialText = MutableStateFlow("")
        override val partialText: StateFlow<String> = _partialText.asStateFlow()

        /**
         * Unlimited capacity, so trySend fails only after the channel is closed, and frames sent
         * after that are dropped.
         */
        private val frames = Channel<ByteArray>(Channel.UNLIMITED)
        private val cancelled = AtomicBoolean(false)
        internal val finalDeferred = CompletableDeferred<Result<String>>()

        internal fun onPartial(stable: String, unstable: String) {
            // After cancel, late partials from the service no longer change partialText.
            if (!cancelled.get()) _partialText.value = stable + unstable
        }

        override fun sendPcmFrame(pcm16Le: ByteArray) {
            // Copies the frame so the caller may reuse its buffer before the writer gets to it.
            frames.trySend(pcm16Le.copyOf())
        }

        /** Copies queued frames into the pipe until the session is finished, then closes it (EOF). */
        internal suspend fun runPipeWriterLoop() {
            try {
                // Ends only when the channel is closed and all queued frames have been written.
                for (frame in frames) {
                    pipe.writeStream.write(frame)
                }
                pipe.writeStream.flush()
            } catch (e: IOException) {
                finalDeferred.complete(Result.failure(e))
            } finally {
                // Closing the write end gives the service EOF, which marks the end of the audio.
                pipe.closeWriteEnd()
            }
        }

        internal fun stopWriting() {
            frames.close()
        }

        override suspend fun finishAndAwaitFinal(timeoutMs: Long): Result<String> {
            // Closing the channel lets the writer drain the remaining frames and then send EOF;
            // the wait stops at timeoutMs with an IOException naming the session.
            frames.close()
            return withTimeoutOrNull(timeoutMs) { awaitFinalResult() }
                ?: Result.failure(IOException("本机流式识别超时 (session $sessionId)"))
        }

        override fun cancel() {
            // Runs once: later calls return at once, and the complete below is ignored if a final
            // result already arrived.
            if (!cancelled.compareAndSet(false, true)) return
            frames.close()
            cancelRemote()
            finalDeferred.complete(Result.failure(CancellationException("本机流式识别已取消")))
        }
    }

    companion object {
        private const val BIND_TIMEOUT_MS = 5_000L

        /**
         * A null or blank service message is replaced by a generic text carrying the error code.
         */
        private fun localAiError(code: Int, message: String?): Exception =
            IllegalStateException(message?.takeIf { it.isNotBlank() } ?: "本机推理失败 (code $code)")

        internal fun openAndroidPipe(): PipeHandle {
            val (readEnd, writeEnd) = ParcelFileDescriptor.createPipe()
            // AutoCloseOutputStream closes the write descriptor when the stream is closed.
            return AndroidPipeHandle(readEnd, ParcelFileDescriptor.AutoCloseOutputStream(writeEnd))
        }
    }
}
