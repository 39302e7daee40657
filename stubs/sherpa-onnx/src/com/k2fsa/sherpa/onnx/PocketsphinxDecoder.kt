// Stand-in helper for the sherpa-onnx native decoder (not served, no native engine here): the
// float samples are written to a temporary 16 kHz mono WAV and recognised by Debian's
// pocketsphinx (`pocketsphinx_continuous`, en-us model).
package com.k2fsa.sherpa.onnx

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object PocketsphinxDecoder {
    private const val TARGET_RATE = 16000

    /**
     * Recognition always uses pocketsphinx's en-us model, whatever language the configured
     * sherpa-onnx model reads, and runs it as a child process rather than in-process; the
     * non-empty output lines are joined with single spaces.
     */
    fun recognize(samples: FloatArray, sampleRate: Int): String {
        if (samples.isEmpty()) return ""
        val pcm = resample(samples, sampleRate)
        val wav = File.createTempFile("sherpa_stub_", ".wav")
        try {
            writeWav(wav, pcm)
            val process = ProcessBuilder(
                System.getenv("POCKETSPHINX_BIN") ?: "pocketsphinx_continuous",
                "-infile", wav.absolutePath,
                "-logfn", "/dev/null",
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.bufferedReader().use { it.readText() }
            val code = process.waitFor()
            if (code != 0) throw IOException("pocketsphinx_continuous exited with $code")
            return out.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
        } finally {
            wav.delete()
        }
    }

    // Linear interpolation to 16 kHz; samples already at 16 kHz pass through unchanged.
    private fun resample(samples: FloatArray, sampleRate: Int): FloatArray {
        if (sampleRate == TARGET_RATE || sampleRate <= 0) return samples
        val outLen = (samples.size.toLong() * TARGET_RATE / sampleRate).toInt().coerceAtLeast(1)
        val step = sampleRate.toDouble() / TARGET_RATE
        return FloatArray(outLen) { i ->
            val pos = i * step
            val j = pos.toInt().coerceAtMost(samples.size - 1)
            val k = (j + 1).coerceAtMost(samples.size - 1)
            val f = (pos - j).toFloat()
            samples[j] * (1 - f) + samples[k] * f
        }
    }

    private fun writeWav(file: File, samples: FloatArray) {
        val dataLen = samples.size * 2
        val buf = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + dataLen).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(TARGET_RATE).putInt(TARGET_RATE * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(dataLen)
        for (s in samples) {
            buf.putShort((s.coerceIn(-1f, 1f) * 32767f).toInt().toShort())
        }
        file.writeBytes(buf.array())
    }

    /** A model path named in a config must exist, as the native loader requires. */
    fun requireModelFiles(vararg paths: String) {
        for (p in paths) {
            if (p.isNotEmpty() && !File(p).exists()) {
                throw IllegalArgumentException("model file not found: $p")
            }
        }
    }
}

internal class SampleBuffer {
    var data = FloatArray(16000)
        private set
    var size = 0
        private set

    fun append(samples: FloatArray) {
        if (size + samples.size > data.size) {
            data = data.copyOf(maxOf(data.size * 2, size + samples.size))
        }
        System.arraycopy(samples, 0, data, size, samples.size)
        size += samples.size
    }

    fun slice(from: Int, to: Int): FloatArray = data.copyOfRange(from, to)

    fun clear() {
        size = 0
    }
}

/** Root-mean-square level of samples[from, to). */
internal fun rms(samples: FloatArray, from: Int, to: Int): Float {
    if (to <= from) return 0f
    var sum = 0.0
    for (i in from until to) sum += samples[i] * samples[i]
    return Math.sqrt(sum / (to - from)).toFloat()
}
