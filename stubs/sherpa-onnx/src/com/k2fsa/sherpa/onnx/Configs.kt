// Stand-in for the sherpa-onnx Kotlin config classes (com.k2fsa.sherpa.onnx). The library's
// Android artefact is not served by Maven Central and its native engine is not available here.
// Only the classes and parameters SherpaOnnxLocalAsrEngine passes are declared.
package com.k2fsa.sherpa.onnx

data class FeatureConfig(
    val sampleRate: Int = 16000,
    val featureDim: Int = 80,
)

data class EndpointRule(
    val mustContainNonSilence: Boolean,
    val minTrailingSilence: Float,
    val minUtteranceLength: Float,
)

data class EndpointConfig(
    val rule1: EndpointRule = EndpointRule(false, 2.4f, 0.0f),
    val rule2: EndpointRule = EndpointRule(true, 1.2f, 0.0f),
    val rule3: EndpointRule = EndpointRule(false, 0.0f, 20.0f),
)

data class OnlineTransducerModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val joiner: String = "",
)

data class OnlineParaformerModelConfig(
    val encoder: String = "",
    val decoder: String = "",
)

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val paraformer: OnlineParaformerModelConfig = OnlineParaformerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
    val modelType: String = "",
    val modelingUnit: String = "",
    val bpeVocab: String = "",
)

/**
 * Of these fields, the recognizer stubs use only the model paths, tokens, hotwordsFile,
 * enableEndpoint and endpointConfig, and they only check that the paths exist; sample rate,
 * feature size, threads, provider, decoding method and hotword score change nothing, whereas
 * sherpa-onnx passes them to its native engine.
 */
data class OnlineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig,
    val enableEndpoint: Boolean = true,
    val endpointConfig: EndpointConfig = EndpointConfig(),
    val decodingMethod: String = "greedy_search",
    val maxActivePaths: Int = 4,
    val hotwordsFile: String = "",
    val hotwordsScore: Float = 1.5f,
)

data class OfflineSenseVoiceModelConfig(
    val model: String = "",
    val language: String = "",
    val useInverseTextNormalization: Boolean = true,
)

data class OfflineParaformerModelConfig(
    val model: String = "",
)

data class OfflineFireRedAsrCtcModelConfig(
    val model: String = "",
)

data class OfflineFunAsrNanoModelConfig(
    val encoderAdaptor: String = "",
    val llm: String = "",
    val embedding: String = "",
    val tokenizer: String = "",
    val itn: Boolean = true,
)

data class OfflineQwen3AsrModelConfig(
    val convFrontend: String = "",
    val encoder: String = "",
    val decoder: String = "",
    val tokenizer: String = "",
)

data class OfflineModelConfig(
    val senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    val paraformer: OfflineParaformerModelConfig = OfflineParaformerModelConfig(),
    val fireRedAsrCtc: OfflineFireRedAsrCtcModelConfig = OfflineFireRedAsrCtcModelConfig(),
    val funasrNano: OfflineFunAsrNanoModelConfig = OfflineFunAsrNanoModelConfig(),
    val qwen3Asr: OfflineQwen3AsrModelConfig = OfflineQwen3AsrModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
    val modelType: String = "",
)

data class OfflineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OfflineModelConfig,
    val decodingMethod: String = "greedy_search",
)

/**
 * Here threshold is compared with a level scaled from window RMS, not with a neural speech
 * probability as in sherpa-onnx, and model is only checked to exist, never loaded.
 */
data class SileroVadModelConfig(
    val model: String = "",
    val threshold: Float = 0.5f,
    val minSilenceDuration: Float = 0.25f,
    val minSpeechDuration: Float = 0.25f,
    val windowSize: Int = 512,
    val maxSpeechDuration: Float = 5.0f,
)

data class VadModelConfig(
    val sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    val sampleRate: Int = 16000,
    val numThreads: Int = 1,
    val provider: String = "cpu",
    val debug: Boolean = false,
)
