// Stand-in for sherpa-onnx's OfflineRecognizer / OfflineStream (library not served, native engine
// not available here). decode() hands the whole stream to pocketsphinx (see PocketsphinxDecoder).
package com.k2fsa.sherpa.onnx

class OfflineStream internal constructor() {
    internal val samples = SampleBuffer()
    internal var sampleRate = 16000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.sampleRate = sampleRate
        this.samples.append(samples)
    }

    fun release() {
        samples.clear()
    }
}

class OfflineRecognizerResult(val text: String)

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    init {
        val m = config.modelConfig
        PocketsphinxDecoder.requireModelFiles(
            m.senseVoice.model, m.paraformer.model, m.fireRedAsrCtc.model,
            m.funasrNano.encoderAdaptor, m.funasrNano.llm, m.funasrNano.embedding, m.funasrNano.tokenizer,
            m.qwen3Asr.convFrontend, m.qwen3Asr.encoder, m.qwen3Asr.decoder, m.qwen3Asr.tokenizer,
            m.tokens,
        )
    }

    fun createStream(): OfflineStream = OfflineStream()

    /**
     * The config is used only for the existence check in init; decoding always runs pocketsphinx,
     * unlike sherpa-onnx, which runs the configured model.
     */
    fun decode(stream: OfflineStream) {
        stream.text = PocketsphinxDecoder.recognize(
            stream.samples.slice(0, stream.samples.size),
            stream.sampleRate,
        )
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.text)

    fun release() {}
}
