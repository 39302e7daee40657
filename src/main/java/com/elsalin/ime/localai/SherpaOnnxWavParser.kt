/*
 * Decodes a RIFF/WAVE file or stream into mono float samples plus its rate, channel count and bit
 * depth. readWavStream checks the 12-byte header, then walks chunks: it records the fields of "fmt
 * ", skips unknown chunks, and hands the first "data" chunk to decodeDataChunk. That method reads
 * fixed-size blocks and carries partial frames between reads. Each decoded frame is averaged
 * across its channels by decodeFrameToMonoFloat. A shared AtomicBoolean is checked before the
 * header, before each chunk and before each data block, and a set flag yields a failure result.
 */
package com.elsalin.ime.localai

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 读取 16-bit PCM 或 32-bit Float WAV，多声道下混为单声道浮点采样。
 */
object SherpaOnnxWavParser {

    /**
     * Format codes from the WAV fmt chunk: 1 means integer PCM and 3 means IEEE float samples.
     */
    private const val AUDIO_FORMAT_PCM = 1
    private const val AUDIO_FORMAT_IEEE_FLOAT = 3

    // 流式读块大小 16KB
    private const val READ_BUFFER_BYTES = 16 * 1024

    fun readWavFile(
        file: File,
        cancelled: AtomicBoolean = AtomicBoolean(false)
    ): Result<ParsedWavAudio> {
        // Anything shorter than 12 bytes cannot hold the RIFF header, so it is rejected before the
        // file is opened.
        if (!file.isFile || file.length() < 12L) {
            return Result.failure(IOException("WAV 文件不存在或过小: ${file.absolutePath}"))
        }
        return try {
            BufferedInputStream(FileInputStream(file), READ_BUFFER_BYTES).use { input ->
                readWavStream(input, cancelled)
            }
        } catch (e: Exception) {
            // Any exception thrown while reading, including IOException from the stream itself,
            // becomes a failure result here. Callers of readWavStream directly get no such
            // wrapping.
            Result.failure(e)
        }
    }

    fun readWavStream(
        input: InputStream,
        cancelled: AtomicBoolean = AtomicBoolean(false)
    ): Result<ParsedWavAudio> {
        if (cancelled.get()) {
            return Result.failure(IOException("WAV decoding cancelled"))
        }
        // The header is "RIFF", a 4-byte total size that is never read, then "WAVE".
        val header = readExactBytes(input, 12)
            ?: return Result.failure(IOException("WAV 头部不足 12 字节"))
        val riff = String(header, 0, 4, Charsets.US_ASCII)
        val wave = String(header, 8, 4, Charsets.US_ASCII)
        if (riff != "RIFF" || wave != "WAVE") {
            return Result.failure(IOException("不支持的 WAV 头标识: $riff/$wave"))
        }

        val chunkHeader = ByteArray(8)
        var audioFormat = -1
        var numChannels = 0
        var sampleRate = 0
        var bitsPerSample = 0
        var fmtRead = false

        while (!cancelled.get()) {
            val headerRead = readExactBytesInto(input, chunkHeader, 8)
            if (headerRead < 8) {
                return Result.failure(IOException("WAV 文件中未找到 data 数据块"))
            }
            val chunkId = String(chunkHeader, 0, 4, Charsets.US_ASCII)
            // The size field is an unsigned little-endian 32-bit value. Masking to a Long keeps
            // bytes FF FF FF FF as 4294967295 instead of -1.
            val chunkSize = ByteBuffer.wrap(chunkHeader, 4, 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .int
                .toLong() and 0xFFFFFFFFL

            when (chunkId) {
                "fmt " -> {
                    // 16 bytes is the smallest fmt body holding all six fields read below. The 1
                    // MiB cap bounds the allocation made from an untrusted size.
                    if (chunkSize < 16 || chunkSize > 1_048_576) {
                        return Result.failure(IOException("WAV fmt 块大小异常: $chunkSize"))
                    }
                    val fmt = readExactBytes(input, chunkSize.toInt())
                        ?: return Result.failure(IOException("WAV fmt 块被截断"))
                    val bb = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN)
                    // Bytes past the first 16 of a larger fmt chunk are read into the array but
                    // ignored.
                    audioFormat = bb.short.toInt() and 0xFFFF
                    numChannels = bb.short.toInt() and 0xFFFF
                    sampleRate = bb.int
                    bb.int // byteRate
                    bb.short // blockAlign
                    bitsPerSample = bb.short.toInt() and 0xFFFF
                    // RIFF pads odd-sized chunks to an even length, so one extra byte follows the
                    // body.
                    if (chunkSize % 2L == 1L) {
                        skipFully(input, 1)
                    }
                    fmtRead = true
                }
                "data" -> {
                    if (!fmtRead) {
                        return Result.failure(IOException("WAV data 块出现在 fmt 块之前"))
                    }
                    if (numChannels <= 0 || sampleRate <= 0) {
                        return Result.failure(IOException("WAV 声道数或采样率无效: ch=$numChannels, sr=$sampleRate"))
                    }
                    if (!isSupportedFormat(audioFormat, bitsPerSample)) {
                        return Result.failure(
                            IOException(
                                "仅支持 16-bit PCM 或 32-bit Float WAV（当前 format=$audioFormat, bits=$bitsPerSample）"
                            )
                        )
                    }
                    // 流式累积：避免一次性把整个 data 块缓冲为 ByteArray 然后再翻倍成 FloatArray
                    val samples = decodeDataChunk(
                        input = input,
                        declaredBytes = chunkSize,
                        audioFormat = audioFormat,
                        numChannels = numChannels,
                        bitsPerSample = bitsPerSample,
                        cancelled = cancelled
                    ) ?: return Result.failure(IOException("WAV decoding cancelled"))

                    // Parsing stops at the first data chunk; any chunks after it are never read.
                    return Result.success(
                        ParsedWavAudio(
                            sampleRateHz = sampleRate,
                            numChannels = numChannels,
                            bitsPerSample = bitsPerSample,
                            samples = samples
                        )
                    )
                }
                else -> {
                    // 不缓冲整个块，直接 skip；遇 EOF 视作错误
                    if (!skipFully(input, chunkSize + chunkSize % 2L)) {
                        // The skip covers the body plus its pad byte, so a 5-byte chunk skips 6.
                        return Result.failure(IOException("跳过 WAV 扩展块 '$chunkId' 时遇到意外 EOF"))
                    }
                }
            }
        }
        // Reached only when the cancel flag is set between chunks.
        return Result.failure(IOException("WAV decoding cancelled"))
    }

    /**
     * 流式解码 data 块，避免一次性 ByteArray(dataSize) 分配；多声道下混为单声道。
     * 取消时返回 null。
     */
    private fun decodeDataChunk(
        input: InputStream,
        declaredBytes: Long,
        audioFormat: Int,
        numChannels: Int,
        bitsPerSample: Int,
        cancelled: AtomicBoolean
    ): FloatArray? {
        // Given isSupportedFormat, this is 2 for 16-bit PCM or 4 for float; stereo 16-bit gives
        // 4-byte frames.
        val bytesPerSample = bitsPerSample / 8
        val bytesPerFrame = bytesPerSample * numChannels
        // A declared size of 0 or 0xFFFFFFFF is treated as unknown. The loop then reads until the
        // stream ends, and remainingBytes is never decremented.
        val unknownLength = declaredBytes == 0L || declaredBytes == 0xFFFFFFFFL
        var remainingBytes = if (unknownLength) Long.MAX_VALUE else declaredBytes
        // 估算总帧数（仅作预分配提示）；声明大小 ≥64MB 时不信任，防止伪造 chunkSize 导致过大分配
        val estimatedFrames = if (unknownLength || declaredBytes >= 64L * 1024 * 1024) {
            16_000
        } else {
            ((declaredBytes / bytesPerFrame).toInt()).coerceAtLeast(256)
        }
        val out = FloatArrayBuilder(estimatedFrames)
        val readBuffer = ByteArray(READ_BUFFER_BYTES)
        // 帧边界残留：chunk 可能截断在一帧中间，需要保存到下一轮
        val carryBuffer = ByteArray(bytesPerFrame)
        var carryBytes = 0

        while (remainingBytes > 0L) {
            if (cancelled.get()) return null
            val toRead = minOf(READ_BUFFER_BYTES.toLong(), remainingBytes).toInt()
            val n = input.read(readBuffer, 0, toRead)
            // A read of zero or end of stream stops decoding, and a partial frame still held in
            // carryBuffer is discarded.
            if (n <= 0) break
            if (!unknownLength) remainingBytes -= n
            var cursor = 0

            // 先消化上一轮残留的半帧
            if (carryBytes > 0) {
                val missing = bytesPerFrame - carryBytes
                // The read did not finish the frame. With 4-byte frames, 3 carried bytes and n =
                // 1, the frame would be complete; with n smaller than missing, all bytes are
                // appended and the next block is read.
                if (n < missing) {
                    System.arraycopy(readBuffer, 0, carryBuffer, carryBytes, n)
                    carryBytes += n
                    continue
                }
                System.arraycopy(readBuffer, 0, carryBuffer, carryBytes, missing)
                out.append(decodeFrameToMonoFloat(carryBuffer, 0, audioFormat, numChannels, bytesPerSample))
                cursor += missing
                carryBytes = 0
            }

            // 解码本轮完整帧
            val frameCount = (n - cursor) / bytesPerFrame
            for (i in 0 until frameCount) {
                out.append(decodeFrameToMonoFloat(readBuffer, cursor, audioFormat, numChannels, bytesPerSample))
                cursor += bytesPerFrame
            }

            // 残留半帧存下来，下一轮补
            val leftover = n - cursor
            if (leftover > 0) {
                System.arraycopy(readBuffer, cursor, carryBuffer, 0, leftover)
                carryBytes = leftover
            }
        }
        return out.toFloatArray()
    }

    private fun decodeFrameToMonoFloat(
        bytes: ByteArray,
        frameOffset: Int,
        audioFormat: Int,
        numChannels: Int,
        bytesPerSample: Int
    ): Float {
        if (numChannels == 1) {
            return decodeSingleSample(bytes, frameOffset, audioFormat)
        }
        var sum = 0f
        var offset = frameOffset
        for (ch in 0 until numChannels) {
            sum += decodeSingleSample(bytes, offset, audioFormat)
            offset += bytesPerSample
        }
        // Channels are weighted equally, so stereo samples 0.5 and -0.25 give 0.125.
        return sum / numChannels.toFloat()
    }

    /**
     * For PCM, the low byte is masked but the high byte keeps its sign, giving a signed 16-bit
     * value scaled into [-1, 1). Bytes 00 80 give -32768 / 32768 = -1.0, and FF 7F give
     * 32767/32768.
     */
    private fun decodeSingleSample(bytes: ByteArray, offset: Int, audioFormat: Int): Float {
        return if (audioFormat == AUDIO_FORMAT_PCM) {
            val lo = bytes[offset].toInt() and 0xFF
            val hi = bytes[offset + 1].toInt()
            ((hi shl 8) or lo) / 32768f
        } else {
            val bits = (bytes[offset].toInt() and 0xFF) or
                    ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
                    ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
                    ((bytes[offset + 3].toInt() and 0xFF) shl 24)
            // The four bytes form a little-endian IEEE float, and values outside [-1, 1] are
            // clamped.
            Float.fromBits(bits).coerceIn(-1f, 1f)
        }
    }

    private fun readExactBytes(input: InputStream, count: Int): ByteArray? {
        val buffer = ByteArray(count)
        return if (readExactBytesInto(input, buffer, count) == count) buffer else null
    }

    /**
     * InputStream.read may return fewer bytes than asked, so it loops. The result is less than
     * count only when the stream ends first.
     */
    private fun readExactBytesInto(input: InputStream, dest: ByteArray, count: Int): Int {
        var read = 0
        while (read < count) {
            val n = input.read(dest, read, count - read)
            if (n < 0) break
            read += n
        }
        return read
    }

    private fun skipFully(input: InputStream, bytes: Long): Boolean {
        var remaining = bytes
        val tmp = ByteArray(4096)
        while (remaining > 0L) {
            // skip may return 0 without being at the end of the stream. Reading into the scratch
            // buffer tells a real end (-1, returning false) apart from a stall.
            val skipped = input.skip(remaining)
            if (skipped <= 0L) {
                // fallback: 读丢数据
                val n = input.read(tmp, 0, minOf(tmp.size.toLong(), remaining).toInt())
                if (n < 0) return false
                remaining -= n
            } else {
                remaining -= skipped
            }
        }
        return true
    }

    /**
     * Only 16-bit PCM and 32-bit float pass, which is why decodeSingleSample needs just these two
     * paths.
     */
    private fun isSupportedFormat(audioFormat: Int, bitsPerSample: Int): Boolean =
        (audioFormat == AUDIO_FORMAT_PCM && bitsPerSample == 16) ||
            (audioFormat == AUDIO_FORMAT_IEEE_FLOAT && bitsPerSample == 32)
}
