package com.elsalin.ime.network

import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.AsrRoute
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.RoutePlan
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.localai.LocalAiServiceClient
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.network.asr.AsrSessionLimits
import com.elsalin.ime.network.asr.RotatingStreamingAsrSession
import com.elsalin.ime.network.asr.StreamingAsrClient
import com.elsalin.ime.network.asr.StreamingAsrSession
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

class AiPipelineEngine {

    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(5, 2, TimeUnit.MINUTES))
        .build()

    internal val dashScopeAsrClient: StreamingAsrClient = DashScopeRealtimeAsrClient(httpClient)
    internal val volcengineAsrClient: StreamingAsrClient = VolcengineRealtimeAsrClient(httpClient)
    private val geminiLiveAsrClient: StreamingAsrClient = GeminiLiveAsrClient(httpClient)
    private val localAiClient: LocalAiServiceClient? = null
    private val localModelRegistry: LocalModelRegistry? = null

    // Last successful prewarm time per HTTP origin.
    internal val lastPrewarmedByOrigin = ConcurrentHashMap<String, Long>()

    suspend fun prewarmEndpoints(settings: AppSettings) = withContext(Dispatchers.IO) {
        val routePlan = resolveRoutePlan(AiTask.DICTATE, settings)
        if (settings.offlineConfig.mode != OfflineMode.OFF) {
            preBindLocalAiIfNeeded(
                settings = settings,
                prewarmAsr = routePlan.asr is AsrRoute.Local,
                prewarmSlm = routePlan.text is TextRoute.Local
            )
        }
        // Local models are pre-bound before this check, so offline modes still warm them even when
        // no network calls are allowed.
        if (!routePlan.egressAllowed) return@withContext

        val endpointUrls = buildList {
            when (settings.pipelineMode) {
                PipelineMode.DUAL_STAGE -> {
                    if (routePlan.asr !is AsrRoute.Local) {
                        val sttConfig = resolveEffectiveSttConfig(settings)
                        // Only these two protocols have their base URL warmed over HTTP here. The
                        // other streaming protocols are left out.
                        if ((sttConfig.protocol == SttProtocol.OPENAI_HTTP || sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS) &&
                            sttConfig.baseUrl.isNotBlank() &&
                            !isLocalEndpoint(sttConfig.baseUrl)
                        ) {
                            add(sttConfig.baseUrl)
                        }
                    }
                    val llmConfig = resolveEffectiveLlmConfig(settings)
                    if (llmConfig.baseUrl.isNotBlank() && !isLocalEndpoint(llmConfig.baseUrl)) {
                        add(llmConfig.baseUrl)
                    }
                }
                PipelineMode.MULTIMODAL_DIRECT -> {
                    if (settings.multimodalConfig.baseUrl.isNotBlank() && !isLocalEndpoint(settings.multimodalConfig.baseUrl)) {
                        add(settings.multimodalConfig.baseUrl)
                    }
                }
            }
            if (settings.jevCopilotEnabled) {
                val jevBaseUrl = if (settings.jevUseDedicatedModel) {
                    resolveEffectiveJevLlmConfig(settings)?.baseUrl
                } else {
                    resolveAvailableGeminiVisionConfig(settings)?.baseUrl
                }
                val jevBaseUrlValue = jevBaseUrl
                if (jevBaseUrlValue != null && jevBaseUrlValue.isNotBlank() && !isLocalEndpoint(jevBaseUrlValue)) {
                    add(jevBaseUrlValue)
                }
            }
        }
        // Skip origins that were prewarmed within the last 25 seconds.
        val now = System.currentTimeMillis()
        // Several configured URLs on the same origin collapse to one HEAD request, and URLs with
        // no HTTP origin are dropped.
        val distinctEndpoints = endpointUrls
            .mapNotNull { EndpointResolver.extractHttpOrigin(it) }
            .distinct()
            .filter { origin ->
                val last = lastPrewarmedByOrigin[origin] ?: 0L
                // A missing stamp counts as 0, so an origin never warmed always passes. Example:
                // stamped at 10_000 ms, now 30_000 ms gives 20_000 < 25_000, so it is skipped; at
                // 35_000 ms it is warmed again.
                now - last >= 25_000L
            }
        if (distinctEndpoints.isEmpty()) return@withContext

        // This is derived from the shared client, so it keeps the shared connection pool and the
        // warmed connection can be reused by real calls. Only the timeouts are shortened.
        val lightClient = httpClient.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .build()
        // This waits for every HEAD request to finish or fail. Each failure is caught inside its
        // own launch, so one unreachable origin does not cancel the others.
        coroutineScope {
            distinctEndpoints.forEach { origin ->
                launch {
                    runCatching {
                        // Only a successful prewarm stamps the origin, so failed ones are retried next time.
                        lightClient.newCall(
                            Request.Builder().url(origin).head().build()
                        ).execute().use { /* closed by use{} */ }
                        // The stamp is the time taken before any request started, not when this
                        // one finished, so the 25-second window is measured from the start of the
                        // batch.
                        lastPrewarmedByOrigin[origin] = now
                    }
                }
            }
        }
    }

    /**
     * This blocks the calling thread for up to the 3-second timeouts. It does not update
     * lastPrewarmedByOrigin, so it ignores the 25-second window.
     */
    internal fun prewarmSingleHttpUrl(url: String) {
        if (url.isBlank() || isLocalEndpoint(url)) return
        val origin = EndpointResolver.extractHttpOrigin(url) ?: return
        runCatching {
            val client = httpClient.newBuilder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build()
            client.newCall(Request.Builder().url(origin).head().build()).execute().close()
        }
    }

    fun prewarmLiveStreamingIfNeeded(settings: AppSettings) {
        val routePlan = resolveRoutePlan(AiTask.DICTATE, settings)
        // Local ASR returns before the egress check, so offline routes still get pre-bound.
        if (routePlan.asr is AsrRoute.Local) {
            preBindLocalAiIfNeeded(
                settings = settings,
                prewarmAsr = true,
                prewarmSlm = false
            )
            return
        }
        if (!routePlan.egressAllowed ||
            settings.pipelineMode != PipelineMode.DUAL_STAGE
        ) {
            return
        }
        val sttConfig = settings.sttConfig
        // Session prewarm applies only to Gemini Live, and is skipped when the key is blank.
        if (sttConfig.protocol != SttProtocol.GEMINI_LIVE_WS || sttConfig.apiKey.isBlank()) return
        val hotwordTerms = PromptBuilder.extractHotwordTerms(settings.dictionary)
        geminiLiveAsrClient.prewarmSession(sttConfig, hotwordTerms)
    }

    fun evictLiveStreamingPrewarm() {
        geminiLiveAsrClient.evictPrewarmSession()
    }

    fun openLiveStreamingSession(
        settings: AppSettings,
        routePlan: RoutePlan? = null
    ): StreamingAsrSession? {
        // A caller that already has a plan can pass it in. Otherwise the plan is resolved for
        // dictation.
        val effectiveRoutePlan = routePlan ?: resolveRoutePlan(AiTask.DICTATE, settings)
        if (effectiveRoutePlan.asr is AsrRoute.Local) {
            val client = localAiClient ?: return null
            val registry = localModelRegistry ?: return null
            val asrRoute = effectiveRoutePlan.asr as AsrRoute.Local
            val modelDir = registry.getInstalledModelDir(asrRoute.modelId) ?: return null
            val hotwordTerms = PromptBuilder.extractHotwordTerms(settings.dictionary)
            // A blank configured language falls back to "zh" or "en", based on the app language.
            val language = settings.sttConfig.language.ifBlank {
                if (AppStrings.isChinese(settings.appLanguage)) "zh" else "en"
            }
            return client.openStreamingAsrSession(
                asrRoute.modelId,
                modelDir,
                hotwordTerms,
                language,
                effectiveRoutePlan.clearLocalStateAfterRun,
                0L
            )
        }
        // A cloud route without egress and a None route both yield no session. Any other route
        // type goes on to the protocol switch.
        val asrRouteValue = effectiveRoutePlan.asr
        if (asrRouteValue is AsrRoute.Cloud) {
            if (!effectiveRoutePlan.egressAllowed) {
                return null
            }
        } else if (asrRouteValue is AsrRoute.None) {
            return null
        }
        if (settings.pipelineMode != PipelineMode.DUAL_STAGE) return null
        val sttConfig = settings.sttConfig
        val hotwordTerms = PromptBuilder.extractHotwordTerms(settings.dictionary)
        // Wrap the per-protocol session so it is reopened within the protocol's session duration limit.
        val limit = AsrSessionLimits.forProtocol(sttConfig.protocol)
        // Each factory reopens with the same config and hotword terms, so every rotated session is
        // configured the same way.
        return when (sttConfig.protocol) {
            SttProtocol.ALIYUN_DASHSCOPE_WS -> RotatingStreamingAsrSession(
                factory = { dashScopeAsrClient.openSession(sttConfig, hotwordTerms) },
                limit = limit
            )
            SttProtocol.VOLCENGINE_SAUC_WS -> RotatingStreamingAsrSession(
                factory = { volcengineAsrClient.openSession(sttConfig, hotwordTerms) },
                limit = limit
            )
            SttProtocol.GEMINI_LIVE_WS -> RotatingStreamingAsrSession(
                factory = { geminiLiveAsrClient.openSession(sttConfig, hotwordTerms) },
                limit = limit
            )
            // The HTTP protocol has no streaming session, so the result is null.
            SttProtocol.OPENAI_HTTP -> null
        }
    }

    /**
     * The intent defaults to edit mode whenever text is selected. Failures come back as a failed
     * Result instead of being thrown.
     */
    suspend fun processVoiceAudio(
        wavFile: File,
        settings: AppSettings,
        activeStyle: ToneStyle,
        targetAppName: String,
        selectedText: String,
        surroundingBeforeCursor: String,
        intentMode: VoiceIntentMode = if (selectedText.isNotBlank()) VoiceIntentMode.SPEAK_TO_EDIT else VoiceIntentMode.DICTATE,
        translateTargetLanguage: String = settings.activeTranslateTarget,
        preTranscribedText: String? = null,
        sttTailWaitMs: Long = 0L,
        chatContextMessages: List<String> = emptyList(),
        chatContextScreenshotBase64: String = "",
        attitudeInstruction: String = "",
        editorDraft: String = "",
        onStageChanged: (PipelineStage) -> Unit = {}
    ): Result<PipelineExecutionResult> = withContext(Dispatchers.IO) {
        runCatching {
            processVoiceAudioStages(
                wavFile = wavFile,
                settings = settings,
                activeStyle = activeStyle,
                targetAppName = targetAppName,
                selectedText = selectedText,
                surroundingBeforeCursor = surroundingBeforeCursor,
                intentMode = intentMode,
                translateTargetLanguage = translateTargetLanguage,
                preTranscribedText = preTranscribedText,
                sttTailWaitMs = sttTailWaitMs,
                chatContextMessages = chatContextMessages,
                chatContextScreenshotBase64 = chatContextScreenshotBase64,
                attitudeInstruction = attitudeInstruction,
                editorDraft = editorDraft,
                onStageChanged = onStageChanged
            )
        }
    }
}
