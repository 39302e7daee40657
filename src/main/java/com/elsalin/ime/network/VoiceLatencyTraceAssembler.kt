/*
 * Turns the timings and route flags of one finished voice-input run into a VoiceLatencyTrace, with
 * every label given in three variants: Zh, En and Tw. It first sorts the run into a route from
 * exec.executionSource and from the encode and STT timings, and derives display names for the
 * speech engine and the language model. It then appends up to five stages in a fixed order: audio
 * stop or encode, recognition, the language model as one or two stages, and editor commit. The
 * post-release total is the largest of the caller's measurement, exec.latencyMs and the stage sum,
 * and the summary badge is picked from it. Before the trace is returned, it is also written to the
 * log as one line.
 */
package com.elsalin.ime.network

import android.util.Log
import com.elsalin.core.offline.ExecutionSource
import com.elsalin.ime.data.VoiceLatencyTrace
import com.elsalin.ime.data.VoiceTraceStage

/**
 * Holds no state, so concurrent calls to assemble do not interfere; everything comes from the
 * arguments.
 */
object VoiceLatencyTraceAssembler {
    /**
     * Log tag for the single summary line written at the end of assemble.
     */
    private const val PERF_LOG_TAG = "TypeFreePerf"

    /**
     * Durations are in milliseconds, and a zero or negative value means "not measured". Each stage
     * below is added only when its own timing is positive, so callers can leave out any optional
     * measurement.
     */
    fun assemble(
        micInitMs: Long,
        recordingDurationMs: Long,
        firstPartialMs: Long = 0L,
        hadStreamingSession: Boolean = false,
        stopIoMs: Long = 0L,
        commitMs: Long = 0L,
        measuredPostReleaseMs: Long = 0L,
        exec: PipelineExecutionResult,
        hostAppName: String = "",
        commitTargetLabelZh: String = ""
    ): VoiceLatencyTrace {
        // Marks recognition as on-device for all three local-ASR sources, including the hybrid
        // route whose LLM is in the cloud. LLM labels use localExecution instead, so in hybrid
        // runs only the speech side is shown as local.
        val onDeviceAsr = exec.executionSource == ExecutionSource.LOCAL ||
                exec.executionSource == ExecutionSource.LOCAL_RAW_PASSTHROUGH ||
                exec.executionSource == ExecutionSource.HYBRID_LOCAL_ASR_CLOUD_LLM
        val localExecution = exec.executionSource == ExecutionSource.LOCAL
        // An encode time with no STT time is treated as the direct-audio route. In that case the
        // encode stage replaces the io stage, the recognition stage is skipped, and the single LLM
        // stage is labelled as audio understanding.
        val directAudioExecution = exec.audioEncodeMs > 0L && exec.sttLatencyMs <= 0L
        // Strips a local-marker prefix in any of its three spellings so the bare engine name can
        // be matched and re-prefixed per language. For example, "Local Paraformer" becomes
        // "Paraformer".
        val rawProvider = exec.sttProviderLabel
            .removePrefix("\u672c\u673a ")
            .removePrefix("\u672c\u6a5f ")
            .removePrefix("Local ")
            .trim()
        // Destructures into three strings so that every later label can take the variant for its
        // language.
        val (sttDisplayZh, sttDisplayEn, sttDisplayTw) = if (onDeviceAsr) {
            val name = rawProvider.ifBlank { "\u79bb\u7ebf\u8bed\u97f3" } // 离线语音
            // Short English names for known engines. Unknown names pass through unchanged, and a
            // blank provider falls back to the default and ends up as "Offline".
            val brief = when (name) {
                "Paraformer \u6d41\u5f0f" -> "Paraformer" // 流式
                "Zipformer \u53cc\u8bed" -> "Zipformer Bilingual" // 双语
                "\u79bb\u7ebf\u8bed\u97f3", "\u672c\u673a\u79bb\u7ebf" -> "Offline" // 离线
                else -> name
            }
            // Builds the Tw name by substituting known terms. Any part of the name not listed here
            // stays as it is.
            val twName = name.replace("\u53cc\u8bed", "\u96d9\u8a9e") // 双语 -> 雙語
                .replace("\u6d41\u5f0f", "\u4e32\u6d41") // 流式 -> 串流
                .replace("\u79bb\u7ebf\u8bed\u97f3", "\u96e2\u7dda\u8a9e\u97f3") // 离线语音 -> 離線語音
            // Checks the untrimmed original label, and only for the Zh prefix. A label that began
            // with the Tw or "Local " spelling therefore gets no prefix added back in the Zh and
            // Tw names.
            val localLabel = exec.sttProviderLabel.startsWith("\u672c\u673a ") // 本机
            Triple(
                if (localLabel) "\u672c\u673a $name" else name, // 本机
                if (localLabel || brief == "Offline") "Local $brief" else brief,
                if (localLabel) "\u672c\u6a5f $twName" else twName // 本機
            )
        } else {
            // Cloud engines that are known get fixed names per language. Any other non-blank name
            // is reused as-is for all three, and a blank one becomes "STT".
            when {
                rawProvider == "\u8c46\u5305\u6d41\u5f0f" -> Triple("\u8c46\u5305\u6d41\u5f0f", "Doubao", "\u8c46\u5305\u4e32\u6d41") // 豆包流式 -> 豆包串流
                rawProvider == "\u767e\u70bc\u6d41\u5f0f" -> Triple("\u767e\u70bc\u6d41\u5f0f", "Bailian", "\u767e\u7149\u4e32\u6d41") // 百炼流式 -> 百煉串流
                rawProvider == "\u7845\u57fa SenseVoice" -> Triple("\u7845\u57fa SenseVoice", "SiliconFlow SenseVoice", "\u77fd\u57fa SenseVoice") // 硅基 SenseVoice
                rawProvider.isNotBlank() -> Triple(rawProvider, rawProvider, rawProvider)
                else -> Triple("STT", "STT", "STT")
            }
        }
        // Takes the last path segment of modelName, so "org/model-7b" becomes "model-7b". If that
        // is blank, it takes the text after the last '+' in modeSummary, and otherwise "LLM".
        val llmDisplay = exec.modelName.substringAfterLast('/')
            .removePrefix("\u672c\u673a ").removePrefix("\u672c\u6a5f ").removePrefix("Local ").trim() // 本机 / 本機 / Local
            .ifBlank {
                exec.modeSummary.substringAfterLast('+')
                    .removePrefix("\u672c\u673a ").trim() // 本机
                    .ifBlank { "LLM" }
            }
        // The local prefix is restored only for local execution when the name starts with a digit.
        // For example, "7B-chat" becomes a prefixed name, while "qwen-7b" stays bare.
        val llmDisplayZh = if (localExecution && llmDisplay.firstOrNull()?.isDigit() == true) "\u672c\u673a $llmDisplay" else llmDisplay // 本机
        val llmDisplayEn = if (localExecution && llmDisplay.firstOrNull()?.isDigit() == true) "Local $llmDisplay" else llmDisplay // Local
        val llmDisplayTw = if (localExecution && llmDisplay.firstOrNull()?.isDigit() == true) "\u672c\u6a5f $llmDisplay" else llmDisplay // 本機

        // The first matching case wins. An on-device run is reported as the resident local process
        // even if it streamed, and streaming can be signalled either by the caller or by exec.
        val triState = when {
            onDeviceAsr -> Triple(":local_ai \u5e38\u9a7b", ":local_ai ready", ":local_ai \u5e38\u99d0") // 常驻 / 常駐
            hadStreamingSession || exec.usedStreamingAsr -> {
                // Adds the streaming suffix only if it is not already there, so "Paraformer
                // stream" is not doubled.
                val zh = if (sttDisplayZh.endsWith("\u6d41\u5f0f")) sttDisplayZh else "$sttDisplayZh \u6d41\u5f0f" // 流式
                val en = if (sttDisplayEn.endsWith("stream", true)) sttDisplayEn else "$sttDisplayEn stream"
                val tw = if (sttDisplayTw.endsWith("\u4e32\u6d41")) sttDisplayTw else "$sttDisplayTw \u4e32\u6d41" // 串流
                Triple(zh, en, tw)
            }
            directAudioExecution -> Triple("\u591a\u6a21\u6001\u76f4\u4f20", "Multimodal direct", "\u591a\u6a21\u614b\u76f4\u50b3") // 多模态直传 -> 多模態直傳
            recordingDurationMs > 0L -> Triple("\u6574\u5305\u5f55\u97f3", "Buffered audio", "\u6574\u5305\u9304\u97f3") // 整包录音 -> 整包錄音
            else -> Triple("\u6587\u672c\u76f4\u8c03", "Direct text", "\u6587\u5b57\u76f4\u8abf") // 文本直调 -> 文字直調
        }

        // A measured first-partial time takes precedence over every route description. For
        // example, 420 gives "1st word @ 420ms".
        val firstWordText = when {
            firstPartialMs > 0L -> Triple("\u9996\u5b57 @ ${firstPartialMs}ms", "1st word @ ${firstPartialMs}ms", "\u9996\u5b57 @ ${firstPartialMs}ms") // 首字 @
            exec.usedStreamingAsr -> Triple("\u6d41\u5f0f\u8fb9\u8bf4\u8fb9\u8f6c", "Live streaming ASR", "\u4e32\u6d41\u908a\u8aaa\u908a\u8f49") // 流式边说边转 -> 串流邊說邊轉
            onDeviceAsr -> Triple("\u7eaf\u7aef\u4fa7\u542c\u97f3", "On-device ASR", "\u7d14\u672c\u6a5f\u807d\u97f3") // 纯端侧听音 -> 純本機聽音
            directAudioExecution -> Triple("\u4e00\u6b65\u542c\u97f3+\u6392\u7248", "1-step audio LLM", "\u4e00\u6b65\u807d\u97f3+\u6392\u7248") // 一步听音+排版 -> 一步聽音+排版
            recordingDurationMs > 0L -> Triple("\u677e\u624b\u540e\u4e0a\u4f20", "Upload on release", "\u9b06\u624b\u5f8c\u4e0a\u50b3") // 松手后上传 -> 鬆手後上傳
            else -> Triple("\u514d\u5f55\u97f3\u6539\u5199", "No-audio text pass", "\u514d\u9304\u97f3\u6539\u5beb") // 免录音改写 -> 免錄音改寫
        }

        // Stages are appended in pipeline order. toneStep runs from 0 for audio to 4 for commit,
        // which keeps the visual step consistent whichever stages are present.
        val pipeline = mutableListOf<VoiceTraceStage>()
        if (directAudioExecution) {
            // Merges stop I/O and encode into one stage. For example, 40 + 120 gives 160. A
            // negative stop time counts as 0, and the encode part is at least 1.
            val combinedMs = (stopIoMs.coerceAtLeast(0L) + exec.audioEncodeMs.coerceAtLeast(1L)).coerceAtLeast(1L)
            pipeline += VoiceTraceStage(
                key = "encode",
                toneStep = 0,
                labelZh = "\u6536\u97f3\u4e0e\u97f3\u9891\u5c01\u88c5", // 收音与音频封装
                labelEn = "Audio Stop & Encode",
                labelTw = "\u6536\u97f3\u8207\u97f3\u8a0a\u5c01\u88dd", // 收音與音訊封裝
                durationMs = combinedMs,
                detailZh = "\u6536\u97f3\u6536\u5c3e ${stopIoMs.coerceAtLeast(0L)}ms + \u97f3\u9891\u538b\u7f29\u4e0e\u7f16\u7801 ${exec.audioEncodeMs}ms", // 收音收尾 … 音频压缩与编码
                detailEn = "Audio stop ${stopIoMs.coerceAtLeast(0L)}ms + AAC/Base64 encode ${exec.audioEncodeMs}ms",
                detailTw = "\u6536\u97f3\u6536\u5c3e ${stopIoMs.coerceAtLeast(0L)}ms + \u97f3\u8a0a\u58d3\u7e2e\u8207\u7de8\u78bc ${exec.audioEncodeMs}ms" // 收音收尾 … 音訊壓縮與編碼
            )
        } else if (stopIoMs > 0L || recordingDurationMs > 0L) {
            // Floored at 1 so that a run which recorded audio but measured no stop time still
            // shows a visible io stage.
            val ioMs = stopIoMs.coerceAtLeast(1L)
            // The on-device and buffered-upload routes differ only in wording. The key "io" and
            // the duration are the same.
            pipeline += if (onDeviceAsr) VoiceTraceStage(
                key = "io",
                toneStep = 0,
                labelZh = "PCM \u4f20\u672c\u673a\u8fdb\u7a0b", // PCM 传本机进程
                labelEn = "PCM to Local Process",
                labelTw = "PCM \u50b3\u672c\u6a5f\u884c\u7a0b", // PCM 傳本機行程
                durationMs = ioMs,
                detailZh = "\u505c\u6b62\u5f55\u97f3\u5e76\u5c06\u97f3\u9891\u7f13\u51b2\u4f20\u81f3 :local_ai \u63a8\u7406\u8fdb\u7a0b", // 停止录音并将音频缓冲传至 :local_ai 推理进程
                detailEn = "Stop AudioRecord and hand off PCM buffer to :local_ai process",
                detailTw = "\u505c\u6b62\u9304\u97f3\u4e26\u5c07\u97f3\u8a0a\u7de9\u885d\u50b3\u81f3 :local_ai \u63a8\u7406\u884c\u7a0b" // 停止錄音並將音訊緩衝傳至 :local_ai 推理行程
            ) else VoiceTraceStage(
                key = "io",
                toneStep = 0,
                labelZh = "\u6536\u97f3\u843d\u76d8", // 收音落盘
                labelEn = "Audio Stop & Flush",
                labelTw = "\u6536\u97f3\u5beb\u5165", // 收音寫入
                durationMs = ioMs,
                detailZh = "AudioRecord \u505c\u6b62\u91c7\u96c6\u4e0e WAV \u5c3e\u5e27\u5237\u76d8", // AudioRecord 停止采集与 WAV 尾帧刷盘
                detailEn = "Stop AudioRecord capture and flush WAV header/frames",
                detailTw = "AudioRecord \u505c\u6b62\u64f7\u53d6\u8207 WAV \u5c3e\u5e40\u5beb\u5165" // AudioRecord 停止擷取與 WAV 尾幀寫入
            )
        }
        // Never emitted for direct audio, since that route has no separate recognition. A
        // streaming run with no measured STT time still gets a stage, which is floored to 1ms.
        if (!directAudioExecution && (exec.sttLatencyMs > 0L || exec.usedStreamingAsr)) {
            val sttMs = exec.sttLatencyMs.coerceAtLeast(1L)
            // For streaming, the time covers only the wait for the final packet after release.
            // Otherwise it covers the whole recognition, which for cloud engines includes the
            // upload.
            pipeline += if (exec.usedStreamingAsr) {
                VoiceTraceStage(
                    key = "stt",
                    toneStep = 1,
                    labelZh = "$sttDisplayZh \u5c3e\u5305", // 尾包
                    labelEn = "$sttDisplayEn Tail",
                    labelTw = "$sttDisplayTw \u5c3e\u5305", // 尾包
                    durationMs = sttMs,
                    detailZh = "${sttDisplayZh} \u6d41\u5f0f\u901a\u9053\u5728\u8bf4\u8bdd\u671f\u95f4\u5df2\u5e76\u884c\u8f6c\u51fa\u4e3b\u4f53\uff0c\u677e\u624b\u4ec5\u7b49\u5f85\u5c3e\u5305\u786e\u8ba4", // 流式通道在说话期间…
                    detailEn = "$sttDisplayEn streamed live during speech; waited ${sttMs}ms after release for final packet",
                    detailTw = "${sttDisplayTw} \u4e32\u6d41\u901a\u9053\u65bc\u8aaa\u8a71\u671f\u9593\u5df2\u4e26\u884c\u8f49\u51fa\u4e3b\u9ad4\uff0c\u9b06\u624b\u50c5\u7b49\u5f85\u5c3e\u5305\u78ba\u8a8d" // 串流通道於說話期間…
                )
            } else VoiceTraceStage(
                key = "stt",
                toneStep = 1,
                labelZh = "$sttDisplayZh \u8bc6\u522b", // 识别
                labelEn = "${if (sttDisplayEn.endsWith("ASR", true) || sttDisplayEn.endsWith("STT", true)) sttDisplayEn else "$sttDisplayEn ASR"}",
                labelTw = "$sttDisplayTw \u8b58\u5225", // 識別
                durationMs = sttMs,
                detailZh = if (onDeviceAsr) "${sttDisplayZh} \u672c\u673a\u79bb\u7ebf\u8bed\u97f3\u8f6c\u5199\u8017\u65f6 ${sttMs}ms" else "${sttDisplayZh} \u6574\u6bb5\u97f3\u9891\u4e0a\u4f20\u4e0e\u8bed\u97f3\u8bc6\u522b\u8017\u65f6 ${sttMs}ms", // 本机离线语音转写耗时 / 整段音频上传与语音识别耗时
                detailEn = if (onDeviceAsr) "On-device $sttDisplayEn transcription took ${sttMs}ms" else "Full-audio upload & $sttDisplayEn transcription took ${sttMs}ms",
                detailTw = if (onDeviceAsr) "${sttDisplayTw} \u672c\u6a5f\u96e2\u7dda\u8a9e\u97f3\u8f49\u5beb\u8017\u6642 ${sttMs}ms" else "${sttDisplayTw} \u6574\u6bb5\u97f3\u8a0a\u4e0a\u50b3\u8207\u8a9e\u97f3\u8b58\u5225\u8017\u6642 ${sttMs}ms" // 本機離線語音轉寫耗時 / 整段音訊上傳與語音識別耗時
            )
        }
        // With no LLM latency, no LLM stage is added at all; text from the recognizer goes
        // straight to commit.
        if (exec.llmLatencyMs > 0L) {
            // The LLM time is split into two stages only when TTFT is known and generation took at
            // least 8ms. Otherwise a single "llm" stage is shown.
            val hasSplitMetrics = exec.llmTtftMs > 0L && exec.llmGenMs >= 8L
            val usage = exec.tokenUsage
            // Percentage is computed by integer division and clamped to 1..100, so any cached
            // tokens show at least 1%. For example, 3 cached of 400 prompt tokens gives 0, which
            // is raised to 1, and 300 of 400 gives 75.
            val cacheHitRate = if (usage != null && usage.promptTokens > 0L && usage.cachedTokens > 0L) {
                ((usage.cachedTokens * 100L) / usage.promptTokens).coerceIn(1L, 100L)
            } else 0L

            // Only the cloud gen stage and the single llm stage use these suffixes. The local gen
            // stage shows localMetricsSummary instead.
            val cacheSuffixZh = if (cacheHitRate > 0L) "\uff08Prompt \u7f13\u5b58\u547d\u4e2d $cacheHitRate%\uff09" else "" // （Prompt 缓存命中 …%）
            val cacheSuffixEn = if (cacheHitRate > 0L) " (Prompt cache hit $cacheHitRate%)" else ""
            val cacheSuffixTw = if (cacheHitRate > 0L) "\uff08Prompt \u5feb\u53d6\u547d\u4e2d $cacheHitRate%\uff09" else "" // （Prompt 快取命中 …%）
            if (hasSplitMetrics) {
                val ttftMs = exec.llmTtftMs.coerceAtLeast(1L)
                // Generation time is the total minus TTFT, but never less than the reported
                // generation time or 1. For example, a total of 900 with TTFT 300 and generation
                // 500 gives 600, while a total of 700 with TTFT 300 and generation 500 gives 500.
                val genMs = (exec.llmLatencyMs - ttftMs).coerceAtLeast(exec.llmGenMs).coerceAtLeast(1L)
                pipeline += if (localExecution) VoiceTraceStage(
                    key = "ttft",
                    toneStep = 2,
                    labelZh = "$llmDisplayZh \u9884\u586b\u5145", // 预填充
                    labelEn = "$llmDisplayEn Prefill",
                    labelTw = "$llmDisplayTw \u9810\u586b\u5145", // 預填充
                    durationMs = ttftMs,
                    detailZh = "\u672c\u673a llama.cpp \u63d0\u793a\u8bcd\u9884\u586b\u5145 (Prefill) \u8017\u65f6 ${ttftMs}ms", // 本机 llama.cpp 提示词预填充 (Prefill) 耗时
                    detailEn = "On-device llama.cpp prompt prefill took ${ttftMs}ms",
                    detailTw = "\u672c\u6a5f llama.cpp \u63d0\u793a\u8a5e\u9810\u586b\u5145\u8017\u6642 ${ttftMs}ms" // 本機 llama.cpp 提示詞預填充耗時
                ) else VoiceTraceStage(
                    key = "ttft",
                    toneStep = 2,
                    labelZh = "$llmDisplayZh \u9996\u5305", // 首包
                    labelEn = "$llmDisplayEn TTFT",
                    labelTw = "$llmDisplayTw \u9996\u5305", // 首包
                    durationMs = ttftMs,
                    detailZh = "${llmDisplayZh} \u7f51\u7edc\u8bf7\u6c42\u4e0e\u9996 Token \u54cd\u5e94 (TTFT) ${ttftMs}ms", // 网络请求与首 Token 响应 (TTFT)
                    detailEn = "$llmDisplayEn network & time-to-first-token (TTFT) ${ttftMs}ms",
                    detailTw = "${llmDisplayTw} \u7db2\u8def\u8acb\u6c42\u8207\u9996 Token \u56de\u61c9 (TTFT) ${ttftMs}ms" // 網路請求與首 Token 回應
                )
                // Wraps a non-blank metrics summary in parentheses. It is computed for both
                // branches but is appended only in the local gen stage.
                val suffixLocalMetrics = exec.localMetricsSummary.takeIf { it.isNotBlank() }?.let { " (${it})" } ?: ""
                pipeline += if (localExecution) VoiceTraceStage(
                    key = "gen",
                    toneStep = 3,
                    labelZh = "$llmDisplayZh \u51c0\u5199", // 净写
                    labelEn = "$llmDisplayEn Decode",
                    labelTw = "$llmDisplayTw \u6de8\u5beb", // 淨寫
                    durationMs = genMs,
                    detailZh = "\u672c\u673a\u6a21\u578b\u6d41\u5f0f\u89e3\u7801\u751f\u6210\u8017\u65f6 ${genMs}ms$suffixLocalMetrics", // 本机模型流式解码生成耗时
                    detailEn = "On-device token generation took ${genMs}ms$suffixLocalMetrics",
                    detailTw = "\u672c\u6a5f\u6a21\u578b\u89e3\u78bc\u751f\u6210\u8017\u6642 ${genMs}ms$suffixLocalMetrics" // 本機模型解碼生成耗時
                ) else VoiceTraceStage(
                    key = "gen",
                    toneStep = 3,
                    labelZh = "$llmDisplayZh \u5410\u5b57", // 吐字
                    labelEn = "$llmDisplayEn Stream",
                    labelTw = "$llmDisplayTw \u8f38\u51fa", // 輸出
                    durationMs = genMs,
                    detailZh = "${llmDisplayZh} \u6d41\u5f0f\u8f93\u51fa\u5b9a\u7a3f\u6587\u672c\u8017\u65f6 ${genMs}ms$cacheSuffixZh", // 流式输出定稿文本耗时
                    detailEn = "$llmDisplayEn streaming output generation took ${genMs}ms$cacheSuffixEn",
                    detailTw = "${llmDisplayTw} \u4e32\u6d41\u8f38\u51fa\u5b9a\u7a3f\u6587\u5b57\u8017\u6642 ${genMs}ms$cacheSuffixTw" // 串流輸出定稿文字耗時
                )
            } else {
                // Without split metrics, the whole LLM latency becomes one stage. It keeps
                // toneStep 2, so toneStep 3 is absent.
                val llmMs = exec.llmLatencyMs.coerceAtLeast(1L)
                val styleZh = if (directAudioExecution) "\u97f3\u9891\u7406\u89e3" else "\u6da6\u8272" // 音频理解 / 润色
                val styleEn = if (directAudioExecution) "Audio LLM" else "Polish"
                val styleTw = if (directAudioExecution) "\u97f3\u8a0a\u7406\u89e3" else "\u6f64\u98fe" // 音訊理解 / 潤飾
                pipeline += VoiceTraceStage(
                    key = "llm",
                    toneStep = 2,
                    labelZh = "$llmDisplayZh $styleZh",
                    labelEn = "$llmDisplayEn $styleEn",
                    labelTw = "$llmDisplayTw $styleTw",
                    durationMs = llmMs,
                    detailZh = "${llmDisplayZh} \u5b8c\u6574\u8bf7\u6c42\u4e0e\u6587\u672c\u751f\u6210\u8017\u65f6 ${llmMs}ms$cacheSuffixZh", // 完整请求与文本生成耗时
                    detailEn = "$llmDisplayEn full request & generation took ${llmMs}ms$cacheSuffixEn",
                    detailTw = "${llmDisplayTw} \u5b8c\u6574\u8acb\u6c42\u8207\u6587\u5b57\u751f\u6210\u8017\u6642 ${llmMs}ms$cacheSuffixTw" // 完整請求與文字生成耗時
                )
            }
        }
        if (commitMs > 0L) {
            // Target name priority is: explicit commit label, then the host app name if it has at
            // most 12 characters, then the default. The same Zh text is used for the Tw label.
            val targetZh = commitTargetLabelZh.takeIf { it.isNotBlank() }
                ?: hostAppName.takeIf { it.isNotBlank() && it.length <= 12 }
                ?: "\u8f93\u5165\u6846" // 输入框
            pipeline += VoiceTraceStage(
                key = "commit",
                toneStep = 4,
                labelZh = "${targetZh}\u4e0a\u5c4f", // 上屏
                labelEn = "Editor Commit",
                labelTw = "${targetZh}\u4e0a\u5c4f", // 上屏
                durationMs = commitMs,
                detailZh = "\u9009\u533a\u72b6\u6001\u6838\u9a8c\u5e76\u901a\u8fc7 InputConnection \u5c06\u5b9a\u7a3f\u5199\u5165\u5149\u6807\u5904", // 选区状态核验…
                detailEn = "Verify editor selection and commit final text via InputConnection",
                detailTw = "\u9078\u5340\u72c0\u614b\u6838\u9a57\u4e26\u900f\u904e InputConnection \u5c07\u5b9a\u7a3f\u5beb\u5165\u6e38\u6a19\u8655" // 選區狀態核驗…
            )
        }
        // Floored at 1 so that an empty pipeline still yields a positive sum for the max below.
        val pipelineSumMs = pipeline.fold(0L) { acc, stage -> acc + stage.durationMs }.coerceAtLeast(1L)
        // Taking the max means the reported total never falls below the visible stage sum. For
        // example, measured 0, exec 850 and stages 910 give 910.
        val postReleaseMs = maxOf(measuredPostReleaseMs, exec.latencyMs, pipelineSumMs).coerceAtLeast(1L)
        // Pulls a rate such as "12.5 tok/s" out of localMetricsSummary. The result is null when no
        // such text exists, including when the summary is blank.
        val tokenSpeedLabel = Regex("""(\d+(?:\.\d+)?\s*tok/s)""").find(exec.localMetricsSummary)?.groupValues?.getOrNull(1)
        // On a tie, maxByOrNull keeps the earlier stage in pipeline order.
        val slowestStage = pipeline.maxByOrNull { it.durationMs }
        // Badge priority is: token speed if found, then the fast label at or under 780ms, then the
        // slowest stage's label. "Completed" is reached only with an empty pipeline above 780ms.
        val (summaryZh, summaryEn, summaryTw) = when {
            !tokenSpeedLabel.isNullOrBlank() -> Triple("\u672c\u673a $tokenSpeedLabel", "Local $tokenSpeedLabel", "\u672c\u6a5f $tokenSpeedLabel") // 本机 / 本機
            postReleaseMs <= 780L -> Triple("\u94fe\u8def\u987a\u7545", "Fast Path", "\u93c8\u8def\u9806\u66a2") // 链路顺畅 -> 鏈路順暢
            slowestStage != null -> Triple(
                "\u4e3b\u8981\u8017\u65f6\uff1a${slowestStage.labelZh}", // 主要耗时：
                "Main: ${slowestStage.labelEn}",
                "\u4e3b\u8981\u8017\u6642\uff1a${slowestStage.labelTw}" // 主要耗時：
            )
            else -> Triple("\u5df2\u5b8c\u6210", "Completed", "\u5df2\u5b8c\u6210") // 已完成
        }
        // Negative front-end timings are clamped to 0, unlike the stage durations, which are
        // floored at 1. The slow warning is independent of the badge, so a run over 1200ms can
        // carry both a token-speed badge and the warning.
        val trace = VoiceLatencyTrace(
            micInitMs = micInitMs.coerceAtLeast(0L),
            recordingDurationMs = recordingDurationMs.coerceAtLeast(0L),
            firstPartialMs = firstPartialMs.coerceAtLeast(0L),
            wsSetupZh = triState.first,
            wsSetupEn = triState.second,
            wsSetupTw = triState.third,
            streamHintZh = firstWordText.first,
            streamHintEn = firstWordText.second,
            streamHintTw = firstWordText.third,
            postReleaseTotalMs = postReleaseMs,
            summaryBadgeZh = summaryZh,
            summaryBadgeEn = summaryEn,
            summaryBadgeTw = summaryTw,
            isSlowWarning = postReleaseMs > 1200L,
            stages = pipeline
        )
        // Any exception from the log call is swallowed, so the trace is returned even when logging
        // fails.
        runCatching {
            Log.i(
                PERF_LOG_TAG,
                "route=\"${exec.modeSummary}\" mic_init=${trace.micInitMs}ms rec=${trace.recordingDurationMs}ms first_partial=${trace.firstPartialMs}ms post_release=${trace.postReleaseTotalMs}ms [${pipeline.joinToString("+") { "${it.key}:${it.durationMs}ms" }}]"
            )
        }
        return trace
    }
}
