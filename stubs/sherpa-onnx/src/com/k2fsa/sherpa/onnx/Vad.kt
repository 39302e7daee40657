// Stand-in for sherpa-onnx's Silero Vad (library not served, native engine not available here).
// Speech is told from silence by window energy; the configured threshold and durations decide
// where segments start and end.
package com.k2fsa.sherpa.onnx

class SpeechSegment(val start: Int, val samples: FloatArray)

class Vad(val config: VadModelConfig) {
    private val silero = config.sileroVadModelConfig
    private val queue = ArrayDeque<SpeechSegment>()
    private val speech = SampleBuffer()
    private var processed = 0
    private var speechStart = -1
    private var silentSamples = 0
    private var previousWindow: FloatArray? = null

    init {
        PocketsphinxDecoder.requireModelFiles(silero.model)
    }

    fun acceptWaveform(samples: FloatArray) {
        val rate = config.sampleRate.coerceAtLeast(1)
        // A window counts as speech when its level, scaled so that RMS 0.02 gives 1.0, passes the
        // configured probability threshold.
        val probability = (rms(samples, 0, samples.size) / 0.02f).coerceAtMost(1f)
        val isSpeech = probability > silero.threshold
        if (speechStart < 0) {
            if (isSpeech) {
                // The window before the onset is kept so the first syllable is not clipped.
                val before = previousWindow
                speechStart = processed - (before?.size ?: 0)
                if (before != null) speech.append(before)
                speech.append(samples)
                silentSamples = 0
            }
        } else {
            speech.append(samples)
            silentSamples = if (isSpeech) 0 else silentSamples + samples.size
            val maxSamples = (silero.maxSpeechDuration * rate).toInt()
            if (silentSamples >= silero.minSilenceDuration * rate ||
                (maxSamples > 0 && speech.size >= maxSamples)
            ) {
                emitSegment(rate)
            }
        }
        previousWindow = samples.copyOf()
        processed += samples.size
    }

    fun empty(): Boolean = queue.isEmpty()

    fun front(): SpeechSegment = queue.first()

    fun pop() {
        queue.removeFirstOrNull()
    }

    fun flush() {
        if (speechStart >= 0) emitSegment(config.sampleRate.coerceAtLeast(1))
    }

    fun reset() {
        queue.clear()
        speech.clear()
        processed = 0
        speechStart = -1
        silentSamples = 0
        previousWindow = null
    }

    fun release() {
        reset()
    }

    private fun emitSegment(rate: Int) {
        val voiced = speech.size - silentSamples
        if (voiced >= silero.minSpeechDuration * rate) {
            queue.addLast(SpeechSegment(speechStart, speech.slice(0, speech.size)))
        }
        speech.clear()
        speechStart = -1
        silentSamples = 0
    }
}
