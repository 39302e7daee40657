// Stand-in for sherpa-onnx's OnlineRecognizer / OnlineStream (library not served, native engine
// not available here). Audio is decoded by pocketsphinx (see PocketsphinxDecoder); endpoints are
// found from the configured EndpointRules with a frame-energy silence detector.
package com.k2fsa.sherpa.onnx

class OnlineStream internal constructor() {
    internal val samples = SampleBuffer()
    internal var sampleRate = 16000
    internal var segmentStart = 0
    internal var decodedUpTo = 0
    internal var finished = false
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.sampleRate = sampleRate
        this.samples.append(samples)
    }

    fun inputFinished() {
        finished = true
    }

    fun release() {
        samples.clear()
    }
}

class OnlineRecognizerResult(val text: String)

class OnlineRecognizer(val config: OnlineRecognizerConfig) {
    init {
        val m = config.modelConfig
        PocketsphinxDecoder.requireModelFiles(
            m.transducer.encoder, m.transducer.decoder, m.transducer.joiner,
            m.paraformer.encoder, m.paraformer.decoder, m.tokens, config.hotwordsFile,
        )
    }

    fun createStream(): OnlineStream = OnlineStream()

    /** Ready once a second of new audio has arrived, at an endpoint, or after inputFinished. */
    fun isReady(stream: OnlineStream): Boolean {
        val pending = stream.samples.size - stream.decodedUpTo
        if (pending <= 0) return false
        return pending >= stream.sampleRate || stream.finished || endpointReached(stream)
    }

    /**
     * Each call decodes the whole segment again from segmentStart and replaces the text, where
     * sherpa-onnx decodes new audio incrementally; the work grows with segment length until reset.
     */
    fun decode(stream: OnlineStream) {
        val end = stream.samples.size
        if (end > stream.segmentStart) {
            stream.text = PocketsphinxDecoder.recognize(
                stream.samples.slice(stream.segmentStart, end),
                stream.sampleRate,
            )
        }
        stream.decodedUpTo = end
    }

    fun getResult(stream: OnlineStream): OnlineRecognizerResult = OnlineRecognizerResult(stream.text)

    fun isEndpoint(stream: OnlineStream): Boolean = config.enableEndpoint && endpointReached(stream)

    fun reset(stream: OnlineStream) {
        stream.segmentStart = stream.samples.size
        stream.decodedUpTo = stream.samples.size
        stream.text = ""
    }

    fun release() {}

    /**
     * Silence is judged by 10 ms frames with an RMS below 0.01, not by model output as in
     * sherpa-onnx, and a partial last frame is not counted.
     */
    private fun endpointReached(stream: OnlineStream): Boolean {
        val rate = stream.sampleRate.coerceAtLeast(1)
        val frame = (rate / 100).coerceAtLeast(1)
        val data = stream.samples.data
        val start = stream.segmentStart
        val end = stream.samples.size
        var trailingSilentFrames = 0
        var hasSpeech = false
        var pos = start
        while (pos + frame <= end) {
            if (rms(data, pos, pos + frame) < SILENCE_RMS) {
                trailingSilentFrames++
            } else {
                trailingSilentFrames = 0
                hasSpeech = true
            }
            pos += frame
        }
        val trailingSilence = trailingSilentFrames * frame / rate.toFloat()
        val utterance = (end - start) / rate.toFloat()
        val rules = config.endpointConfig
        return listOf(rules.rule1, rules.rule2, rules.rule3).any { r ->
            (!r.mustContainNonSilence || hasSpeech) &&
                trailingSilence >= r.minTrailingSilence &&
                utterance >= r.minUtteranceLength &&
                (r.minTrailingSilence > 0f || r.minUtteranceLength > 0f)
        }
    }

    private companion object {
        const val SILENCE_RMS = 0.01f
    }
}
