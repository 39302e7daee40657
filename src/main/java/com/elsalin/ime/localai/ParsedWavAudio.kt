/*
 * Holds decoded WAV samples as floats together with the header's format fields; equals and
 * hashCode are overridden because a data class would compare the samples array by reference.
 */
package com.elsalin.ime.localai

/**
 * WAV 音频解析结果。
 */
data class ParsedWavAudio(
    val sampleRateHz: Int,
    val numChannels: Int,
    val bitsPerSample: Int,
    val samples: FloatArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParsedWavAudio) return false
        return sampleRateHz == other.sampleRateHz &&
            numChannels == other.numChannels &&
            bitsPerSample == other.bitsPerSample &&
            samples.contentEquals(other.samples)
    }

    override fun hashCode(): Int {
        var result = sampleRateHz
        result = 31 * result + numChannels
        result = 31 * result + bitsPerSample
        // Hashing samples by content keeps objects that are equal under equals giving equal
        // hashes.
        result = 31 * result + samples.contentHashCode()
        return result
    }
}
