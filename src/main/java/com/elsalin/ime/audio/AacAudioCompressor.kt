/*
 * Reads the whole WAV into memory, finds its PCM block with locatePcm, and streams that block
 * through a MediaCodec AAC encoder into a MediaMuxer MP4 file. encode runs one loop that
 * alternately queues input and drains output until the encoder signals end of stream. Any
 * exception, an unusable WAV or an empty result deletes the partial file and yields null.
 */
package com.elsalin.ime.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Compresses a PCM16 WAV recording into AAC-LC in an MP4 (.m4a) container, so uploads to cloud STT
 * and multimodal endpoints are several times smaller than the WAV.
 */
object AacAudioCompressor {

    private const val MIME_AAC = MediaFormat.MIMETYPE_AUDIO_AAC
    /**
     * 32 kbps for any sample rate or channel count; TIMEOUT_US is each dequeue's 10 ms wait.
     */
    private const val BIT_RATE = 32_000
    private const val TIMEOUT_US = 10_000L

    /**
     * Returns a temporary .m4a next to [wav] (the caller deletes it), or null when the WAV cannot be
     * read or the device cannot encode it; callers then send the WAV itself.
     */
    fun compressWavToM4aOrNull(wav: File): File? {
        // The nanoTime suffix keeps repeated compressions of one WAV from sharing a file name.
        val out = File(wav.parentFile, wav.nameWithoutExtension + "_" + System.nanoTime() + ".m4a")
        return try {
            val bytes = wav.readBytes()
            val pcm = locatePcm(bytes) ?: return null
            encode(bytes, pcm, out)
            // An empty file, e.g. when the encoder never reported an output format, counts as
            // failure.
            if (out.length() > 0L) out else {
                out.delete()
                null
            }
        } catch (t: Throwable) {
            out.delete()
            null
        }
    }

    private class PcmInfo(val sampleRate: Int, val channels: Int, val offset: Int, val length: Int)

    /** Walks the RIFF chunks for "fmt " and "data"; only 16-bit PCM is accepted. */
    private fun locatePcm(bytes: ByteArray): PcmInfo? {
        /**
         * Twelve bytes hold "RIFF", the overall size and "WAVE"; chunks start after them.
         */
        if (bytes.size < 12) return null
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" || String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        var pos = 12
        var sampleRate = 0
        var channels = 0
        var bits = 0
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4, Charsets.US_ASCII)
            // Each chunk is a 4-byte id and a little-endian Int size; sizes above Int.MAX_VALUE
            // read as negative and are rejected.
            val size = buf.getInt(pos + 4)
            val body = pos + 8
            if (size < 0) return null
            when (id) {
                "fmt " -> {
                    if (body + 16 > bytes.size) return null
                    // Format tag 1 is uncompressed PCM; channels sit at +2, sample rate at +4,
                    // bits per sample at +14.
                    if (buf.getShort(body).toInt() != 1) return null
                    channels = buf.getShort(body + 2).toInt()
                    sampleRate = buf.getInt(body + 4)
                    bits = buf.getShort(body + 14).toInt()
                }
                "data" -> {
                    // A data chunk seen before fmt leaves sampleRate 0 and is rejected.
                    if (sampleRate <= 0 || channels <= 0 || bits != 16) return null
                    // Truncated files keep what is present: a declared 32000 with 20000 bytes left
                    // gives 20000.
                    val length = minOf(size, bytes.size - body)
                    return if (length > 0) PcmInfo(sampleRate, channels, body, length) else null
                }
            }
            // Odd-sized bodies carry one pad byte: size 5 puts the next chunk at body + 6.
            pos = body + size + (size and 1)
        }
        return null
    }

    private fun encode(bytes: ByteArray, pcm: PcmInfo, out: File) {
        val format = MediaFormat.createAudioFormat(MIME_AAC, pcm.sampleRate, pcm.channels).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
        }
        val codec = MediaCodec.createEncoderByType(MIME_AAC)
        // If the muxer cannot be created the codec is released here, because the finally below
        // only covers what follows.
        val muxer = try {
            MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (t: Throwable) {
            runCatching { codec.release() }
            throw t
        }
        // Gates writing and muxer.stop(), which cannot run on a muxer that never started.
        var muxerStarted = false
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val bytesPerFrame = 2 * pcm.channels
            val info = MediaCodec.BufferInfo()
            var track = -1
            var readPos = 0
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val inBuf = codec.getInputBuffer(inIndex)!!
                        inBuf.clear()
                        // Rounded down to whole frames so none splits across buffers: 16383 bytes
                        // free in stereo (4 bytes a frame) gives 16380.
                        val chunk = minOf(inBuf.remaining() / bytesPerFrame * bytesPerFrame, pcm.length - readPos)
                        // Timestamp from frames consumed: 32000 bytes of mono 16 kHz is 16000
                        // frames, 1,000,000 µs.
                        val ptsUs = readPos.toLong() / bytesPerFrame * 1_000_000L / pcm.sampleRate
                        // Once the PCM is used up, an empty end-of-stream buffer is queued and no
                        // more input is requested.
                        if (chunk <= 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            inBuf.put(bytes, pcm.offset + readPos, chunk)
                            codec.queueInputBuffer(inIndex, 0, chunk, ptsUs, 0)
                            readPos += chunk
                        }
                    }
                }
                // Output is drained every pass, even when no input buffer was free, so the encoder
                // keeps room to accept input.
                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        muxerStarted = true
                    }
                    outIndex >= 0 -> {
                        val outBuf = codec.getOutputBuffer(outIndex)!!
                        // Codec-config buffers are skipped; the muxer takes that data from the
                        // output format given to addTrack.
                        val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        if (!isConfig && info.size > 0 && muxerStarted) {
                            outBuf.position(info.offset)
                            outBuf.limit(info.offset + info.size)
                            muxer.writeSampleData(track, outBuf, info)
                        }
                        codec.releaseOutputBuffer(outIndex, false)
                        // Only the end-of-stream flag on output ends the loop.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    }
                }
            }
        } finally {
            // Each step is wrapped separately so one failing release doesn't skip the rest.
            runCatching { codec.stop() }
            runCatching { codec.release() }
            if (muxerStarted) runCatching { muxer.stop() }
            runCatching { muxer.release() }
        }
    }
}
