/*
 * Records 16 kHz mono 16-bit PCM from the microphone into a WAV file in the app cache. It also
 * hands fixed-size PCM chunks to an optional streaming callback and publishes waveform bars and
 * elapsed time as StateFlows. startRecording opens the AudioRecord and the file, writes a
 * placeholder header and launches an IO coroutine that reads, writes to disk and counts speech
 * frames; clearSilencePrefix can truncate the file mid-session, and it coordinates with that loop
 * through sessionLock and the resetRequested flag. stopRecording cancels and joins the loop,
 * releases the recorder and audio focus, patches the header with the real data length and may
 * rewrite the file with peak normalization. cancelRecording does the same teardown without
 * finishing the file, and the companion holds the PCM and WAV helpers.
 */
package com.elsalin.ime.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import com.elsalin.ime.data.HistoryRetention
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds one session at a time: startRecording must run before stopRecording or cancelRecording,
 * and calling it again while the loop is active returns success without applying the new
 * arguments.
 */
class WavAudioRecorder(private val context: Context) {
    
    /**
     * Waveform bars, oldest first and newest last, each in 0.08..1; 0.08 is the idle floor shown
     * before a session starts and after it ends.
     */
    private val _amplitudes = MutableStateFlow<List<Float>>(List(BAR_COUNT) { 0.08f })
    val amplitudes: StateFlow<List<Float>> = _amplitudes.asStateFlow()

    private val _elapsedMs = MutableStateFlow(0L)
    val elapsedMs: StateFlow<Long> = _elapsedMs.asStateFlow()
    /**
     * True only while transient focus is held and music was already playing when focus was
     * requested; every abandon resets it to false.
     */
    private val _didPauseExternalMedia = MutableStateFlow(false)
    val didPauseExternalMedia: StateFlow<Boolean> = _didPauseExternalMedia.asStateFlow()

    private var audioRecord: AudioRecord? = null
    private var recordingJob: Job? = null

    private var activeAudioFocusRequest: AudioFocusRequest? = null
    /**
     * Captured at start so stopRecording can choose the whisper peak floor and gain limit after
     * the loop has ended.
     */
    @Volatile private var activeWhisperMode: Boolean = false

    // 预开文件句柄，直接将 PCM 数据写入磁盘暂存，避免在内存中累积整段录音
    @Volatile private var activeDiskFile: RandomAccessFile? = null
    /**
     * Counts PCM bytes written after the 44-byte header and becomes the data size in the final
     * header; at 32000 bytes per second an Int covers roughly 18 hours.
     */
    @Volatile private var totalPcmBytesWritten: Int = 0
    
    // 添加互斥控制，确保 IO 清理与文本拉取时序不错位
    private val sessionLock = Any()
    /**
     * Set by clearSilencePrefix and consumed by the loop, which then drops its buffered stream
     * bytes and the chunk it is holding.
     */
    @Volatile private var resetRequested = false
    @Volatile private var prefixClearedCallback: (() -> Unit)? = null

    /**
     * Base for both the published elapsed time and the final duration; clearSilencePrefix moves
     * it, so after a clear both measure from the clear.
     */
    @Volatile private var startTimeMs: Long = 0L
    /**
     * Reads that arrive before this time are discarded entirely: they are neither written,
     * streamed nor counted.
     */
    @Volatile private var ignoreAudioUntilMs: Long = 0L
    /**
     * speechFrameCount counts reads at or above the speech RMS threshold; the streak fields track
     * consecutive reads at or above the strong threshold and the longest such run.
     */
    @Volatile private var speechFrameCount = 0
    @Volatile private var currentStrongStreak = 0
    @Volatile private var maxStrongStreak = 0
    /**
     * Largest absolute sample seen after the first 110 ms; stopRecording uses it to decide whether
     * normalization is worth running.
     */
    @Volatile private var observedGlobalPeak: Int = 0

    fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Reads the counters the loop accumulated; after a stop they keep the last session's values
     * until the next start or clear.
     */
    fun hasDetectedSpeech(): Boolean =
        isLikelyHumanSpeech(
            speechFrameCount = speechFrameCount,
            maxConsecutiveStrongFrames = maxStrongStreak
        )

    /**
     * Always releases any earlier request first, so repeated calls never stack focus requests. It
     * returns without focus when pausing is not wanted or no AudioManager can be obtained.
     */
    private fun requestTransientAudioFocusIfNeeded(pauseMediaPlayback: Boolean) {
        abandonTransientAudioFocus()
        if (!pauseMediaPlayback) return
        val audioManager = runCatching {
            context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        }.getOrNull() ?: return
        // Sampled before the request, so the flag reflects playback that was running before this
        // request was made.
        val wasMusicActiveBeforeFocusRequest = runCatching { audioManager.isMusicActive }.getOrDefault(false)
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        // Exclusive transient gain asks other players to pause rather than duck. With delayed gain
        // disabled, the request is either granted at once or fails, and the no-op listener leaves
        // recording unaffected by later focus changes.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(attributes)
            .setAcceptsDelayedFocusGain(false)
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener { _ -> }
            .build()
        // Any exception from the request is treated as a failed request.
        val requestResult = runCatching { audioManager.requestAudioFocus(request) }.getOrDefault(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            activeAudioFocusRequest = request
            _didPauseExternalMedia.value = wasMusicActiveBeforeFocusRequest
        } else {
            _didPauseExternalMedia.value = false
        }
    }

    private fun abandonTransientAudioFocus() {
        val request = activeAudioFocusRequest
        // State is cleared before the system call, so the recorder stops treating focus as held
        // even if abandoning it throws.
        activeAudioFocusRequest = null
        _didPauseExternalMedia.value = false
        if (request == null) return
        runCatching {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioManager?.abandonAudioFocusRequest(request)
        }
    }

    /**
     * Discards the audio recorded so far: truncates the disk file back to the WAV header
     * and resets the speech counters, elapsed time and waveform.
     */
    fun clearSilencePrefix(skipHapticMs: Long = 120L) {
        // Truncation and the reset flag change under the same lock the loop uses for its writes.
        // Any chunk the loop is holding when it next takes the lock is therefore dropped and never
        // lands after the truncation point.
        synchronized(sessionLock) {
            try {
                activeDiskFile?.let { raf ->
                    // 复位文件指针，将文件长度截断回 44 字节 WAV 文件头，丢弃暂存前缀
                    raf.setLength(WAV_HEADER_BYTES.toLong())
                    // Positions the next write immediately after the 44-byte header.
                    raf.seek(WAV_HEADER_BYTES.toLong())
                }
            } catch (ignored: Exception) {
            }
            // The header written at stop uses this count, so it must restart together with the
            // file.
            totalPcmBytesWritten = 0
            // Signal to recording loop that we reset
            resetRequested = true
        }
        val now = System.currentTimeMillis()
        speechFrameCount = 0
        currentStrongStreak = 0
        maxStrongStreak = 0
        observedGlobalPeak = 0
        startTimeMs = now
        // Default 120 ms means roughly two or three 45 ms reads are discarded after a clear; a
        // negative value is coerced to zero.
        ignoreAudioUntilMs = now + skipHapticMs.coerceAtLeast(0L)
        _elapsedMs.value = 0L
        _amplitudes.value = List(BAR_COUNT) { 0.08f }
        // The callback registered at start runs on the caller's thread after all counters have
        // been reset.
        prefixClearedCallback?.invoke()
    }

    /**
     * Failures cover missing permission, buffer sizing, recorder creation or initialisation,
     * opening the file and starting capture. onStreamChunk is called from the IO coroutine, not
     * from the caller's thread.
     */
    fun startRecording(
        scope: CoroutineScope,
        onStreamChunk: ((ByteArray) -> Unit)? = null,
        onSilencePrefixCleared: (() -> Unit)? = null,
        pauseMediaPlayback: Boolean = false,
        whisperMode: Boolean = false
    ): Result<Unit> {
        if (!hasRecordPermission()) {
            return Result.failure(SecurityException("尚未授予麦克风录音权限"))
        }
        if (recordingJob?.isActive == true) {
            return Result.success(Unit)
        }

        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (bufferSize <= 0) {
            return Result.failure(IllegalStateException("无法初始化系统音频缓冲区"))
        }

        // Uses twice the system minimum, but at least 720 samples × 2 bytes × 2 = 2880 bytes; a
        // minimum of 1280 gives 2560, so 2880 is used.
        val adjustedBufferSize = max(bufferSize * 2, CHUNK_SAMPLES * 2 * 2)
        val recorder = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                adjustedBufferSize
            )
        } catch (e: Exception) {
            return Result.failure(e)
        }

        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            return Result.failure(IllegalStateException("麦克风当前被其他应用占用或初始化失败"))
        }

        // Every session uses the same cache path, so each start overwrites the previous recording.
        val outFile = getLastRecordingFile(context)

        // 启动即打开磁盘句柄，预留 RIFF 头占位，消除大段录音拖延带来的内存激增
        val raf: RandomAccessFile
        try {
            outFile.parentFile?.mkdirs()
            raf = RandomAccessFile(outFile, "rw")
            // 立即清零并预写 44 字节 WAV 头占位
            raf.setLength(0L)
            raf.write(buildWavHeader(dataSize = 0))
        } catch (e: Exception) {
            recorder.release()
            return Result.failure(e)
        }

        // Published under the lock because clearSilencePrefix and the stop paths read these fields
        // under the same lock.
        synchronized(sessionLock) {
            activeDiskFile = raf
            totalPcmBytesWritten = 0
            resetRequested = false
        }
        audioRecord = recorder
        activeWhisperMode = whisperMode
        prefixClearedCallback = onSilencePrefixCleared
        speechFrameCount = 0
        currentStrongStreak = 0
        maxStrongStreak = 0
        observedGlobalPeak = 0

        val initialNow = System.currentTimeMillis()
        startTimeMs = initialNow
        // 60 ms is slightly more than one 45 ms read.
        ignoreAudioUntilMs = initialNow + 60L // always cut the immediate 60ms
        _elapsedMs.value = 0L
        _amplitudes.value = List(BAR_COUNT) { 0.08f }
        // Focus is requested before capture starts and abandoned again if startRecording throws.
        requestTransientAudioFocusIfNeeded(pauseMediaPlayback)

        try {
            recorder.startRecording()
        } catch (e: Exception) {
            // This failure path closes the file but leaves it on disk holding only the placeholder
            // header.
            abandonTransientAudioFocus()
            synchronized(sessionLock) {
                runCatching { activeDiskFile?.close() }
                activeDiskFile = null
            }
            recorder.release()
            audioRecord = null
            return Result.failure(e)
        }

        val speechRmsThresholdLocal =
            if (whisperMode) WHISPER_SPEECH_RMS_THRESHOLD else SPEECH_RMS_THRESHOLD
        val strongSpeechRmsThresholdLocal =
            if (whisperMode) WHISPER_STRONG_SPEECH_RMS_THRESHOLD else STRONG_SPEECH_RMS_THRESHOLD
        // Divisor for the bar height: an RMS of 1200 draws a bar of 0.5 in normal mode and a full
        // bar (clamped to 1) in whisper mode.
        val amplitudeRmsReferenceLocal = if (whisperMode) 950.0 else 2400.0

        // Loops until the job is cancelled. Cancellation is checked only between reads, so the
        // loop ends after the read in progress returns.
        recordingJob = scope.launch(Dispatchers.IO) {
            val shortBuffer = ShortArray(CHUNK_SAMPLES)
            // WAV PCM is little-endian, so samples are serialised in that order for both the file
            // and the stream.
            val writeBuffer = ByteBuffer.allocate(CHUNK_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN)
            // 每 200ms (即 6400 字节) 下发一个流式块
            val streamBuffer = ByteArrayOutputStream(STREAM_CHUNK_BYTES * 2)

            // A local ring of bar values lets the loop publish a fresh list each read without
            // reading back from the flow.
            val localAmps = ArrayDeque<Float>(BAR_COUNT).apply {
                repeat(BAR_COUNT) { addLast(0.08f) }
            }

            try {
                while (isActive) {
                    val read = recorder.read(shortBuffer, 0, shortBuffer.size)
                    // Zero or negative results (no data or an error code) are skipped without
                    // touching the time or the meters.
                    if (read <= 0) continue

                    val nowLoop = System.currentTimeMillis()
                    val skipThreshold = ignoreAudioUntilMs
                    // Inside the skip window only the elapsed time advances. A pending reset is
                    // consumed here as well, so stale stream bytes never outlive a clear.
                    if (nowLoop < skipThreshold) {
                        if (resetRequested) {
                            synchronized(sessionLock) {
                                streamBuffer.reset()
                                resetRequested = false
                            }
                        }
                        _elapsedMs.value = (nowLoop - startTimeMs).coerceAtLeast(0L)
                        continue
                    }

                    // 写入文件和累计流包
                    writeBuffer.clear()
                    var sumSquares = 0.0
                    var localPeak = 0
                    for (i in 0 until read) {
                        val sample = shortBuffer[i].toInt()
                        writeBuffer.putShort(sample.toShort())
                        // Maps -32768 to 32767 so peaks stay within the positive 16-bit range that
                        // the peak floors and targets are expressed in.
                        val absolute = if (sample == Short.MIN_VALUE.toInt()) Short.MAX_VALUE.toInt() else abs(sample)
                        if (absolute > localPeak) localPeak = absolute
                        sumSquares += sample.toDouble() * sample.toDouble()
                    }
                    // Two bytes per sample: a full read of 720 samples is 1440 bytes.
                    val pcmChunkLen = read * 2
                    var droppedForReset = false
                    // The reset check, the disk write and the byte count run as one step against
                    // clearSilencePrefix. Each chunk therefore either lands fully before a
                    // truncation or is dropped.
                    val streamChunkToSend = synchronized(sessionLock) {
                        // 在锁内判定线程读写一致性
                        if (resetRequested) {
                            streamBuffer.reset()
                            resetRequested = false
                            droppedForReset = true
                            return@synchronized null
                        }
                        activeDiskFile?.write(writeBuffer.array(), 0, pcmChunkLen)
                        totalPcmBytesWritten += pcmChunkLen

                        if (onStreamChunk == null) {
                            null
                        } else {
                            streamBuffer.write(writeBuffer.array(), 0, pcmChunkLen)
                            // 6400 bytes is 200 ms. With full 1440-byte reads, the fifth read
                            // reaches 7200 bytes, which emits one 6400-byte chunk and carries 800
                            // bytes forward.
                            if (streamBuffer.size() < STREAM_CHUNK_BYTES) {
                                null
                            } else {
                                val bytes = streamBuffer.toByteArray()
                                streamBuffer.reset()
                                val chunks = mutableListOf<ByteArray>()
                                var start = 0
                                // Emits as many whole chunks as fit and writes the remainder back
                                // into the buffer for the next read.
                                while (start + STREAM_CHUNK_BYTES <= bytes.size) {
                                    val end = start + STREAM_CHUNK_BYTES
                                    val originalChunk = bytes.copyOfRange(start, end)
                                    chunks.add(
                                        if (whisperMode) {
                                            boostWhisperPcm16Le(originalChunk)
                                        } else {
                                            originalChunk
                                        }
                                    )
                                    start = end
                                }
                                if (start < bytes.size) {
                                    streamBuffer.write(bytes, start, bytes.size - start)
                                }
                                chunks
                            }
                        }
                    }

                    // A dropped chunk also skips the meters, so the statistics match what is on
                    // disk.
                    if (droppedForReset) continue

                    // Callbacks run outside the lock so a slow consumer cannot stall
                    // clearSilencePrefix or stop; their exceptions are swallowed so capture
                    // continues.
                    streamChunkToSend?.forEach { chunk ->
                        runCatching { onStreamChunk?.invoke(chunk) }
                    }

                    val rms = sqrt(sumSquares / read)
                    val elapsedCurrent = nowLoop - startTimeMs
                    // The first 110 ms after startTimeMs still reach the file and stream but are
                    // excluded from the peak and the speech counters.
                    if (elapsedCurrent >= 110L) {
                        if (localPeak > observedGlobalPeak) observedGlobalPeak = localPeak
                        // Each read of about 45 ms counts as one frame; the strong streak breaks
                        // on any frame below the strong threshold.
                        if (rms >= speechRmsThresholdLocal) speechFrameCount++
                        if (rms >= strongSpeechRmsThresholdLocal) {
                            currentStrongStreak++
                            if (currentStrongStreak > maxStrongStreak) maxStrongStreak = currentStrongStreak
                        } else {
                            currentStrongStreak = 0
                        }
                    }

                    // Clamping keeps silence at the 0.08 floor and loud input at a full bar.
                    val ampLevel = (rms / amplitudeRmsReferenceLocal).toFloat().coerceIn(0.08f, 1f)
                    if (localAmps.size >= BAR_COUNT) localAmps.removeFirst()
                    localAmps.addLast(ampLevel)
                    _amplitudes.value = localAmps.toList()
                    _elapsedMs.value = elapsedCurrent.coerceAtLeast(0L)
                }
            } finally {
                // Runs on cancellation as well and flushes the tail shorter than 6400 bytes to the
                // stream, unless a reset is pending.
                if (onStreamChunk != null) {
                    val finalChunkBytes = synchronized(sessionLock) {
                        if (!resetRequested && streamBuffer.size() > 0) {
                            val bytes = streamBuffer.toByteArray()
                            streamBuffer.reset()
                            bytes
                        } else {
                            null
                        }
                    }
                    if (finalChunkBytes != null && finalChunkBytes.isNotEmpty()) {
                        runCatching {
                            onStreamChunk(
                                if (whisperMode) {
                                    boostWhisperPcm16Le(finalChunkBytes)
                                } else {
                                    finalChunkBytes
                                }
                            )
                        }
                    }
                }
            }
        }

        return Result.success(Unit)
    }

    /**
     * The loop is cancelled and joined before the recorder is stopped and before the byte count is
     * read, so no write can happen after the header is patched.
     */
    suspend fun stopRecording(): Result<RecordedAudioResult> = withContext(Dispatchers.IO) {
        val job = recordingJob
        recordingJob = null
        prefixClearedCallback = null
        // Read before clearing, because normalization later needs the mode of the session that
        // just ended.
        val normalizeForWhispers = activeWhisperMode
        activeWhisperMode = false

        if (job != null) {
            try {
                job.cancelAndJoin()
            } catch (e: Exception) {
            }
        }

        val record = audioRecord
        audioRecord = null
        if (record != null) {
            try {
                if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop()
                }
            } catch (e: Exception) {
            } finally {
                try {
                    record.release()
                } catch (e: Exception) {}
            }
        }
        abandonTransientAudioFocus()
        _amplitudes.value = List(BAR_COUNT) { 0.08f }

        val endTimeMs = System.currentTimeMillis()
        // Measured from startTimeMs, so after a clearSilencePrefix this is the length since the
        // clear.
        val durationMs = (endTimeMs - startTimeMs).coerceAtLeast(0L)
        val outputFile = getLastRecordingFile(context)

        val pcmSize: Int
        val raf: RandomAccessFile?
        synchronized(sessionLock) {
            pcmSize = totalPcmBytesWritten
            raf = activeDiskFile
            activeDiskFile = null
            totalPcmBytesWritten = 0
            
            // 录音足够长时回写含实际数据长度的 RIFF 头，然后关闭文件
            try {
                if (raf != null) {
                    // The real data length is written only for a usable recording; shorter ones
                    // keep the zero-size placeholder header and fail below.
                    if (pcmSize >= STREAM_CHUNK_BYTES && durationMs >= 240L) {
                        raf.seek(0L)
                        raf.write(buildWavHeader(dataSize = pcmSize))
                    }
                    raf.close()
                }
            } catch (ignored: Exception) {
                try {
                    raf?.close()
                } catch (ignored2: Throwable) {}
            }
        }

        // A recording needs at least 6400 PCM bytes (200 ms of audio) and 240 ms of wall time; the
        // failure follows header handling so the file is always closed first.
        if (pcmSize < STREAM_CHUNK_BYTES || durationMs < 240L) {
            return@withContext Result.failure(IllegalArgumentException("录音时间太短，请说完后再点击完成"))
        }

        val containsSpeech = hasDetectedSpeech()
        if (containsSpeech) {
            val peakFloor = if (normalizeForWhispers) MIN_WHISPER_VOICE_PEAK else MIN_VOICE_PEAK_FOR_BOOST
            // Normalization runs only when the peak lies between the mode's floor and 18499. For
            // example, a normal-mode peak of 3000 gives 18500 / 3000 ≈ 6.17, capped at 6.0.
            if (observedGlobalPeak in peakFloor..(TARGET_PEAK_AMPLITUDE - 1)) {
                runCatching {
                    // Reads back the file just closed; the patched header is what gives the data
                    // chunk its true length here.
                    val pcmBytes = extractPcmFromWav(outputFile)
                    if (pcmBytes.isNotEmpty()) {
                        val normalized = normalizePcm16Le(
                            pcmBytes = pcmBytes,
                            sampleRate = SAMPLE_RATE,
                            whisperMode = normalizeForWhispers
                        )
                        // Identity comparison: normalizePcm16Le returns the input array itself
                        // when it applies no gain, so the file is rewritten only when the samples
                        // changed. Any error leaves the raw file in place.
                        if (normalized !== pcmBytes) {
                            writeWavFile(outputFile, normalized, SAMPLE_RATE, 1, 16)
                        }
                    }
                }
            }
        }

        Result.success(
            RecordedAudioResult(
                wavFile = outputFile,
                durationMs = durationMs,
                hasValidSpeech = containsSpeech
            )
        )
    }

    /**
     * Performs the same teardown as stopRecording without patching the header or running
     * normalization. The file keeps the placeholder header and whatever PCM was written, and
     * startTimeMs is left unchanged.
     */
    suspend fun cancelRecording() {
        withContext(Dispatchers.IO) {
            val job = recordingJob
            recordingJob = null
            prefixClearedCallback = null
            activeWhisperMode = false
            if (job != null) {
                try {
                    job.cancelAndJoin()
                } catch (e: Exception) {
                }
            }
            val record = audioRecord
            audioRecord = null
            if (record != null) {
                try {
                    if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        record.stop()
                    }
                } catch (e: Exception) {
                } finally {
                    try {
                        record.release()
                    } catch (e: Exception) {}
                }
            }
            abandonTransientAudioFocus()
            synchronized(sessionLock) {
                runCatching { activeDiskFile?.close() }
                activeDiskFile = null
                totalPcmBytesWritten = 0
            }
            _amplitudes.value = List(BAR_COUNT) { 0.08f }
            _elapsedMs.value = 0L
        }
    }

    /**
     * Replaces the whole file with a freshly sized header followed by the given PCM.
     */
    private fun writeWavFile(file: File, pcmData: ByteArray, sampleRate: Int, channels: Int, bitsPerSample: Int) {
        val header = buildWavHeader(pcmData.size, sampleRate, channels, bitsPerSample)
        FileOutputStream(file).use { fos ->
            fos.write(header)
            fos.write(pcmData)
            fos.flush()
        }
    }

    companion object {
        const val SAMPLE_RATE = 16000
        const val BAR_COUNT = 24
        /**
         * With MIN_STRONG_STREAK_FRAMES = 2, two speech frames pass only when two strong frames
         * were consecutive; three speech frames always pass.
         */
        const val MIN_SPEECH_FRAMES = 3
        const val MIN_STRONG_STREAK_FRAMES = 2
        const val MIN_WHISPER_VOICE_PEAK = 80
        // Normal voice uses the existing sensitive-but-stable gate; whisper has a lower gate.
        const val SPEECH_RMS_THRESHOLD = 155.0
        const val STRONG_SPEECH_RMS_THRESHOLD = 420.0
        const val WHISPER_SPEECH_RMS_THRESHOLD = 62.0
        const val WHISPER_STRONG_SPEECH_RMS_THRESHOLD = 105.0
        /**
         * 6400 bytes = 3200 samples = 200 ms at 16 kHz mono 16-bit.
         */
        const val STREAM_CHUNK_BYTES = 6400
        const val WAV_HEADER_BYTES = 44
        private const val MIN_VOICE_PEAK_FOR_BOOST = 220
        // Peak level that normalization scales quiet recordings up to.
        private const val TARGET_PEAK_AMPLITUDE = 18_500
        // Deliberately limited: whisper needs several times more gain than normal speech,
        // while very high gain would magnify room noise.
        private const val MAX_NORMALIZATION_GAIN = 6.0
        private const val MAX_WHISPER_NORMALIZATION_GAIN = 9.0
        /**
         * Fixed gain for streamed whisper chunks, applied before the soft knee.
         */
        private const val WHISPER_LIVE_GAIN = 3.8
        /**
         * Magnitudes above this are compressed to 35 % of their excess instead of clipping hard.
         */
        private const val SOFT_KNEE_START = 22_000.0
        private const val CHUNK_SAMPLES = 720 // 45ms per read at 16 kHz

        /**
         * Accepts at least MIN_SPEECH_FRAMES speech frames, or fewer speech frames backed by a
         * strong run of at least MIN_STRONG_STREAK_FRAMES.
         */
        fun isLikelyHumanSpeech(
            speechFrameCount: Int,
            maxConsecutiveStrongFrames: Int
        ): Boolean =
            speechFrameCount >= MIN_SPEECH_FRAMES ||
                (speechFrameCount >= MIN_STRONG_STREAK_FRAMES && maxConsecutiveStrongFrames >= MIN_STRONG_STREAK_FRAMES)

        // 离线 WAV PCM 归一化：自动探测录音数据的音量峰值并提升增益
        fun normalizePcm16Le(pcmBytes: ByteArray, sampleRate: Int = SAMPLE_RATE, whisperMode: Boolean = false): ByteArray {
            // An odd trailing byte is ignored; the output holds whole samples only.
            val sampleCount = pcmBytes.size / 2
            if (sampleCount <= 0) return pcmBytes

            val minVoicePeakLocal = if (whisperMode) MIN_WHISPER_VOICE_PEAK else MIN_VOICE_PEAK_FOR_BOOST
            val maxGainLocal = if (whisperMode) MAX_WHISPER_NORMALIZATION_GAIN else MAX_NORMALIZATION_GAIN

            // 为抑制麦克风启动与结束瞬间的爆破噪声，优先取中间片段的峰值
            val centerPeak: Int
            var globalPeak = 0

            // For input longer than half a second (8000 samples), the first and last 1600 samples
            // (100 ms each) are left out of the center peak.
            val startSafe = if (sampleCount > sampleRate / 2) (sampleRate / 10) else 0
            val endSafe = if (sampleCount > sampleRate / 2) (sampleCount - (sampleRate / 10)) else sampleCount

            var centerPeakValue = 0
            for (i in 0 until sampleCount) {
                val low = pcmBytes[i * 2].toInt() and 0xff
                val high = pcmBytes[i * 2 + 1].toInt()
                val sample = (high shl 8) or low
                val amp = if (sample == Short.MIN_VALUE.toInt()) Short.MAX_VALUE.toInt() else abs(sample)
                if (amp > globalPeak) globalPeak = amp
                if (i in startSafe until endSafe) {
                    if (amp > centerPeakValue) centerPeakValue = amp
                }
            }
            centerPeak = centerPeakValue
            // The center peak is preferred; if it falls below the floor, the global peak including
            // the edges is used.
            val peak = if (centerPeak >= minVoicePeakLocal) centerPeak else globalPeak

            // Peaks below the floor are treated as too quiet to amplify, and peaks at or above the
            // target need no gain; both return the input unchanged.
            if (peak < minVoicePeakLocal || peak >= TARGET_PEAK_AMPLITUDE) return pcmBytes

            // 计算增益倍率，限制在最大增益以内
            val gain = (TARGET_PEAK_AMPLITUDE.toDouble() / peak.toDouble())
                .coerceIn(1.0, maxGainLocal)
            
            // Gains of 1.05 or less are skipped; a peak of 17800 gives about 1.039 and returns the
            // input unchanged.
            if (gain <= 1.05) return pcmBytes

            val out = ByteArray(sampleCount * 2)
            for (i in 0 until sampleCount) {
                val low = pcmBytes[i * 2].toInt() and 0xff
                val high = pcmBytes[i * 2 + 1].toInt()
                val sample = ((high shl 8) or low).toDouble()
                // Clamped symmetrically to ±32767, so -32768 never appears in the output.
                val amplified = (sample * gain).roundToInt().coerceIn(-32767, 32767)
                out[i * 2] = (amplified and 0xff).toByte()
                out[i * 2 + 1] = ((amplified shr 8) and 0xff).toByte()
            }
            return out
        }

        /**
         * Applies a fixed gain with a soft knee. For example, a sample of 8000 becomes 30400, and
         * the knee turns that into 22000 + 8400 × 0.35 = 24940. Chunks peaking below 80 are
         * returned unchanged.
         */
        fun boostWhisperPcm16Le(pcmBytes: ByteArray): ByteArray {
            val sampleCount = pcmBytes.size / 2
            if (sampleCount <= 0) return pcmBytes
            var peak = 0
            for (i in 0 until sampleCount) {
                val offset = i * 2
                val low = pcmBytes[offset].toInt() and 0xff
                val high = pcmBytes[offset + 1].toInt()
                val sample = (high shl 8) or low
                val amplitude = if (sample == Short.MIN_VALUE.toInt()) {
                    Short.MAX_VALUE.toInt()
                } else {
                    abs(sample)
                }
                if (amplitude > peak) peak = amplitude
            }
            if (peak < MIN_WHISPER_VOICE_PEAK) return pcmBytes

            val output = ByteArray(sampleCount * 2)
            for (i in 0 until sampleCount) {
                val offset = i * 2
                val low = pcmBytes[offset].toInt() and 0xff
                val high = pcmBytes[offset + 1].toInt()
                val sample = ((high shl 8) or low).toDouble() * WHISPER_LIVE_GAIN
                val magnitude = abs(sample)
                val softLimited = if (magnitude <= SOFT_KNEE_START) {
                    magnitude
                } else {
                    SOFT_KNEE_START + (magnitude - SOFT_KNEE_START) * 0.35
                }
                val boosted = if (sample < 0.0) -softLimited else softLimited
                // Even after the knee, large inputs can exceed 16 bits: 32767 × 3.8 maps to about
                // 57880, which is clamped here.
                val clamped = boosted.roundToInt().coerceIn(-32767, 32767)
                output[offset] = (clamped and 0xff).toByte()
                output[offset + 1] = ((clamped shr 8) and 0xff).toByte()
            }
            return output
        }

        fun getLastRecordingFile(context: Context): File {
            // A single fixed cache path shared by every session and by stopRecording.
            return File(context.cacheDir, "last_typefree_voice.wav")
        }

        // 保留历史时，将录音复制到 baseDir/voice_history 下存档，原文件不受影响
        fun archiveWavForHistory(
            baseDir: File,
            wavFile: File,
            retention: HistoryRetention,
            maxFiles: Int = 50,
            nowMs: Long = System.currentTimeMillis()
        ): File {
            // Returns the original file when retention is NEVER, when the source is missing, or
            // when the copy fails below.
            if (retention == HistoryRetention.NEVER || !wavFile.exists()) return wavFile
            val historyDir = File(baseDir, "voice_history")
            val targetFile: File
            try {
                historyDir.mkdirs()
                // Eight characters of a random UUID keep two archives written in the same
                // millisecond from sharing a name.
                val idSuffix = UUID.randomUUID().toString().take(8)
                targetFile = File(historyDir, "voice_${nowMs}_${idSuffix}.wav")
            } catch (ignored: Exception) {
                return wavFile
            }
            
            try {
                wavFile.copyTo(targetFile, overwrite = true)
                // 按修改时间倒序保留最新的 maxFiles 个记录，清理其余
                val preservedList = historyDir.listFiles()
                    ?.filter { it.isFile && it.name.endsWith(".wav") }
                    ?.sortedByDescending { it.lastModified() }
                    .orEmpty()
                if (preservedList.size > maxFiles) {
                    preservedList.drop(maxFiles).forEach { 
                        runCatching { it.delete() }
                    }
                }
                return targetFile
            } catch (ignored: Exception) {
                // 存档过程中 IO 失败时退回原始文件
            }
            return wavFile
        }

        /**
         * Builds the canonical 44-byte PCM header: RIFF size 36 + dataSize, a 16-byte fmt chunk
         * with format 1 (PCM), then the data chunk size. The defaults give a byteRate of 32000 and
         * a blockAlign of 2.
         */
        fun buildWavHeader(
            dataSize: Int,
            sampleRate: Int = SAMPLE_RATE,
            channels: Int = 1,
            bitsPerSample: Int = 16
        ): ByteArray {
            val byteRate = sampleRate * channels * bitsPerSample / 8
            val blockAlign = (channels * bitsPerSample / 8).toShort()
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray(Charsets.US_ASCII))
            header.putInt(36 + dataSize)
            header.put("WAVE".toByteArray(Charsets.US_ASCII))
            header.put("fmt ".toByteArray(Charsets.US_ASCII))
            header.putInt(16)
            header.putShort(1)
            header.putShort(channels.toShort())
            header.putInt(sampleRate)
            header.putInt(byteRate)
            header.putShort(blockAlign)
            header.putShort(bitsPerSample.toShort())
            header.put("data".toByteArray(Charsets.US_ASCII))
            header.putInt(dataSize)
            return header.array()
        }

        /**
         * Applies the live loop's frame rules to a list of precomputed RMS values, with no 110 ms
         * skip at the start.
         */
        fun scanFramesForSpeech(rmsFrames: List<Double>, whisperMode: Boolean = false): Boolean {
            val speechThresholdLocal = if (whisperMode) WHISPER_SPEECH_RMS_THRESHOLD else SPEECH_RMS_THRESHOLD
            val strongSpeechThresholdLocal = if (whisperMode) WHISPER_STRONG_SPEECH_RMS_THRESHOLD else STRONG_SPEECH_RMS_THRESHOLD
            var speechFrames = 0
            var streakMax = 0
            var streakCurrent = 0
            for (rms in rmsFrames) {
                if (rms >= speechThresholdLocal) {
                    speechFrames++
                }
                if (rms >= strongSpeechThresholdLocal) {
                    streakCurrent++
                    if (streakCurrent > streakMax) streakMax = streakCurrent
                } else {
                    streakCurrent = 0
                }
            }
            return isLikelyHumanSpeech(speechFrames, streakMax)
        }

        /**
         * Returns an empty array for a missing file or one of 44 bytes or fewer. Input without
         * RIFF and WAVE tags is returned whole, unparsed.
         */
        fun extractPcmFromWav(wavFile: File): ByteArray {
            if (!wavFile.exists()) return ByteArray(0)
            val bytes = wavFile.readBytes()
            if (bytes.size <= WAV_HEADER_BYTES) return ByteArray(0)
            val isRiff = bytes[0] == 'R'.code.toByte() && bytes[1] == 'I'.code.toByte() &&
                bytes[2] == 'F'.code.toByte() && bytes[3] == 'F'.code.toByte()
            val isWave = bytes[8] == 'W'.code.toByte() && bytes[9] == 'A'.code.toByte() &&
                bytes[10] == 'V'.code.toByte() && bytes[11] == 'E'.code.toByte()
            if (!isRiff || !isWave) return bytes
            val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            var offset = 12
            // Walks the chunks after the 12-byte RIFF preamble; a negative size is coerced to
            // zero.
            while ((offset + 8) <= bytes.size) {
                val id0 = bytes[offset].toInt().toChar()
                val id1 = bytes[offset + 1].toInt().toChar()
                val id2 = bytes[offset + 2].toInt().toChar()
                val id3 = bytes[offset + 3].toInt().toChar()
                offset += 4
                val chunkSize = header.getInt(offset).coerceAtLeast(0)
                val chunkDataStart = offset + 4
                val isDataChunk = id0 == 'd' && id1 == 'a' && id2 == 't' && id3 == 'a'
                if (isDataChunk) {
                    // The end is clamped to the file length, so a truncated file yields what is
                    // present; a placeholder size of zero yields an empty array.
                    val safeEnd = (chunkDataStart + chunkSize).coerceAtMost(bytes.size)
                    return if (safeEnd > chunkDataStart) bytes.copyOfRange(chunkDataStart, safeEnd) else ByteArray(0)
                }
                // RIFF chunks are padded to an even length, so an odd size skips one extra byte.
                offset = chunkDataStart + chunkSize + (chunkSize and 1)
            }
            // If no data chunk is found, everything after a 44-byte header is returned.
            return bytes.copyOfRange(WAV_HEADER_BYTES, bytes.size)
        }
    }
}
