/*
 * Streams 16-bit mono PCM to a speech-recognition WebSocket using a 4-byte binary header protocol,
 * and turns the server's replies into a live transcript and one final text. openSession builds
 * auth headers and a JSON start request from SttConfig, then returns a session whose socket starts
 * connecting at once. Audio sent before onOpen is buffered and replayed after the gzip-compressed
 * start frame. Incoming binary frames go through decodeServerFrame into DecodedServerFrame values,
 * which the session folds into StateFlows and a CompletableDeferred that finishAndAwaitFinal waits
 * on. One lock object guards the session's flags, buffer and fallback text against concurrent
 * OkHttp callbacks and caller threads.
 */
package com.elsalin.ime.network.asr

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.network.EndpointResolver
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.max
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Each openSession call builds an independent session with its own socket and connect id; only the
 * OkHttpClient is shared between sessions.
 */
class VolcengineSaucAsrClient(
    private val httpClient: OkHttpClient
) : StreamingAsrClient {

    companion object {
        /**
         * Used by openSession whenever the configured resource id is blank after trimming.
         */
        const val DEFAULT_RESOURCE_ID = "volc.seedasr.sauc.duration"
        const val LEGACY_RESOURCE_ID_V1 = "volc.bigasr.sauc.duration"
        /**
         * Applied twice: openSession substitutes it for a blank configured model, and
         * buildFullRequestJson substitutes it again for a blank modelName argument.
         */
        const val DEFAULT_MODEL_NAME = "bigmodel"

        /** Header size = 1 × 4 = 4 字节 */
        private const val PROTOCOL_VERSION = 1
        /**
         * decodeServerFrame reads the same low nibble from server frames and multiplies it by 4 to
         * find where the payload starts.
         */
        private const val HEADER_SIZE_UNITS = 1

        /**
         * Message types sit in the high nibble of header byte 1; the client sends types 0x01 and
         * 0x02, and the decoder acts on 0x09 and 0x0F, ignoring 0x0B and every other type.
         */
        const val MSG_CLIENT_FULL_REQUEST = 0x01
        const val MSG_CLIENT_AUDIO_ONLY = 0x02
        const val MSG_SERVER_FULL_RESPONSE = 0x09
        const val MSG_SERVER_ACK = 0x0B
        const val MSG_SERVER_ERROR = 0x0F

        /**
         * Flags sit in the low nibble of header byte 1; the decoder tests bit 0 for a 4-byte
         * sequence field and bit 1 for the last package, so 0x03 sets both.
         */
        const val FLAG_NO_SEQUENCE = 0x00
        const val FLAG_POS_SEQUENCE = 0x01
        const val FLAG_NEG_SEQUENCE = 0x02
        /** 0b0011：带 sequence + 负序号 */
        const val FLAG_NEG_WITH_SEQUENCE = 0x03

        /**
         * Serialization and compression share header byte 2 (high and low nibble); the decoder
         * reads only the compression nibble and always treats payloads as JSON.
         */
        const val SERIALIZATION_NONE = 0x00
        const val SERIALIZATION_JSON = 0x01
        const val COMPRESSION_NONE = 0x00
        const val COMPRESSION_GZIP = 0x01

        /**
         * Builds the start request with fixed audio settings: raw PCM, 16 bits, one channel, and
         * sampleRate, which keeps its default of 16000 because openSession does not pass it.
         */
        fun buildFullRequestJson(
            uid: String = "typefree_android",
            modelName: String = DEFAULT_MODEL_NAME,
            language: String = "",
            hotwords: List<String> = emptyList(),
            sampleRate: Int = 16000
        ): String {
            val user = JsonObject().apply { addProperty("uid", uid) }
            val audio = JsonObject().apply {
                addProperty("format", "pcm")
                addProperty("codec", "raw")
                addProperty("rate", sampleRate)
                addProperty("bits", 16)
                addProperty("channels", 1)
                // A blank language leaves the key out of the audio object entirely rather than
                // sending an empty string.
                if (language.isNotBlank()) {
                    addProperty("language", language)
                }
            }
            val request = JsonObject().apply {
                // Text normalisation and punctuation are switched on, the enable_ddc option is
                // off, and per-utterance data is requested, which
                // parseLiveTranscriptFromResultJson relies on to split stable and interim text.
                addProperty("model_name", modelName.ifBlank { DEFAULT_MODEL_NAME })
                addProperty("enable_itn", true)
                addProperty("enable_punc", true)
                addProperty("enable_ddc", false)
                addProperty("show_utterances", true)
                addProperty("result_type", "full")
                if (hotwords.isNotEmpty()) {
                    val hw = JsonObject().apply {
                        val words = JsonArray()
                        // The first 50 entries are taken before blanks are dropped, so a list with
                        // blanks can yield fewer than 50 words; a non-empty list of only blanks
                        // still adds a corpus with an empty hotwords array.
                        hotwords.take(50).forEach { w ->
                            if (w.isNotBlank()) words.add(JsonObject().apply { addProperty("word", w.trim()) })
                        }
                        add("hotwords", words)
                    }
                    // The hotwords object is serialized to a string and stored as corpus.context,
                    // so the server receives JSON text inside a string field, not a nested object.
                    add("corpus", JsonObject().apply { addProperty("context", hw.toString()) })
                }
            }
            return JsonObject().apply {
                add("user", user)
                add("audio", audio)
                add("request", request)
            }.toString()
        }

        /**
         * 4 字节二进制头：
         * - b0: version(4bit) + header_size_units(4bit)
         * - b1: message_type(4bit) + specific_flags(4bit)
         * - b2: serialization(4bit) + compression(4bit)
         * - b3: reserved
         */
        fun buildHeader(
            messageType: Int,
            flags: Int,
            serialization: Int,
            compression: Int
        ): ByteArray = byteArrayOf(
            (((PROTOCOL_VERSION and 0x0F) shl 4) or (HEADER_SIZE_UNITS and 0x0F)).toByte(),
            ((((messageType and 0x0F) shl 4) or (flags and 0x0F))).toByte(),
            (((serialization and 0x0F) shl 4) or (compression and 0x0F)).toByte(),
            0x00
        )

        /**
         * Frame layout is header, then a 4-byte big-endian length of the compressed bytes, then
         * the gzip body; here the header bytes work out to 0x11, 0x10, 0x11, 0x00.
         */
        fun encodeFullClientRequest(jsonPayload: String): ByteArray {
            val header = buildHeader(
                messageType = MSG_CLIENT_FULL_REQUEST,
                flags = FLAG_NO_SEQUENCE,
                serialization = SERIALIZATION_JSON,
                compression = COMPRESSION_GZIP
            )
            // The length prefix counts gzip output, not the UTF-8 JSON, so it must be taken after
            // compression.
            val payload = gzipCompress(jsonPayload.toByteArray(Charsets.UTF_8))
            return ByteBuffer.allocate(header.size + 4 + payload.size)
                .order(ByteOrder.BIG_ENDIAN)
                .put(header)
                .putInt(payload.size)
                .put(payload)
                .array()
        }

        /**
         * Audio frames carry no sequence number; the header byte 1 is 0x20 for a normal chunk and
         * 0x22 for the last one, with byte 2 equal to 0x01 for gzip without serialization.
         */
        fun encodeAudioChunk(pcmBytes: ByteArray, isLast: Boolean): ByteArray {
            val flags = if (isLast) FLAG_NEG_SEQUENCE else FLAG_NO_SEQUENCE
            val header = buildHeader(
                messageType = MSG_CLIENT_AUDIO_ONLY,
                flags = flags,
                serialization = SERIALIZATION_NONE,
                compression = COMPRESSION_GZIP
            )
            // An empty chunk, used as the end marker, still compresses to a non-empty gzip stream
            // because GZIPOutputStream always writes its header and trailer.
            val payload = gzipCompress(pcmBytes)
            return ByteBuffer.allocate(header.size + 4 + payload.size)
                .order(ByteOrder.BIG_ENDIAN)
                .put(header)
                .putInt(payload.size)
                .put(payload)
                .array()
        }

        /**
         * Truncated, acknowledgement and unknown frames all collapse to AckOrEmpty, so callers
         * never see a partial error or result from them.
         */
        internal fun decodeServerFrame(raw: ByteArray): DecodedServerFrame {
            if (raw.size < 4) return DecodedServerFrame.AckOrEmpty
            val b0 = raw[0].toInt() and 0xFF
            val headerUnits = b0 and 0x0F
            // A header-size nibble of 0 is still treated as 4 bytes; a nibble of 2 gives an 8-byte
            // header whose extra bytes are skipped.
            val headerSize = (headerUnits * 4).coerceAtLeast(4)
            if (raw.size < headerSize) return DecodedServerFrame.AckOrEmpty
            val b1 = raw[1].toInt() and 0xFF
            val messageType = b1 ushr 4
            val flags = b1 and 0x0F
            val compression = raw[2].toInt() and 0x0F
            var offset = headerSize
            val buffer = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN)

            return when (messageType) {
                MSG_SERVER_FULL_RESPONSE -> {
                    // For flags 0x03 with sequence -5 the last-package bit already makes the frame
                    // final; for flags 0x01 with sequence -5 the early return below makes it
                    // final; for flags 0x01 with sequence 7 it stays non-final.
                    val hasSequence = (flags and 0x01) != 0
                    val isLastPackage = (flags and 0x02) != 0
                    // 负序号但未置末包标志时，同样按最终包处理
                    if (hasSequence) {
                        if (offset + 4 > raw.size) return DecodedServerFrame.AckOrEmpty
                        // Apart from its sign, the sequence value is discarded; reading it only
                        // moves the offset to the payload length.
                        val sequence = buffer.getInt(offset)
                        offset += 4
                        if (sequence < 0 && !isLastPackage) {
                            return parseRecognitionPayload(
                                raw = raw,
                                buf = buffer,
                                offset = offset,
                                compression = compression,
                                isFinal = true
                            )
                        }
                    }
                    parseRecognitionPayload(
                        raw = raw,
                        buf = buffer,
                        offset = offset,
                        compression = compression,
                        isFinal = isLastPackage
                    )
                }
                MSG_SERVER_ERROR -> {
                    // Error frames hold a 4-byte code and a 4-byte payload length after the
                    // header; fewer than 8 bytes gives code -1 and a generic message.
                    if (offset + 8 > raw.size) return DecodedServerFrame.ServerError(-1, "未知服务端错误")
                    val errorCode = buffer.getInt(offset)
                    offset += 4
                    // A negative length is treated as 0 and a length past the end is cut to the
                    // available bytes, so a lying length cannot cause an out-of-range copy.
                    val payloadSize = buffer.getInt(offset).coerceAtLeast(0)
                    offset += 4
                    val end = (offset + payloadSize).coerceAtMost(raw.size)
                    var payload = if (end > offset) raw.copyOfRange(offset, end) else ByteArray(0)
                    if (compression == COMPRESSION_GZIP && payload.isNotEmpty()) {
                        // A failed decompression keeps the raw bytes as the message, unlike
                        // recognition payloads, where the exception reaches handleBinaryMessage
                        // and fails the session.
                        payload = runCatching { gzipDecompress(payload) }.getOrDefault(payload)
                    }
                    val message = String(payload, Charsets.UTF_8).trim()
                        .ifEmpty { "语音服务端拒绝请求" }
                    DecodedServerFrame.ServerError(errorCode, message)
                }
                MSG_SERVER_ACK -> DecodedServerFrame.AckOrEmpty
                else -> DecodedServerFrame.AckOrEmpty
            }
        }

        /**
         * A missing or empty body still returns a result carrying isFinal, so a bare final-package
         * frame can end the session; gzip or JSON errors throw to the caller.
         */
        private fun parseRecognitionPayload(
            raw: ByteArray,
            buf: ByteBuffer,
            offset: Int,
            compression: Int,
            isFinal: Boolean
        ): DecodedServerFrame {
            if (offset + 4 > raw.size) return DecodedServerFrame.RecognitionResult("", isFinal)
            val payloadSize = buf.getInt(offset).coerceAtLeast(0)
            val start = offset + 4
            val end = (start + payloadSize).coerceAtMost(raw.size)
            if (end <= start) return DecodedServerFrame.RecognitionResult("", isFinal)
            var payload = raw.copyOfRange(start, end)
            if (compression == COMPRESSION_GZIP) {
                payload = gzipDecompress(payload)
            }
            val jsonText = String(payload, Charsets.UTF_8)
            val root = JsonParser.parseString(jsonText).asJsonObject
            val resultNode = root.getAsJsonObject("result")
            // The top-level result text wins; only when it is empty are utterance texts joined
            // with no separator.
            val text = resultNode?.get("text")?.asStringOrNull().orEmpty()
            val utterances = resultNode?.getAsJsonArray("utterances")
            val resolved = text.ifEmpty {
                utterances?.joinToString("") { utterance ->
                    utterance.asJsonObject.get("text")?.asStringOrNull().orEmpty()
                }.orEmpty()
            }
            // True only when the last utterance has a JSON boolean definite equal to true; an
            // empty array or a missing or non-boolean value gives false.
            val definiteUtteranceEnded = utterances
                ?.takeIf { it.size() > 0 }
                ?.last()?.asJsonObject
                ?.get("definite")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                ?.asBoolean == true
            // The same JSON is parsed a second time here; previousRevision 0 makes the revision
            // always 1, and the session ignores it and assigns its own.
            val liveTranscript = parseLiveTranscriptFromResultJson(
                rawJson = jsonText,
                previousRevision = 0L,
                isFinalPackage = isFinal
            )
            return DecodedServerFrame.RecognitionResult(
                text = resolved,
                isFinalPackage = isFinal,
                definiteUtteranceEnded = definiteUtteranceEnded,
                finalizedText = liveTranscript.finalized,
                interimText = liveTranscript.interim
            )
        }

        /**
         * 将 utterances 中 `definite=true` 的句子（最终包中则为全部句子）映射为稳定字，其余作为临时文本。
         */
        fun parseLiveTranscriptFromResultJson(
            rawJson: String,
            previousRevision: Long = 0L,
            isFinalPackage: Boolean = false
        ): LiveTranscript {
            val root = JsonParser.parseString(rawJson).asJsonObject
            // Accepts either a wrapper object with a result member or the result object itself at
            // the top level.
            val resultNode = root.getAsJsonObject("result") ?: root
            val text = resultNode.get("text")?.asStringOrNull().orEmpty()
            val utterances = resultNode.getAsJsonArray("utterances")
            val finalized = StringBuilder()
            val interim = StringBuilder()
            // With two utterances, the first definite and the second not, the first goes to
            // finalized and the second to interim on a non-final package; on a final package both
            // go to finalized, in order.
            if (utterances != null && utterances.size() > 0) {
                for (el in utterances) {
                    // Non-object entries are skipped, and utterances whose cleaned text is empty
                    // add nothing to either side.
                    if (!el.isJsonObject) continue
                    val u = el.asJsonObject
                    val chunk = AiPipelineEngine.cleanRawTranscript(
                        u.get("text")?.asStringOrNull().orEmpty()
                    )
                    if (chunk.isEmpty()) continue
                    // Only a real JSON boolean counts; a string such as "true" leaves the
                    // utterance interim.
                    val definite = u.get("definite")?.asBooleanOrNull() == true
                    if (definite || isFinalPackage) finalized.append(chunk) else interim.append(chunk)
                }
            } else {
                // Without utterances the whole cleaned text lands on one side, and an empty text
                // simply yields two empty strings.
                val cleaned = AiPipelineEngine.cleanRawTranscript(text)
                if (isFinalPackage) finalized.append(cleaned) else interim.append(cleaned)
            }
            return LiveTranscript(
                finalized = finalized.toString(),
                interim = interim.toString(),
                revision = previousRevision + 1L
            )
        }

        /**
         * Returns null for strings, numbers and JSON null, so only boolean primitives pass.
         */
        private fun com.google.gson.JsonElement.asBooleanOrNull(): Boolean? =
            if (isJsonPrimitive && asJsonPrimitive.isBoolean) asBoolean else null

        /**
         * Any primitive passes, so a number becomes its string form; JSON null and objects give
         * null.
         */
        private fun com.google.gson.JsonElement.asStringOrNull(): String? =
            if (isJsonPrimitive) asString else null

        internal fun gzipCompress(input: ByteArray): ByteArray {
            // The initial buffer is half the input size, with a floor of 64 bytes.
            val bytes = ByteArrayOutputStream(max(64, input.size / 2))
            // The bytes are read only after use closes the stream, because the gzip trailer is
            // written on close.
            GZIPOutputStream(bytes).use { gzip -> if (input.isNotEmpty()) gzip.write(input) }
            return bytes.toByteArray()
        }

        /**
         * Reads the whole stream into memory; malformed input throws an IOException subclass.
         */
        internal fun gzipDecompress(compressed: ByteArray): ByteArray =
            GZIPInputStream(ByteArrayInputStream(compressed)).use { it.readBytes() }
    }

    override fun openSession(
        config: SttConfig,
        hotwords: List<String>
    ): StreamingAsrSession {
        // A blank key returns a session that has already failed, without opening any connection.
        val token = config.apiKey.trim()
        if (token.isEmpty()) {
            return DashScopeStreamingAsrClient.FailedImmediateSession(
                "请先在「API 配置」中填写火山豆包语音的 Access Token 或 API Key"
            )
        }
        val baseUrl = EndpointResolver.resolveVolcengineSaucWsEndpoint(config.baseUrl)
        val appKey = config.appId.trim()
        val resourceId = config.resourceId.trim().ifEmpty { DEFAULT_RESOURCE_ID }
        // A fresh random connect id is sent with every session.
        val connectId = UUID.randomUUID().toString()
        val requestBuilder = Request.Builder()
            .url(baseUrl)
            .header("X-Api-Resource-Id", resourceId)
            .header("X-Api-Connect-Id", connectId)
        // With an app key the token goes in an app-key and access-key pair; without one it is sent
        // alone as X-Api-Key.
        if (appKey.isNotEmpty()) {
            requestBuilder.header("X-Api-App-Key", appKey).header("X-Api-Access-Key", token)
        } else {
            requestBuilder.header("X-Api-Key", token)
        }
        // The uid sent in the start request is the app key when present, otherwise the same fixed
        // default that buildFullRequestJson uses.
        val uid = if (appKey.isNotEmpty()) appKey else "typefree_android"
        val fullRequestJson = buildFullRequestJson(
            uid = uid,
            modelName = config.model.trim().ifEmpty { DEFAULT_MODEL_NAME },
            language = config.language.trim(),
            hotwords = hotwords
        )
        // Constructing the session opens the WebSocket immediately, so the caller can start
        // sending audio at once.
        return VolcengineSaucSession(
            httpClient = httpClient,
            request = requestBuilder.build(),
            fullRequestJson = fullRequestJson
        )
    }

    /**
     * Four flags drive the session: handshakeSent gates live sending, finishRequested stops new
     * audio, lastPacketSent ensures the end marker goes out once, and closed stops everything
     * after a final result, error or cancel.
     */
    private class VolcengineSaucSession(
        httpClient: OkHttpClient,
        request: Request,
        private val fullRequestJson: String
    ) : StreamingAsrSession {
        /**
         * Guards the flags, pendingFrames, latestServerText and transcriptRevision; StateFlow
         * writes and most socket sends happen outside it.
         */
        private val lock = Any()
        private val _partialText = MutableStateFlow("")
        override val partialText: StateFlow<String> = _partialText.asStateFlow()
        private val _transcript = MutableStateFlow(LiveTranscript())
        override val transcript: StateFlow<LiveTranscript> = _transcript.asStateFlow()
        /**
         * Counts only real transcript changes, so subscribers see a new revision only when
         * finalized or interim text differs.
         */
        private var transcriptRevision = 0L
        /**
         * Settled at most once: the first of final frame, server or connection error, socket
         * close, or cancel wins, and later paths check isCompleted first.
         */
        private val finalDeferred = CompletableDeferred<String>()
        /**
         * Holds raw PCM chunks until onOpen; they are compressed only when replayed.
         */
        private val pendingFrames = ArrayDeque<ByteArray>()
        private var handshakeSent = false
        private var lastPacketSent = false
        private var finishRequested = false
        private var closed = false
        /**
         * Last cleaned server text, kept as a fallback for onClosed and for the timeout path of
         * finishAndAwaitFinal.
         */
        private var latestServerText: String = ""

        /**
         * Callbacks may run on OkHttp threads as soon as this initializer runs, so the fields they
         * use must stay declared above this property or they could still be uninitialized.
         */
        private val webSocket: WebSocket = httpClient.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // 第一包发送 full_client_request 二进制帧，随后回放握手前缓存的音频。
                    val fullFrame = encodeFullClientRequest(fullRequestJson)
                    webSocket.send(fullFrame.toByteString())
                    val catchUp = ArrayList<ByteArray>()
                    synchronized(lock) {
                        // A session failed or cancelled before the socket opened sends nothing
                        // past the start frame.
                        if (closed) return
                        handshakeSent = true
                        while (pendingFrames.isNotEmpty()) {
                            catchUp.add(pendingFrames.removeFirst())
                        }
                        // If finish was requested before the handshake, finishAndAwaitFinal
                        // skipped the end marker, so it is sent here instead.
                        val sendLast = if (finishRequested && !lastPacketSent) {
                            lastPacketSent = true
                            true
                        } else {
                            false
                        }
                        if (sendLast) {
                            if (catchUp.isEmpty()) {
                                webSocket.send(encodeAudioChunk(ByteArray(0), isLast = true).toByteString())
                                return
                            }
                            // With three buffered chunks, the first two go as normal frames and
                            // the third carries the last-package flag.
                            catchUp.dropLast(1).forEach { frame ->
                                webSocket.send(encodeAudioChunk(frame, isLast = false).toByteString())
                            }
                            webSocket.send(encodeAudioChunk(catchUp.last(), isLast = true).toByteString())
                        } else {
                            // Sending while holding the lock makes a concurrent sendPcmFrame wait,
                            // so live frames always follow the replayed ones.
                            catchUp.forEach { frame ->
                                webSocket.send(encodeAudioChunk(frame, isLast = false).toByteString())
                            }
                        }
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    handleBinaryMessage(webSocket, bytes.toByteArray())
                }

                // 文本帧视为服务端错误信息，取其中的 message；无法解析时忽略。
                override fun onMessage(webSocket: WebSocket, text: String) {
                    runCatching {
                        // A JSON object without a message field falls back to the first 160
                        // characters of the raw text.
                        val msg = JsonParser.parseString(text).asJsonObject.get("message")?.asString
                            ?: text.take(160)
                        failSession(IOException("豆包流式 ASR 响应异常: $msg"))
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // The server log id header, when present, is appended to the error text.
                    val logId = response?.header("X-Tt-Logid")
                        ?.let { " [LogId: $it]" }
                        .orEmpty()
                    // Uses the HTTP status when a response exists, otherwise the throwable's
                    // message.
                    val detail = response?.let { "HTTP ${it.code}" } ?: (t.message ?: "连接中断")
                    failSession(
                        IOException("豆包流式 ASR 连接失败 ($detail)$logId", t)
                    )
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    val fallback = synchronized(lock) { latestServerText }
                    // A close without a prior final result still succeeds if some text arrived;
                    // otherwise the deferred fails with the close code and reason.
                    if (!finalDeferred.isCompleted) {
                        if (fallback.isNotBlank()) {
                            // The stored text was already cleaned when received and is passed
                            // through cleanRawTranscript once more here.
                            finalDeferred.complete(AiPipelineEngine.cleanRawTranscript(fallback))
                        } else {
                            finalDeferred.completeExceptionally(
                                IOException(
                                    "豆包流式连接已关闭 ($code): ${reason.ifBlank { "未返回识别文本" }}"
                                )
                            )
                        }
                    }
                }
            }
        )

        private fun handleBinaryMessage(ws: WebSocket, bytes: ByteArray) {
            val decoded = try {
                decodeServerFrame(bytes)
            } catch (e: Exception) {
                // Any decode failure, including bad gzip or JSON in a recognition payload, ends
                // the session.
                failSession(IOException("解析豆包流式报文失败: ${e.message}", e))
                return
            }
            when (decoded) {
                is DecodedServerFrame.RecognitionResult -> {
                    val text = AiPipelineEngine.cleanRawTranscript(decoded.text)
                    var shouldFinalize = false
                    val transcriptUpdate = synchronized(lock) {
                        // An empty non-final frame keeps the previous fallback text, while an
                        // empty final frame clears it.
                        if (text.isNotEmpty() || decoded.isFinalPackage) {
                            latestServerText = text
                        }
                        // Compared against the current flow value, so identical repeated frames
                        // publish nothing and leave the revision unchanged.
                        val update = if (decoded.finalizedText != _transcript.value.finalized ||
                            decoded.interimText != _transcript.value.interim
                        ) {
                            transcriptRevision++
                            LiveTranscript(
                                finalized = decoded.finalizedText,
                                interim = decoded.interimText,
                                revision = transcriptRevision
                            )
                        } else {
                            null
                        }
                        // A definite last utterance ends the session only after the end marker was
                        // sent, so sentence boundaries mid-stream do not stop recognition.
                        shouldFinalize = decoded.isFinalPackage ||
                            (lastPacketSent && decoded.definiteUtteranceEnded)
                        update
                    }
                    transcriptUpdate?.let { _transcript.value = it }
                    if (text.isNotEmpty()) _partialText.value = text
                    if (shouldFinalize) {
                        val final = synchronized(lock) {
                            // Setting closed makes later sendPcmFrame and finishAndAwaitFinal
                            // calls stop sending.
                            closed = true
                            latestServerText
                        }
                        if (!finalDeferred.isCompleted) finalDeferred.complete(final)
                        // Closing normally leads to onClosed, which then finds the deferred
                        // already completed.
                        runCatching { ws.close(1000, "done") }
                    }
                }
                is DecodedServerFrame.ServerError -> {
                    failSession(IOException("豆包流式 ASR 错误 (${decoded.code}): ${decoded.message}"))
                    runCatching { ws.close(1000, "error") }
                }
                DecodedServerFrame.AckOrEmpty -> Unit
            }
        }

        /**
         * Marks the session closed and drops buffered audio; the socket itself is not closed here,
         * and only the first error reaches the deferred.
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

        /**
         * Empty chunks are ignored, and so is audio after close or after finish was requested.
         */
        override fun sendPcmFrame(pcm16Le: ByteArray) {
            if (pcm16Le.isEmpty()) return
            val sendNow = synchronized(lock) {
                if (closed || finishRequested) return
                if (!handshakeSent) {
                    // 握手前最多缓存 60 帧，超出时丢弃最早的帧
                    while (pendingFrames.size >= 60) pendingFrames.removeFirst()
                    pendingFrames.addLast(pcm16Le)
                    return
                }
                true
            }
            if (sendNow) {
                webSocket.send(encodeAudioChunk(pcm16Le, isLast = false).toByteString())
            }
        }

        /**
         * Buffered audio is dropped only before the handshake; audio already sent to the server
         * stays there.
         */
        override fun resetPrefix() {
            synchronized(lock) {
                if (!handshakeSent) {
                    pendingFrames.clear()
                }
                latestServerText = ""
                // Restarting at zero means the next changed transcript is published with revision
                // 1.
                transcriptRevision = 0L
            }
            _transcript.value = LiveTranscript()
            _partialText.value = ""
        }

        /**
         * The end marker goes out only when the socket is open and it has not been sent yet; a
         * repeat call just waits on the same deferred.
         */
        override suspend fun finishAndAwaitFinal(timeoutMs: Long): Result<String> {
            val sendFinish = synchronized(lock) {
                if (closed || finishRequested) return@synchronized false
                finishRequested = true
                if (!handshakeSent) return@synchronized false
                if (lastPacketSent) return@synchronized false
                lastPacketSent = true
                true
            }
            if (sendFinish) {
                webSocket.send(encodeAudioChunk(ByteArray(0), isLast = true).toByteString())
            }
            // The deferred's own exceptions, withTimeout's timeout and a cancellation caused by
            // cancel() are all caught here and handled by the failure branch below.
            return runCatching {
                withTimeout(timeoutMs) { finalDeferred.await() }
            }.fold(onSuccess = { text ->
                Result.success(text)
            }, onFailure = { err ->
                val fallback = synchronized(lock) { latestServerText }
                val usable = fallback.trim()
                cancel()
                currentCoroutineContext().ensureActive()
                if (usable.isNotEmpty() && err !is IOException) {
                    Result.success(usable)
                } else {
                    Result.failure(
                        when (err) {
                            is IOException -> err
                            else -> IOException("豆包流式尾包等待超时，已自动切换兜底", err)
                        }
                    )
                }
            })
        }

        /**
         * Waiters on the deferred get a cancellation, and the socket is released at once without a
         * close handshake, so onClosed cannot supply a fallback.
         */
        override fun cancel() {
            synchronized(lock) {
                closed = true
                pendingFrames.clear()
            }
            if (!finalDeferred.isCompleted) finalDeferred.cancel()
            runCatching { webSocket.cancel() }
        }
    }

    internal sealed interface DecodedServerFrame {
        /**
         * Covers acknowledgements, unknown message types and frames too short to decode.
         */
        data object AckOrEmpty : DecodedServerFrame
        /**
         * The code is -1 when the error frame is too short to hold a code and length.
         */
        data class ServerError(val code: Int, val message: String) : DecodedServerFrame
        /**
         * Text is the top-level result text or, when that is empty, all utterance texts joined.
         */
        data class RecognitionResult(
            val text: String,
            val isFinalPackage: Boolean,
            /** 最后一句 utterance 已被判为 definite */
            val definiteUtteranceEnded: Boolean = false,
            /** 已确认稳定前缀，可立即上屏 */
            val finalizedText: String = "",
            /** 滚动中的未定型尾句 */
            val interimText: String = ""
        ) : DecodedServerFrame
    }
}
