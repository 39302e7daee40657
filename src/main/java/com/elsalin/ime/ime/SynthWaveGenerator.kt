/*
 * Synthesizes short mono 16-bit key clicks at 44.1 kHz and returns each one as WAV bytes.
 * generateWav takes the clip length from the key type. For each sample it mixes decaying sines and
 * seeded noise using a formula chosen by the pack, then applies a short fade-in, scales the value
 * and clamps it to 16 bits. The noise is seeded from the pack, the key type and the variant, so
 * the same inputs always give the same bytes. That is what lets the pool reuse files it has
 * already cached.
 */
package com.elsalin.ime.ime

import com.elsalin.core.theme.CustomSoundPackId
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.text.Charsets

/**
 * 程序化合成短促击键音（非采样），各预设拉开基频/包络差异；[variantIdx] 用于标准键微差。
 */
object SynthWaveGenerator {
    private const val SAMPLE_RATE = 44_100

    fun generateWav(
        packId: CustomSoundPackId,
        soundType: KeySoundType,
        variantIdx: Int = 0,
    ): ByteArray {
        val lengthMs = when {
            packId == CustomSoundPackId.RETRO_TYPEWRITER &&
                soundType == KeySoundType.RETURN -> 165
            soundType == KeySoundType.SPACEBAR -> 62
            else -> 45
        }
        // Integer division truncates: 45 ms gives 1984 samples, 62 ms gives 2734 and 165 ms gives
        // 7276.
        val sampleCount = SAMPLE_RATE * lengthMs / 1000
        val samples = ShortArray(sampleCount)
        // Variants 0 to 3 give 0.943, 0.981, 1.019 and 1.057. Other keys pass the default 0 and so
        // also use 0.943.
        val freqMul = 1.0 + (variantIdx - 1.5) * 0.038
        var rngState = (packId.ordinal * 9973 + soundType.ordinal * 397 + variantIdx * 101 + 17).toLong()
        fun nextNoise(): Double {
            rngState = rngState * 6364136223846793005L + 1442695040888963407L
            // This is a 64-bit linear congruential step that wraps on overflow. Its top 24 bits (0
            // to 16777215), divided by 8388608 and reduced by 1, land in [-1, 1).
            return ((rngState ushr 40).toInt().toDouble() / 8_388_608.0) - 1.0
        }
        // One-pole low-pass state carried across samples. Only TOPRE_SILENT (factor 0.12) and
        // HIFI_THOCKY (factor 0.24) update it.
        var lpf = 0.0
        for (i in 0 until sampleCount) {
            val t = i.toDouble() / SAMPLE_RATE
            val envFast = exp(-t * 210.0)
            val nz = nextNoise()
            val sample = when (packId) {
                CustomSoundPackId.CHERRY_BLUE -> {
                    val click = sin(3400.0 * freqMul * 2.0 * PI * t) * exp(-t * 520.0) +
                        nz * 0.45 * exp(-t * 650.0)
                    // The thock starts 9 ms in, about 397 samples. Its time restarts there, so its
                    // envelope begins at full strength.
                    val postDelay = (t - 0.009).coerceAtLeast(0.0)
                    val thock = if (t >= 0.009) {
                        val tFreq = when (soundType) {
                            KeySoundType.SPACEBAR -> 260.0
                            else -> 410.0 * freqMul
                        }
                        val s = sin(2.0 * PI * tFreq * postDelay) * exp(-postDelay * 150.0)
                        s + nz * 0.28 * exp(-postDelay * 380.0)
                    } else {
                        0.0
                    }
                    click * 0.58 + thock * 0.52
                }
                CustomSoundPackId.RETRO_TYPEWRITER -> {
                    if (soundType == KeySoundType.RETURN) {
                        val striker = sin(2.0 * PI * 2489.0 * t) * exp(-t * 24.0)
                        val bell = sin(2.0 * PI * 4978.0 * t) * exp(-t * 42.0) * 0.35
                        val snap = nz * exp(-t * 420.0) * 0.4
                        striker * 0.55 + bell + snap
                    } else {
                        val f = when (soundType) {
                            KeySoundType.SPACEBAR -> 520.0
                            else -> 880.0 * freqMul
                        }
                        val tick = sin(2.0 * PI * f * t) * exp(-t * 210.0)
                        val harm = sin(2.0 * PI * f * 2.71 * t) * exp(-t * 390.0) * 0.35
                        tick * 0.45 + harm + nz * exp(-t * 460.0) * 0.55
                    }
                }
                CustomSoundPackId.TOPRE_SILENT -> {
                    val lowBase = when (soundType) {
                        KeySoundType.SPACEBAR -> 112.0
                        else -> 148.0 * freqMul
                    }
                    lpf += (nz - lpf) * 0.12
                    val thump = sin(2.0 * PI * lowBase * t) * exp(-t * 115.0)
                    thump * 0.62 + 0.32 * lpf * envFast
                }
                CustomSoundPackId.HIFI_THOCKY -> {
                    val base = when (soundType) {
                        KeySoundType.SPACEBAR -> 138.0
                        KeySoundType.RETURN -> 162.0
                        KeySoundType.DELETE -> 178.0
                        else -> 208.0 * freqMul
                    }
                    lpf += (nz - lpf) * 0.24
                    val body = sin(2.0 * PI * base * t) * exp(-t * 95.0) * 0.56 +
                        sin(2.0 * PI * (base * 0.52) * t) * exp(-t * 70.0) * 0.30
                    body + lpf * exp(-t * 260.0) * 0.55
                }
                CustomSoundPackId.WATER_DROP -> {
                    val f0 = when (soundType) {
                        KeySoundType.SPACEBAR -> 390.0
                        else -> 560.0 * freqMul
                    }
                    // The quadratic phase makes the pitch rise as f0 + 8400·t, so a SPACEBAR drop
                    // climbs from 390 Hz to about 911 Hz at 62 ms.
                    val drop = sin((f0 * t + 4200.0 * t * t) * 2.0 * PI) * exp(-t * 110.0)
                    drop * 0.78
                }
                // This gives a silent clip. SynthKeySoundPool never asks for this pack.
                CustomSoundPackId.SYSTEM -> 0.0
            }
            // A linear fade-in over 1.2 ms (about 53 samples) keeps the noise from starting
            // abruptly.
            val attack = (t / 0.0012).coerceIn(0.0, 1.0)
            val v = sample * attack * 26_000.0
            // The mixed parts can go past 1.0, so the value is clamped before toShort can wrap it.
            samples[i] = v.coerceIn(-32_760.0, 32_760.0).toInt().toShort()
        }
        return encodeWavMono16(samples, SAMPLE_RATE)
    }

    /**
     * For 1984 samples, dataSize is 3968, totalSize is 4012 and the RIFF size field is 4004.
     */
    private fun encodeWavMono16(pcm: ShortArray, sampleRate: Int): ByteArray {
        val dataSize = pcm.size * 2
        val totalSize = 44 + dataSize
        val out = ByteArrayOutputStream(totalSize)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            putInt(totalSize - 8)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            // The fmt chunk holds size 16, PCM format 1, one channel, the rate, rate×2 bytes per
            // second, a block align of 2 and 16 bits per sample.
            putInt(16)
            putShort(1)
            putShort(1)
            putInt(sampleRate)
            putInt(sampleRate * 2)
            putShort(2)
            putShort(16)
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(dataSize)
        }
        out.write(header.array())
        val body = ByteBuffer.allocate(dataSize).order(ByteOrder.LITTLE_ENDIAN)
        pcm.forEach { body.putShort(it) }
        out.write(body.array())
        return out.toByteArray()
    }
}
