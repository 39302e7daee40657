/*
 * Routes each AI task of the input method between a local AI service and cloud endpoints, then
 * runs it: voice dictation and editing, translation, writing help, the JEV copilot, Ask-AI cards,
 * rewrites, and model listing and probing. Entry points resolve a RoutePlan from the settings and
 * a registry snapshot. They run the ASR stage and then the text stage, falling back to the cloud
 * or to the raw transcript only where the plan's egress flag allows. Cloud calls go through
 * OpenAI-style chat or Gemini generateContent helpers, which retry narrowed requests after HTTP
 * errors and record endpoint quirks in companion caches that every instance shares.
 */
package com.elsalin.ime.network

import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.AsrRoute
import com.elsalin.core.offline.ExecutionSource
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.core.offline.LocalPromptPair
import com.elsalin.core.offline.LocalPromptTemplates
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.core.offline.RouteBlockReason
import com.elsalin.core.offline.RoutePlan
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.audio.AacAudioCompressor
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DiscoveredModelItem
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.LocalDictionaryPostProcessor
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.ModelProbeResult
import com.elsalin.ime.data.MultimodalConfig
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.OfflineRouteBridge
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.SnippetMatcher
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.data.ThinkingMode
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.data.stats.TokenUsage
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.jev.ChatTopology
import com.elsalin.ime.ime.jev.JevCopilotResult
import com.elsalin.ime.ime.jev.JevDomainProfile
import com.elsalin.ime.ime.jev.JevResponseParser
import com.elsalin.ime.ime.jev.memory.JevMemoryPromptPayload
import com.elsalin.ime.localai.GenRequest
import com.elsalin.ime.localai.LocalAiServiceClient
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.localai.LocalSlmRuntimeResult
import com.elsalin.ime.network.asr.AsrSessionLimits
import com.elsalin.ime.network.asr.DashScopeStreamingAsrClient
import com.elsalin.ime.network.asr.GeminiLiveTranscribeClient
import com.elsalin.ime.network.asr.RotatingStreamingAsrSession
import com.elsalin.ime.network.asr.StreamingAsrClient
import com.elsalin.ime.network.asr.StreamingAsrSession
import com.elsalin.ime.network.asr.VolcengineSaucAsrClient
import com.elsalin.ime.privacy.RedactionSession
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.listOf
import kotlin.io.readBytes
import kotlin.io.use
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each default streaming ASR client is built on the same httpClient, so their connections share
 * one pool. localAiClient and localModelRegistry may be null. In that case the local paths in this
 * class skip prebinding, return no session, or fail with an IllegalStateException instead of
 * touching the service.
 */
class AiPipelineEngine(
    internal val httpClient: OkHttpClient = defaultHttpClient(),
    internal val dashScopeAsrClient: StreamingAsrClient = DashScopeStreamingAsrClient(httpClient),
    internal val volcengineAsrClient: StreamingAsrClient = VolcengineSaucAsrClient(httpClient),
    private val geminiLiveAsrClient: StreamingAsrClient = GeminiLiveTranscribeClient(httpClient),
    /** 本地 AI 服务客户端；可传 null，此时不走本地路径。 */
    private val localAiClient: LocalAiServiceClient? = null,
    /** 模型注册表，prewarm/路由决策时读取模型安装路径与注册表快照。 */
    private val localModelRegistry: LocalModelRegistry? = null,
) {
    /**
     * Maps an HTTP origin to the wall-clock millis of its last successful HEAD prewarm.
     * prewarmEndpoints reads it to skip origins touched in the last 25 000 ms. It also writes to
     * it from parallel coroutines, which is why a concurrent map is used.
     */
    internal val lastPrewarmedByOrigin = ConcurrentHashMap<String, Long>()

    /** 当前进行中的本地流式调用 Job，供 [cancelActiveLocalCompletion] 取消。 */
    internal val activeLocalCompletionJob = AtomicReference<Job?>(null)

    /**
     * Returns an empty LocalModelRegistrySnapshot when no registry was injected, so route
     * resolution still works. The local ASR and SLM calls read it twice, before and after
     * inference, and compare modelGeneration to detect a model switch during the run.
     */
    private fun currentRegistrySnapshot(): LocalModelRegistrySnapshot =
        localModelRegistry?.snapshot?.value ?: LocalModelRegistrySnapshot()

    /**
     * 路由计算入口。
     *
     * - 透传 isNetworkAvailable / isSecureField；manualIncognito 取自 settings.manualIncognitoMode。
     */
    fun resolveRoutePlan(
        task: AiTask,
        settings: AppSettings,
        isNetworkAvailable: Boolean = true,
        isSecureField: Boolean = false,
    ): RoutePlan = OfflineRouteBridge.resolvePlan(
        task = task,
        settings = settings,
        registrySnapshot = currentRegistrySnapshot(),
        isNetworkAvailable = isNetworkAvailable,
        isSecureField = isSecureField,
        isIncognito = settings.manualIncognitoMode,
    )

    /**
     * 异步路由计算入口：与 [resolveRoutePlan] 等同，但在计算前先调用
     * [LocalAiServiceClient.ensureAlive]，让"服务未拉起"由路由层自己拉起。
     *
     * 仅当以下条件同时成立时才触发 ensureAlive：
     *   1. `isServiceAlive == false`（服务未拉起）
     *   2. `localAiClient != null`
     *   3. `offlineConfig.mode != OFF`（OFF 模式不触发本地路径）
     *
     * ensureAlive 最多等待 2 秒；返回 true 时把服务存活状态同步到注册表，
     * 之后无论结果如何都按当前状态计算路由。
     */
    internal suspend fun resolveRoutePlanEnsuringLocalService(
        task: AiTask,
        settings: AppSettings,
        isNetworkAvailable: Boolean = true,
        isSecureField: Boolean = false,
    ): RoutePlan {
        // Copied to a local val so the nullable constructor property can be smart-cast in the
        // checks below.
        val client = localAiClient
        // Any of these three conditions means there is nothing to wake: offline mode is OFF, there
        // is no client, or the service already reports alive. The plan is then computed at once,
        // with no suspension.
        if (settings.offlineConfig.mode == OfflineMode.OFF ||
            client == null ||
            client.isServiceAlive.value
        ) {
            return resolveRoutePlan(task, settings, isNetworkAvailable, isSecureField)
        }
        // Suspends for at most 2 000 ms. A false result is not an error here; the plan below is
        // still computed and reflects whatever the registry snapshot says about the service.
        val alive = client.ensureAlive(timeoutMs = 2_000)
        // Only a confirmed start is written to the registry, so the following resolveRoutePlan
        // call sees the service as alive through a fresh snapshot. A failed ensureAlive leaves the
        // registry untouched.
        if (alive && localModelRegistry != null) {
            localModelRegistry.updateLocalServiceAlive(true)
        }
        return resolveRoutePlan(task, settings, isNetworkAvailable, isSecureField)
    }

    /**
     * 便捷判定：给定一次任务是否允许数据出境（egress 到云端）。
     */
    fun isEgressAllowed(settings: AppSettings, task: AiTask = AiTask.DICTATE): Boolean =
        resolveRoutePlan(task, settings).egressAllowed

    /**
     * 提前绑定本地 AI 服务，mode=OFF 时直接 return 避免误打 native 入口。
     *
     * 当 [prewarmAsr] / [prewarmSlm] 为 true 且对应槽位开启、模型已安装时，
     * 额外预热用户选中的 ASR/SLM 模型。
     */
    fun preBindLocalAiIfNeeded(
        settings: AppSettings,
        prewarmAsr: Boolean = false,
        prewarmSlm: Boolean = false,
    ) {
        val offline = settings.offlineConfig
        // Returning before localAiClient is touched means OFF mode never binds the service.
        if (offline.mode == OfflineMode.OFF) return
        val client = localAiClient ?: return
        // Binding happens even when neither prewarm flag is set. The registry is needed only for
        // the optional model prewarm below, so a missing registry ends the method here, after the
        // bind.
        client.preBind()

        // 仅在调用方显式 prewarm 标志位 + 槽位开启时执行，避免无谓触发。
        val registry = localModelRegistry ?: return
        // ASR prewarm needs the caller's flag, the ASR slot switched on, a selected model id and a
        // non-blank installed directory for it. If any of these is missing, nothing is prewarmed
        // and no error is reported.
        if (prewarmAsr && offline.asrSlotOn) {
            val asrId = offline.selectedAsrModelId
            val asrDir = registry.getInstalledModelDir(asrId)
            if (!asrId.isNullOrBlank() && !asrDir.isNullOrBlank()) {
                client.prewarmSlot(LocalModelSlot.ASR, asrId, asrDir)
            }
        }
        // The SLM prewarm adds one more gate, the registry's isSlmEngineAvailable, on top of the
        // same flag, slot, id and directory checks used for ASR.
        if (prewarmSlm && offline.slmSlotOn && registry.isSlmEngineAvailable()) {
            val slmId = offline.selectedSlmModelId
            val slmDir = registry.getInstalledModelDir(slmId)
            if (!slmId.isNullOrBlank() && !slmDir.isNullOrBlank()) {
                client.prewarmSlot(LocalModelSlot.SLM, slmId, slmDir)
            }
        }
    }

    /**
     * 取消当前正在进行中的本地流式调用。
     *
     * 多次调用幂等：`getAndSet(null)` 拿到上一个 Job 后立刻 cancel；并发调用
     * 时只有第一次拿到非 null，其余 no-op。
     */
    fun cancelActiveLocalCompletion() {
        // getAndSet(null) hands the Job to exactly one caller. Any second call, concurrent or
        // later, sees null and returns, so the Job is cancelled only once.
        val job = activeLocalCompletionJob.getAndSet(null) ?: return
        job.cancel()
    }

    /**
     * Warms connections to the cloud endpoints the next dictation may use, on the IO dispatcher.
     * It resolves the DICTATE plan, prebinds the local models that plan uses, and then sends a
     * HEAD request to each distinct remote origin that was not warmed recently.
     */
    suspend fun prewarmEndpoints(settings: AppSettings) = withContext(Dispatchers.IO) {
        // The DICTATE plan drives every decision below, including which local slots to prewarm and
        // whether any network traffic is allowed.
        val routePlan = resolveRoutePlan(AiTask.DICTATE, settings)
        // The prewarm flags mirror the plan: ASR is prewarmed only when the plan routes ASR
        // locally, and the SLM only when the text stage is local.
        if (settings.offlineConfig.mode != OfflineMode.OFF) {
            preBindLocalAiIfNeeded(
                settings = settings,
                prewarmAsr = routePlan.asr is AsrRoute.Local,
                prewarmSlm = routePlan.text is TextRoute.Local
            )
        }
        // Without egress no HEAD request is sent, even for endpoints listed in the settings.
        if (!routePlan.egressAllowed) return@withContext

        // Collects candidate base URLs. Blank and local endpoints are left out, with
        // isLocalEndpoint deciding what counts as local.
        val endpointUrls = buildList {
            when (settings.pipelineMode) {
                PipelineMode.DUAL_STAGE -> {
                    // The STT URL is skipped when ASR runs locally. Only the OpenAI-HTTP and
                    // Gemini Live protocols contribute a URL here; the DashScope and Volcengine
                    // protocols add none in this method.
                    if (routePlan.asr !is AsrRoute.Local) {
                        val sttConfig = resolveEffectiveSttConfig(settings)
                        if ((sttConfig.protocol == SttProtocol.OPENAI_HTTP || sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS) &&
                            sttConfig.baseUrl.isNotBlank() &&
                            !isLocalEndpoint(sttConfig.baseUrl)
                        ) {
                            add(sttConfig.baseUrl)
                        }
                    }
                    // In dual-stage mode the effective LLM base URL is added whether or not the
                    // plan routes the text stage locally.
                    val llmConfig = resolveEffectiveLlmConfig(settings)
                    if (llmConfig.baseUrl.isNotBlank() && !isLocalEndpoint(llmConfig.baseUrl)) {
                        add(llmConfig.baseUrl)
                    }
                }
                // Multimodal-direct mode warms only the multimodal base URL.
                PipelineMode.MULTIMODAL_DIRECT -> {
                    if (settings.multimodalConfig.baseUrl.isNotBlank() && !isLocalEndpoint(settings.multimodalConfig.baseUrl)) {
                        add(settings.multimodalConfig.baseUrl)
                    }
                }
            }
            // The JEV copilot endpoint is either its dedicated model config or the derived Gemini
            // vision config, chosen by jevUseDedicatedModel. Either one may be null, and a null
            // URL is skipped.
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
        // Reduces the URLs to origins, dropping those with no HTTP origin, then removes duplicates
        // and origins warmed within 25 000 ms. Example: two URLs on one host give a single origin;
        // if it was stamped at now−10 000, the gap is under 25 000 and it is skipped. An origin
        // that was never stamped reads as 0 and always passes.
        val distinctEndpoints = endpointUrls
            .mapNotNull { EndpointResolver.extractHttpOrigin(it) }
            .distinct()
            .filter { origin ->
                val last = lastPrewarmedByOrigin[origin] ?: 0L
                now - last >= 25_000L
            }
        if (distinctEndpoints.isEmpty()) return@withContext

        // A derived client with 4-second connect and read timeouts. newBuilder keeps the parent's
        // connection pool, so connections opened here stay in the shared pool.
        val lightClient = httpClient.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .build()
        // coroutineScope suspends until every launched HEAD request has finished, so this method
        // returns only after all prewarms end.
        coroutineScope {
            distinctEndpoints.forEach { origin ->
                launch {
                    // runCatching swallows each origin's network failure, so one unreachable host
                    // neither cancels its siblings nor fails the call.
                    runCatching {
                        // Only a successful prewarm stamps the origin, so failed ones are retried next time.
                        lightClient.newCall(
                            Request.Builder().url(origin).head().build()
                        ).execute().use { /* closed by use{} */ }
                        // The stamp is the time captured before the requests started, not the
                        // completion time.
                        lastPrewarmedByOrigin[origin] = now
                    }
                }
            }
        }
    }

    /**
     * Blocking warmup of a single URL's origin with 3-second timeouts. Unlike prewarmEndpoints it
     * neither reads nor writes lastPrewarmedByOrigin, and it discards every error.
     */
    internal fun prewarmSingleHttpUrl(url: String) {
        if (url.isBlank() || isLocalEndpoint(url)) return
        val origin = EndpointResolver.extractHttpOrigin(url) ?: return
        runCatching {
            val client = httpClient.newBuilder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build()
            // The response is closed at once; only the opened connection matters.
            client.newCall(Request.Builder().url(origin).head().build()).execute().close()
        }
    }

    /**
     * Prepares what the next live dictation may use. That is a local ASR model when the plan
     * routes ASR locally; otherwise it is a prewarmed Gemini Live session when that protocol has a
     * key.
     */
    fun prewarmLiveStreamingIfNeeded(settings: AppSettings) {
        val routePlan = resolveRoutePlan(AiTask.DICTATE, settings)
        // With local ASR the method returns right after the prebind, and no cloud session is
        // warmed even if one is configured.
        if (routePlan.asr is AsrRoute.Local) {
            preBindLocalAiIfNeeded(
                settings = settings,
                prewarmAsr = true,
                prewarmSlm = false
            )
            return
        }
        // Cloud live sessions are prepared only in dual-stage mode and only when the plan allows
        // egress.
        if (!routePlan.egressAllowed ||
            settings.pipelineMode != PipelineMode.DUAL_STAGE
        ) {
            return
        }
        val sttConfig = settings.sttConfig
        // Uses settings.sttConfig as stored, not resolveEffectiveSttConfig, so a borrowed key does
        // not enable this prewarm. Any other protocol returns here.
        if (sttConfig.protocol != SttProtocol.GEMINI_LIVE_WS || sttConfig.apiKey.isBlank()) return
        val hotwordTerms = PromptBuilder.extractHotwordTerms(settings.dictionary)
        // Hotwords come from the user dictionary, the same source openLiveStreamingSession uses
        // for real sessions.
        geminiLiveAsrClient.prewarmSession(sttConfig, hotwordTerms)
    }

    fun evictLiveStreamingPrewarm() {
        // Discards the session that prewarmLiveStreamingIfNeeded prepared on the Gemini Live
        // client.
        geminiLiveAsrClient.evictPrewarmSession()
    }

    /**
     * Opens a streaming ASR session for live dictation, or returns null when this plan and these
     * settings give no streaming session. The caller may pass a plan it already resolved;
     * otherwise the DICTATE plan is resolved here.
     */
    fun openLiveStreamingSession(
        settings: AppSettings,
        routePlan: RoutePlan? = null
    ): StreamingAsrSession? {
        val effectiveRoutePlan = routePlan ?: resolveRoutePlan(AiTask.DICTATE, settings)
        // Local route: the client, the registry and an installed model directory must all be
        // present. If any is missing, null is returned without trying the cloud.
        if (effectiveRoutePlan.asr is AsrRoute.Local) {
            val client = localAiClient ?: return null
            val registry = localModelRegistry ?: return null
            val asrRoute = effectiveRoutePlan.asr as AsrRoute.Local
            val modelDir = registry.getInstalledModelDir(asrRoute.modelId) ?: return null
            val hotwordTerms = PromptBuilder.extractHotwordTerms(settings.dictionary)
            // An explicit STT language wins; otherwise the app language picks zh or en.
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
        // A cloud route without egress and an AsrRoute.None route both give null. Any other route
        // continues to the protocol switch.
        val asrRouteValue = effectiveRoutePlan.asr
        if (asrRouteValue is AsrRoute.Cloud) {
            if (!effectiveRoutePlan.egressAllowed) {
                return null
            }
        } else if (asrRouteValue is AsrRoute.None) {
            return null
        }
        // Cloud streaming is only set up for dual-stage mode.
        if (settings.pipelineMode != PipelineMode.DUAL_STAGE) return null
        val sttConfig = settings.sttConfig
        val hotwordTerms = PromptBuilder.extractHotwordTerms(settings.dictionary)
        // Wrap the per-protocol session so it is reopened within the protocol's session duration limit.
        val limit = AsrSessionLimits.forProtocol(sttConfig.protocol)
        return when (sttConfig.protocol) {
            SttProtocol.ALIYUN_DASHSCOPE_WS -> RotatingStreamingAsrSession(
                sessionFactory = { dashScopeAsrClient.openSession(sttConfig, hotwordTerms) },
                limit = limit
            )
            SttProtocol.VOLCENGINE_SAUC_WS -> RotatingStreamingAsrSession(
                sessionFactory = { volcengineAsrClient.openSession(sttConfig, hotwordTerms) },
                limit = limit
            )
            SttProtocol.GEMINI_LIVE_WS -> RotatingStreamingAsrSession(
                sessionFactory = { geminiLiveAsrClient.openSession(sttConfig, hotwordTerms) },
                limit = limit
            )
            // OpenAI-compatible HTTP STT has no streaming session, so null is returned for it.
            SttProtocol.OPENAI_HTTP -> null
        }
    }

    /**
     * Public entry for a recorded utterance. It passes all inputs to VoiceAudioPipeline on the IO
     * dispatcher. An exception thrown by the pipeline, or a failed Result rethrown by getOrThrow,
     * becomes a failed Result. intentMode defaults to SPEAK_TO_EDIT when text is selected and to
     * DICTATE otherwise.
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
            VoiceAudioPipeline(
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
                onStageChanged = onStageChanged,
                engine = this@AiPipelineEngine
            ).execute().getOrThrow()
        }
    }

    /**
     * Runs speech-to-text along the planned ASR route, then the planned text stage,
     * falling back to cloud STT, cloud text or raw output where the plan allows it.
     */
    internal suspend fun executeRoutedVoicePipeline(
        plan: RoutePlan,
        wavFile: File,
        settings: AppSettings,
        activeStyle: ToneStyle,
        targetAppName: String,
        selectedText: String,
        safeContext: String,
        effectiveIntent: VoiceIntentMode,
        translateTargetLanguage: String,
        preTranscribedText: String?,
        sttTailWaitMs: Long,
        chatContextMessages: List<String>,
        chatContextScreenshotBase64: String,
        attitudeInstruction: String,
        editorDraft: String,
        startMs: Long,
        onStageChanged: (PipelineStage) -> Unit,
    ): Result<PipelineExecutionResult> {
        // rawStt is the transcript every later stage works on; sttWaitMs is what gets reported as
        // STT latency.
        var rawStt = ""
        var sttWaitMs = 0L
        var rawSttDisplayReply = ""
        // True while the transcript comes from local ASR. It sets the execution source, decides
        // whether local ASR metrics are appended, and picks the hybrid source when the text stage
        // then runs in the cloud.
        var rawSttPassthrough = false
        // Set when a transcript from a live streaming session is used instead of the WAV. It feeds
        // usedStreamingAsr and decides whether sttTailWaitMs is added to total latency.
        var preTranscribedConsumed = false

        when (val asr = plan.asr) {
            is AsrRoute.Local -> {
                rawSttPassthrough = true
                // Summary label from the short model name; for example, model id
                // asr_sensevoice_small shows as SenseVoice.
                rawSttDisplayReply = "本机 ${shortLocalModelLabel(asr.modelId)}"
                // A transcript already produced by the streaming session is reused after the same
                // cleanup and dictionary correction as local batch ASR. The reported STT wait then
                // becomes the tail wait, floored at 0.
                if (!preTranscribedText.isNullOrBlank()) {
                    rawStt = postProcessLocalAsrText(preTranscribedText, settings)
                    sttWaitMs = sttTailWaitMs.coerceAtLeast(0)
                    preTranscribedConsumed = true
                } else {
                    onStageChanged(PipelineStage.TRANSCRIBING_STT)
                    val sttStarted = System.currentTimeMillis()
                    val localBatch = transcribeWithLocalAsrFile(
                        wavFile = wavFile,
                        modelId = asr.modelId,
                        settings = settings,
                        incognito = plan.clearLocalStateAfterRun,
                    )
                    // Wall-clock time of the local batch transcription, floored at 0 in case the
                    // clock moves backwards.
                    sttWaitMs = (System.currentTimeMillis() - sttStarted).coerceAtLeast(0L)
                    // Local batch failure. With no egress the local error is returned as it is;
                    // with egress the same WAV is sent to cloud STT.
                    if (localBatch.isFailure) {
                        if (!plan.egressAllowed) {
                            return Result.failure(localBatch.exceptionOrNull()!!)
                        }
                        // Local ASR failed: retry the same audio with cloud STT, reporting the local error if that fails too
                        val cloudFallback = runCatching {
                            transcribeWithCloudSttStage(wavFile = wavFile, settings = settings)
                        }
                        if (cloudFallback.isFailure) {
                            // If the cloud retry fails as well, the caller sees the local error,
                            // not the cloud one.
                            return Result.failure(localBatch.exceptionOrNull()!!)
                        }
                        // After a successful cloud retry the transcript is no longer local.
                        // Passthrough is therefore cleared, and the result reports CLOUD instead
                        // of a local or hybrid source.
                        rawSttPassthrough = false
                        rawSttDisplayReply = "云端回退 STT"
                        rawStt = cloudFallback.getOrThrow()
                    } else {
                        rawStt = localBatch.getOrThrow()
                    }
                }
            }
            is AsrRoute.Cloud -> {
                // A cloud ASR route under a plan without egress is refused before any audio leaves
                // the device.
                if (!plan.egressAllowed) {
                    return Result.failure(
                        IllegalStateException(
                            routeBlockMessage(
                                RouteBlockReason.OFFLINE_ONLY_NO_MODEL,
                                "纯离线锁已开启",
                            ),
                        ),
                    )
                }
                val sttCfg = resolveEffectiveSttConfig(settings)
                // The badge comes from the effective config, so a borrowed DeepSeek key still
                // shows the DeepSeek label.
                rawSttDisplayReply = resolveCloudSttDisplayBadge(sttCfg)
                if (!preTranscribedText.isNullOrBlank()) {
                    // Streamed cloud transcripts get only special-token cleanup here. The local
                    // path's SenseVoice cleanup and dictionary correction are not applied.
                    rawStt = cleanRawTranscript(preTranscribedText)
                    sttWaitMs = sttTailWaitMs.coerceAtLeast(0)
                    preTranscribedConsumed = true
                } else {
                    onStageChanged(PipelineStage.TRANSCRIBING_STT)
                    val sttStarted = System.currentTimeMillis()
                    // transcribeWithCloudSttStage throws on failure, and the exception leaves this
                    // suspend function instead of becoming a failed Result.
                    rawStt = transcribeWithCloudSttStage(wavFile = wavFile, settings = settings)
                    sttWaitMs = (System.currentTimeMillis() - sttStarted).coerceAtLeast(0L)
                }
            }
            is AsrRoute.None -> {
                // No ASR route. The text route's block reason is reused when it has one, so the
                // message names the cause; otherwise a generic not-configured message is used.
                val blocked = (plan.text as? TextRoute.Blocked)?.reason
                    ?: RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE
                return Result.failure(
                    IllegalStateException(
                        routeBlockMessage(blocked, "尚未配置可用语音识别引擎"),
                    ),
                )
            }
        }

        // Blank output and known silence hallucinations are both treated as no speech, before any
        // snippet or model work is done.
        if (rawStt.isBlank() || isHallucinatedSilence(rawStt)) {
            return Result.failure(IllegalArgumentException("未识别到清晰语音内容，请重试"))
        }
        // Execution source for the results below that never reach a text model.
        val sttExecutionSource =
            if (rawSttPassthrough) ExecutionSource.LOCAL_RAW_PASSTHROUGH else ExecutionSource.CLOUD
        // The tail wait is added to total latency only for streamed transcripts. Example:
        // startMs=1 000, now=1 800 and a tail of 300 give latencyMs 1 100; a batch transcript
        // reports 800.
        val tailWait = if (preTranscribedConsumed) sttTailWaitMs else 0L

        // Snippet expansion applies only to plain dictation and runs before the text route. A
        // matching phrase returns the stored snippet with zero LLM latency, even when a model is
        // configured.
        if (effectiveIntent == VoiceIntentMode.DICTATE) {
            val snippetHit = SnippetMatcher.matchVoiceTranscript(rawStt, settings.snippets)
            if (snippetHit != null) {
                val totalMs = System.currentTimeMillis() - startMs + tailWait
                // Local metrics are appended only when the transcript came from the local service;
                // includeSlmMetrics=false selects the ASR latency figure.
                val localMetricsSummary =
                    if (rawSttPassthrough) formatLocalMetricsSummary(includeSlmMetrics = false) else ""
                return Result.success(
                    PipelineExecutionResult(
                        rawTranscript = rawStt,
                        finalOutput = snippetHit.content,
                        latencyMs = totalMs,
                        modeSummary = "口令展开 (${snippetHit.title})",
                        sttLatencyMs = sttWaitMs,
                        llmLatencyMs = 0L,
                        usedStreamingAsr = preTranscribedConsumed,
                        executionSource = sttExecutionSource,
                        localMetricsSummary = localMetricsSummary,
                    ),
                )
            }
        }

        // RawPassthrough returns the transcript itself as the final output, with no text model
        // involved.
        if (plan.text is TextRoute.RawPassthrough) {
            val passMs = System.currentTimeMillis() - startMs + tailWait
            val localMetricsSummary =
                if (rawSttPassthrough) formatLocalMetricsSummary(includeSlmMetrics = false) else ""
            // The summary tells local raw output apart from cloud STT-only output.
            val sourceReply = if (rawSttPassthrough) {
                "$rawSttDisplayReply · 原始直出"
            } else {
                "仅 STT ($rawSttDisplayReply)"
            }
            return Result.success(
                PipelineExecutionResult(
                    rawTranscript = rawStt,
                    finalOutput = rawStt,
                    latencyMs = passMs,
                    modeSummary = sourceReply,
                    sttLatencyMs = sttWaitMs,
                    llmLatencyMs = 0L,
                    usedStreamingAsr = preTranscribedConsumed,
                    executionSource = sttExecutionSource,
                    localMetricsSummary = localMetricsSummary,
                ),
            )
        }

        // The local text route is handled entirely inside this when, and Blocked fails. The cloud
        // routes fall through to the shared cloud stage below.
        when (val text = plan.text) {
            is TextRoute.Local -> {
                onStageChanged(PipelineStage.POLISHING_LLM)
                val slmStarted = System.currentTimeMillis()
                // Runs the intent-specific local prompt. A failure is not final: with egress the
                // text stage is retried in the cloud, and plain dictation can still fall back to
                // the raw transcript.
                val slmResult = runLocalSlmForVoiceIntent(
                    modelId = text.modelId,
                    effectiveIntent = effectiveIntent,
                    rawTranscript = rawStt,
                    selectedText = selectedText,
                    translateTargetLanguage = translateTargetLanguage,
                    editorDraft = editorDraft,
                    chatContextMessages = chatContextMessages,
                    activeStyle = activeStyle,
                    settings = settings,
                    incognito = plan.clearLocalStateAfterRun,
                )
                val slmMs = (System.currentTimeMillis() - slmStarted).coerceAtLeast(0L)
                if (slmResult.isFailure) {
                    // The cloud retry uses the normal LLM config with
                    // preferMultimodalFallback=false. A failed retry is ignored, and handling
                    // continues with the local error below.
                    if (plan.egressAllowed) {
                        // Local SLM failed: retry the text stage in the cloud
                        val cloudFallback = executeCloudTextStageForVoice(
                            settings = settings,
                            effectiveIntent = effectiveIntent,
                            rawTranscript = rawStt,
                            selectedText = selectedText,
                            safeContext = safeContext,
                            translateTargetLanguage = translateTargetLanguage,
                            activeStyle = activeStyle,
                            targetAppName = targetAppName,
                            chatContextMessages = chatContextMessages,
                            chatContextScreenshotBase64 = chatContextScreenshotBase64,
                            attitudeInstruction = attitudeInstruction,
                            editorDraft = editorDraft,
                            preferMultimodalFallback = false,
                        )
                        if (cloudFallback.isSuccess) {
                            val (fallbackOutcome, fallbackDisplayReply) = cloudFallback.getOrThrow()
                            val fallbackTotalMs = System.currentTimeMillis() - startMs + tailWait
                            val localMetricsSummary =
                                if (rawSttPassthrough) formatLocalMetricsSummary(includeSlmMetrics = false) else ""
                            // llmLatencyMs is measured from slmStarted, so it includes the failed
                            // local attempt as well as the cloud call.
                            return Result.success(
                                PipelineExecutionResult(
                                    rawTranscript = rawStt,
                                    finalOutput = fallbackOutcome.text.ifBlank { rawStt },
                                    latencyMs = fallbackTotalMs,
                                    modeSummary = "$rawSttDisplayReply + $fallbackDisplayReply (云端回退)",
                                    sttLatencyMs = sttWaitMs,
                                    llmLatencyMs = (System.currentTimeMillis() - slmStarted).coerceAtLeast(0L),
                                    sttProviderLabel = rawSttDisplayReply,
                                    llmTtftMs = fallbackOutcome.ttftMs,
                                    llmGenMs = fallbackOutcome.genMs,
                                    usedStreamingAsr = preTranscribedConsumed,
                                    diagnosticLog = fallbackOutcome.diagnosticLog,
                                    executionSource = if (rawSttPassthrough) {
                                        ExecutionSource.HYBRID_LOCAL_ASR_CLOUD_LLM
                                    } else {
                                        ExecutionSource.CLOUD
                                    },
                                    localMetricsSummary = localMetricsSummary,
                                    tokenUsage = fallbackOutcome.tokenUsage,
                                    modelName = fallbackOutcome.modelName.ifBlank { fallbackDisplayReply },
                                ),
                            )
                        }
                    }
                    // Only DICTATE may fall back to the raw transcript; any other intent returns
                    // the local error.
                    if (effectiveIntent != VoiceIntentMode.DICTATE) {
                        return Result.failure(slmResult.exceptionOrNull()!!)
                    }
                    // Dictation falls back to the raw transcript. The summary marks this fallback,
                    // and the local SLM time is still reported as LLM latency.
                    val rawTailMs = System.currentTimeMillis() - startMs + tailWait
                    val localMetricsSummary =
                        if (rawSttPassthrough) formatLocalMetricsSummary(includeSlmMetrics = false) else ""
                    return Result.success(
                        PipelineExecutionResult(
                            rawTranscript = rawStt,
                            finalOutput = rawStt,
                            latencyMs = rawTailMs,
                            modeSummary = "$rawSttDisplayReply · 原始直出 (大脑回退)",
                            sttLatencyMs = sttWaitMs,
                            llmLatencyMs = slmMs,
                            usedStreamingAsr = preTranscribedConsumed,
                            executionSource = sttExecutionSource,
                            localMetricsSummary = localMetricsSummary,
                        ),
                    )
                }
                // Empty local output is replaced by the transcript, so a successful call never
                // gives empty output.
                val llmOut = slmResult.getOrThrow().ifBlank { rawStt }
                val slmTotalMs = System.currentTimeMillis() - startMs + tailWait
                val metrics = localAiClient?.getRuntimeMetrics()
                // TTFT comes from the service's last recorded SLM metric, clamped into [0, slmMs],
                // and generation time is the rest. Example: slmMs=900 with a reported TTFT of 1
                // 200 gives ttft 900 and gen 0; no metrics gives ttft 0 and gen 900.
                val ttftMs = (metrics?.lastSlmTtftMs ?: 0L).coerceIn(0L, slmMs)
                val genMs = (slmMs - ttftMs).coerceAtLeast(0L)
                // The result reports executionSource LOCAL whether ASR ran locally or in the
                // cloud, because the output came from the local text stage.
                val localMetricsSummary = formatLocalMetricsSummary(includeSlmMetrics = true)
                val modelBadge = shortLocalModelLabel(text.modelId)
                val metricsSuffix = if (localMetricsSummary.isNotBlank()) " ($localMetricsSummary)" else ""
                return Result.success(
                    PipelineExecutionResult(
                        rawTranscript = rawStt,
                        finalOutput = llmOut,
                        latencyMs = slmTotalMs,
                        modeSummary = "$rawSttDisplayReply + 本机 $modelBadge",
                        sttLatencyMs = sttWaitMs,
                        llmLatencyMs = slmMs,
                        sttProviderLabel = rawSttDisplayReply,
                        llmTtftMs = ttftMs,
                        llmGenMs = genMs,
                        usedStreamingAsr = preTranscribedConsumed,
                        diagnosticLog = "Local SLM [$modelBadge]: $slmMs ms$metricsSuffix",
                        executionSource = ExecutionSource.LOCAL,
                        localMetricsSummary = localMetricsSummary,
                        modelName = modelBadge,
                    ),
                )
            }
            is TextRoute.Blocked -> {
                return Result.failure(
                    IllegalStateException(
                        routeBlockMessage(text.reason, "尚未配置可用文本润色引擎"),
                    ),
                )
            }
            is TextRoute.Cloud, is TextRoute.CloudMultimodalTextFallback, is TextRoute.RawPassthrough -> Unit
        }

        // Guards the cloud text stage: reaching this point without egress fails with the
        // unsupported-task message instead of sending the transcript out.
        if (!plan.egressAllowed) {
            return Result.failure(
                IllegalStateException(
                    routeBlockMessage(
                        RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK,
                        "纯离线锁已开启",
                    ),
                ),
            )
        }

        onStageChanged(PipelineStage.POLISHING_LLM)
        val llmStarted = System.currentTimeMillis()
        // CloudMultimodalTextFallback makes the cloud stage use the multimodal model for text
        // instead of the LLM config.
        val multimodalFallback = plan.text is TextRoute.CloudMultimodalTextFallback
        val cloudTextResult = executeCloudTextStageForVoice(
            settings = settings,
            effectiveIntent = effectiveIntent,
            rawTranscript = rawStt,
            selectedText = selectedText,
            safeContext = safeContext,
            translateTargetLanguage = translateTargetLanguage,
            activeStyle = activeStyle,
            targetAppName = targetAppName,
            chatContextMessages = chatContextMessages,
            chatContextScreenshotBase64 = chatContextScreenshotBase64,
            attitudeInstruction = attitudeInstruction,
            editorDraft = editorDraft,
            preferMultimodalFallback = multimodalFallback,
        )
        // The cloud error is returned unchanged; a failed cloud text stage has no raw-transcript
        // fallback.
        if (cloudTextResult.isFailure) {
            return Result.failure(cloudTextResult.exceptionOrNull()!!)
        }
        val (textOutcome, llmDisplayReply) = cloudTextResult.getOrThrow()
        val llmMs = (System.currentTimeMillis() - llmStarted).coerceAtLeast(0L)
        val cloudTotalMs = System.currentTimeMillis() - startMs + tailWait
        val localMetricsSummary = if (rawSttPassthrough) formatLocalMetricsSummary(includeSlmMetrics = false) else ""
        // Blank model output falls back to the transcript. The model name prefers what the
        // response reported over the config label.
        val processed = textOutcome.text.ifBlank { rawStt }
        val resolvedModelName = textOutcome.modelName?.takeIf { it.isNotBlank() } ?: llmDisplayReply
        return Result.success(
            PipelineExecutionResult(
                rawTranscript = rawStt,
                finalOutput = processed,
                latencyMs = cloudTotalMs,
                modeSummary = "$rawSttDisplayReply + $llmDisplayReply",
                sttLatencyMs = sttWaitMs,
                llmLatencyMs = llmMs,
                sttProviderLabel = rawSttDisplayReply,
                diagnosticLog = textOutcome.diagnosticLog,
                llmTtftMs = textOutcome.ttftMs,
                llmGenMs = textOutcome.genMs,
                usedStreamingAsr = preTranscribedConsumed,
                executionSource = if (rawSttPassthrough) {
                    ExecutionSource.HYBRID_LOCAL_ASR_CLOUD_LLM
                } else {
                    ExecutionSource.CLOUD
                },
                localMetricsSummary = localMetricsSummary,
                tokenUsage = textOutcome.tokenUsage,
                modelName = resolvedModelName,
            ),
        )
    }

    /**
     * Batch-transcribes a WAV with an installed local ASR model. A missing client or model
     * directory fails at once. A model switch during inference discards the result, and text that
     * succeeds goes through token cleanup and dictionary correction.
     */
    internal suspend fun transcribeWithLocalAsrFile(
        wavFile: File,
        modelId: String,
        settings: AppSettings,
        incognito: Boolean
    ): Result<String> {
        val localAsr = localAiClient
            ?: return Result.failure(IllegalStateException("本机离线推理客户端未初始化"))
        val rawDir = localModelRegistry?.getInstalledModelDir(modelId)
            ?: return Result.failure(IllegalStateException("本机离线语音模型未安装或目录缺失 ($modelId)"))
        val hotwords = PromptBuilder.extractHotwordTerms(settings.dictionary)
        // The language sent to the service is the STT config's language when set, otherwise zh or
        // en from the app language.
        val language = if (AppStrings.isChinese(settings.appLanguage)) "zh" else "en"

        // Snapshot taken before the call; its modelGeneration is compared after it.
        val snapshotAtStart = currentRegistrySnapshot()
        val result = localAsr.transcribeFile(
            wavFile.absolutePath,
            modelId,
            rawDir,
            hotwords,
            settings.sttConfig.language.ifBlank { language },
            incognito,
            0L
        )
        // Drop the transcript if the installed model was switched while it was running
        if (currentRegistrySnapshot().modelGeneration != snapshotAtStart.modelGeneration) {
            return Result.failure(IllegalStateException("本地语音模型已切换，已丢弃旧转写结果"))
        }

        // Only successful text is post-processed; a failure is returned unchanged.
        return if (result.isSuccess) {
            val cleaned = postProcessLocalAsrText(result.getOrThrow(), settings)
            Result.success(cleaned)
        } else {
            result
        }
    }

    /**
     * The order matters. Generic special tokens are stripped first, then the SenseVoice-specific
     * cleanup runs, and only the cleaned text is matched against the dictionary's wrong variants.
     */
    private fun postProcessLocalAsrText(raw: String, settings: AppSettings): String {
        val withoutSpecialTokens = LocalDictionaryPostProcessor.cleanSenseVoiceOutput(cleanRawTranscript(raw))
        return LocalDictionaryPostProcessor.applyWrongVariantsCorrection(withoutSpecialTokens, settings.dictionary)
    }

    /**
     * Cloud STT for a WAV file, dispatched by protocol. It throws instead of returning a Result. A
     * config problem from validateSttConfig is raised through error() as an IllegalStateException,
     * and transport failures come from the clients.
     */
    private suspend fun transcribeWithCloudSttStage(wavFile: File, settings: AppSettings): String {
        val sttCfg = resolveEffectiveSttConfig(settings)
        validateSttConfig(sttCfg, settings)?.let { error(it) }
        // The text bias prompt is used only on the OpenAI-HTTP path; the other protocols get the
        // hotword list.
        val sttBiasPrompt = PromptBuilder.buildSttBiasPrompt(settings.dictionary, AppStrings.isChinese(settings.appLanguage))
        val dictionaryHotwords = PromptBuilder.extractHotwordTerms(settings.dictionary)
        return when (sttCfg.protocol) {
            SttProtocol.OPENAI_HTTP -> transcribeWithOpenAiStt(wavFile, sttCfg, sttBiasPrompt)
            // Gemini Live tries the WebSocket first and then a one-shot generateContent call (see
            // transcribeGeminiWavWithFastFallback).
            SttProtocol.GEMINI_LIVE_WS -> transcribeGeminiWavWithFastFallback(wavFile, sttCfg, dictionaryHotwords)
            SttProtocol.ALIYUN_DASHSCOPE_WS -> dashScopeAsrClient.transcribeWavFile(wavFile, sttCfg, dictionaryHotwords)
            SttProtocol.VOLCENGINE_SAUC_WS -> volcengineAsrClient.transcribeWavFile(wavFile, sttCfg, dictionaryHotwords)
        }
    }

    /**
     * Builds and runs the local SLM prompt for a voice intent and returns the text to insert.
     * Dictation gets dictionary correction first and chunked handling of long input. It also has a
     * hallucination guard that returns the input instead of the model output.
     */
    private suspend fun runLocalSlmForVoiceIntent(
        modelId: String,
        effectiveIntent: VoiceIntentMode,
        rawTranscript: String,
        selectedText: String,
        translateTargetLanguage: String,
        editorDraft: String,
        chatContextMessages: List<String>,
        activeStyle: ToneStyle,
        settings: AppSettings,
        incognito: Boolean
    ): Result<String> {
        // Wrong-variant correction runs only for DICTATE; other intents keep the spoken text
        // unchanged.
        val rawAfterFix = if (effectiveIntent == VoiceIntentMode.DICTATE) {
            LocalDictionaryPostProcessor.applyWrongVariantsCorrection(rawTranscript, settings.dictionary)
        } else {
            rawTranscript
        }
        // For speak-to-edit the dictionary is matched against the selected text plus the
        // instruction, so terms in either one pick their lines.
        val dictionaryTextForMatching = if (effectiveIntent == VoiceIntentMode.SPEAK_TO_EDIT) {
            "$selectedText $rawAfterFix"
        } else {
            rawAfterFix
        }
        val relevantDictionaryLines = LocalDictionaryPostProcessor.selectRelevantDictionaryLinesForLocalSlm(
            dictionaryTextForMatching,
            settings.dictionary
        )

        // Long-text chunking for DICTATE
        if (effectiveIntent == VoiceIntentMode.DICTATE) {
            // Dictation longer than 600 characters is split at paragraph, sentence or clause
            // boundaries, and each chunk gets its own prompt and dictionary lines. Chunks run one
            // after another, and the first failing chunk fails the whole call. Example: 1 300
            // characters with no punctuation become chunks of 600, 600 and 100.
            val chunks = splitLongTextForChunkedPolish(rawAfterFix, 600)
            if (chunks.size > 1) {
                val accumulator = StringBuilder()
                for (chunk in chunks) {
                    val chunkDictionary = LocalDictionaryPostProcessor.selectRelevantDictionaryLinesForLocalSlm(
                        chunk,
                        settings.dictionary
                    )
                    val chunkStyleDescription = if (activeStyle.summary.isNotBlank()) {
                        "${activeStyle.name} — ${activeStyle.summary}"
                    } else {
                        activeStyle.name
                    }
                    val chunkPrompt = com.elsalin.core.offline.LocalPromptTemplates.buildDictatePrompt(
                        rawTranscript = chunk,
                        dictionaryTerms = chunkDictionary,
                        toneHint = chunkStyleDescription
                    )
                    val chunkStart = settings.llmConfig.temperature
                    val chunkResult = executeLocalSlmPrompt(
                        modelId = modelId,
                        taskName = "DICTATE",
                        prompt = chunkPrompt,
                        generationTemperature = chunkStart,
                        priority = 100,
                        incognito = incognito
                    )
                    // A failed chunk drops the chunks already polished and returns the failure.
                    if (!chunkResult.isSuccess) return Result.failure(chunkResult.exceptionOrNull()!!)
                    val aiOutput = cleanModelOutput(chunkResult.getOrThrow().text)
                    val chunkSafe =
                        aiOutput.isNotBlank() &&
                            !LocalDictionaryPostProcessor.isLikelyHallucinatedDictation(chunk, aiOutput)
                    // A blank or hallucinated chunk result keeps that chunk's source text. Pieces
                    // are appended with no separator; the splitter cuts contiguous substrings, so
                    // raw chunks rejoin into the original text.
                    accumulator.append(if (chunkSafe) aiOutput else chunk)
                }
                return Result.success(accumulator.toString())
            }
        }

        // The tone hint is the style name, with its summary appended when there is one.
        val styleDescription = if (activeStyle.summary.isNotBlank()) {
            "${activeStyle.name} — ${activeStyle.summary}"
        } else {
            activeStyle.name
        }
        val localSlmPrompt = when (effectiveIntent) {
            VoiceIntentMode.JEV_COPILOT -> {
                // The JEV prompt takes the chat messages, joined by newlines, as context and the
                // uncorrected spoken text as the user's bottom line.
                val question = chatContextMessages.joinToString("\n")
                com.elsalin.core.offline.LocalPromptTemplates.buildJevCopilotPrompt(
                    chatContext = question,
                    userBottomLine = rawTranscript
                )
            }
            VoiceIntentMode.DICTATE -> {
                com.elsalin.core.offline.LocalPromptTemplates.buildDictatePrompt(
                    rawTranscript = rawAfterFix,
                    dictionaryTerms = relevantDictionaryLines,
                    toneHint = styleDescription
                )
            }
            VoiceIntentMode.SPEAK_TO_EDIT -> {
                com.elsalin.core.offline.LocalPromptTemplates.buildSpeakToEditPrompt(
                    selectedText = selectedText,
                    voiceInstruction = rawTranscript,
                    dictionaryTerms = relevantDictionaryLines,
                    toneHint = styleDescription
                )
            }
            VoiceIntentMode.TRANSLATE -> {
                com.elsalin.core.offline.LocalPromptTemplates.buildTranslatePrompt(
                    rawTranscript = rawTranscript,
                    targetLanguage = translateTargetLanguage,
                    dictionaryTerms = relevantDictionaryLines
                )
            }
            VoiceIntentMode.HELP_ME_WRITE -> {
                com.elsalin.core.offline.LocalPromptTemplates.buildHelpMeWritePrompt(
                    rawTranscript,
                    editorDraft,
                    chatContextMessages.joinToString("\n"),
                    relevantDictionaryLines,
                    styleDescription
                )
            }
        }

        val startTemperature = settings.llmConfig.temperature
        // Dictation is sent with priority 100 and every other intent with 60. The value goes
        // unchanged into the GenRequest.
        val priority = if (effectiveIntent == VoiceIntentMode.DICTATE) 100 else 60
        val localResult = executeLocalSlmPrompt(
            modelId = modelId,
            taskName = effectiveIntent.toAiTask().name,
            prompt = localSlmPrompt,
            generationTemperature = startTemperature,
            priority = priority,
            incognito = incognito
        )
        return if (localResult.isSuccess) {
            val aiOutput = cleanModelOutput(localResult.getOrThrow().text)
            // The dictation hallucination check compares against rawTranscript, the text before
            // dictionary correction, and falls back to that same uncorrected text.
            if (effectiveIntent == VoiceIntentMode.DICTATE) {
                val shouldFallbackToRaw =
                    aiOutput.isBlank() ||
                        LocalDictionaryPostProcessor.isLikelyHallucinatedDictation(rawTranscript, aiOutput)
                Result.success(if (shouldFallbackToRaw) rawTranscript else aiOutput)
            } else {
                Result.success(aiOutput)
            }
        } else {
            Result.failure(localResult.exceptionOrNull()!!)
        }
    }

    /**
     * Runs one local generation request. It fails at once without a client or an installed model
     * directory. Otherwise it passes the prompt's system and user text, token limit and template
     * version to the service. Token batches go to onTokenBatch when given, and the result is
     * discarded if the model generation changed during the call.
     */
    internal suspend fun executeLocalSlmPrompt(
        modelId: String,
        taskName: String,
        prompt: LocalPromptPair,
        generationTemperature: Float,
        priority: Int,
        incognito: Boolean,
        onTokenBatch: ((String, Int) -> Unit)? = null
    ): Result<LocalSlmRuntimeResult> {
        val localAi = localAiClient
            ?: return Result.failure(IllegalStateException("本机离线推理客户端未初始化"))
        val rawDir = localModelRegistry?.getInstalledModelDir(modelId)
            ?: return Result.failure(IllegalStateException("本机离线文本模型未安装或目录缺失 ($modelId)"))

        // Captured before generate, so output from a model that was swapped while the request ran
        // can be detected and dropped.
        val snapshotAtStart = currentRegistrySnapshot()
        val result = localAi.generate(
            GenRequest(
                modelId,
                rawDir,
                taskName,
                prompt.systemPrompt,
                prompt.userPrompt,
                prompt.maxTokens,
                generationTemperature,
                priority,
                incognito,
                0L,
                prompt.templateVersion
            ),
            onTokenBatch = onTokenBatch
        )
        // Drop the output if the installed model was switched while it was generating
        if (currentRegistrySnapshot().modelGeneration != snapshotAtStart.modelGeneration) {
            return Result.failure(IllegalStateException("本地文本模型已切换，已丢弃旧生成结果"))
        }
        // Service-side failures are passed on unchanged.
        return result
    }

    // The cloud voice text stage, prompt assembly per voice intent, the multimodal text fallback
    // and the STT badge name.
    private suspend fun executeCloudTextStageForVoice(
        settings: AppSettings,
        effectiveIntent: VoiceIntentMode,
        rawTranscript: String,
        selectedText: String,
        safeContext: String,
        translateTargetLanguage: String,
        activeStyle: ToneStyle,
        targetAppName: String,
        chatContextMessages: List<String>,
        chatContextScreenshotBase64: String,
        attitudeInstruction: String,
        editorDraft: String,
        preferMultimodalFallback: Boolean,
    ): Result<Pair<ChatCallOutcome, String>> = runCatching {
        // The effective LLM config may carry a borrowed DeepSeek or Gemini key. A key is required
        // only for non-local endpoints.
        val cfg = resolveEffectiveLlmConfig(settings)
        val llmKeyMissing = cfg.apiKey.isBlank() && !isLocalEndpoint(cfg.baseUrl)
        // The multimodal model handles the text when the route asks for it or when the LLM has no
        // usable key. The multimodal config then needs its own key or a local endpoint.
        val useMultimodalText = preferMultimodalFallback || llmKeyMissing
        if (useMultimodalText) {
            val mmCfg = settings.multimodalConfig
            if (mmCfg.apiKey.isBlank() && !isLocalEndpoint(mmCfg.baseUrl)) {
                throw IllegalStateException("请先在「API 配置」中填写云端 LLM 或多模态模型 API Key")
            }
            // The multimodal text path never attaches the chat screenshot, so its prompt is built
            // with hasChatScreenshot=false.
            val (sysPrompt, usrPrompt) = buildCloudVoicePrompts(
                effectiveIntent = effectiveIntent,
                rawTranscript = rawTranscript,
                selectedText = selectedText,
                safeContext = safeContext,
                translateTargetLanguage = translateTargetLanguage,
                activeStyle = activeStyle,
                targetAppName = targetAppName,
                settings = settings,
                chatContextMessages = chatContextMessages,
                hasChatScreenshot = false,
                attitudeInstruction = attitudeInstruction,
                editorDraft = editorDraft
            )
            val outcome = executeCloudMultimodalTextFallback(settings, sysPrompt, usrPrompt)
            // The label is the part of the model name after the last slash; a model named
            // vendor/model-x shows as model-x, with a fixed label when that part is blank.
            val modelLabel = mmCfg.model.substringAfterLast('/').ifBlank { "多模态" }
            return@runCatching outcome to modelLabel
        }
        val modelLabel = cfg.model.substringAfterLast('/').ifBlank { "LLM" }
        // Only dictation is chunked in the cloud, using the same 600-character threshold as the
        // local path.
        if (effectiveIntent == VoiceIntentMode.DICTATE) {
            val chunkThreshold = 600
            val chunks = splitLongTextForChunkedPolish(rawTranscript, chunkThreshold)
            if (chunks.size > 1) {
                // Long dictation is polished chunk by chunk, at most three requests at a time.
                val sem = Semaphore(3)
                // async with awaitAll keeps results in chunk order whatever the completion order.
                // A failing chunk cancels the others through coroutineScope and fails the whole
                // stage through runCatching.
                val outcomes = coroutineScope {
                    chunks.map { chunk ->
                        async(Dispatchers.IO) {
                            sem.withPermit {
                                val (chunkSysPrompt, chunkUsrPrompt) = buildCloudVoicePrompts(
                                    effectiveIntent = effectiveIntent,
                                    rawTranscript = chunk,
                                    selectedText = selectedText,
                                    safeContext = safeContext,
                                    translateTargetLanguage = translateTargetLanguage,
                                    activeStyle = activeStyle,
                                    targetAppName = targetAppName,
                                    settings = settings,
                                    chatContextMessages = chatContextMessages,
                                    hasChatScreenshot = false,
                                    attitudeInstruction = attitudeInstruction,
                                    editorDraft = editorDraft
                                )
                                // Non-Gemini endpoints get a no-op streaming callback, which makes
                                // the request stream; Gemini-native endpoints get null and a
                                // non-streaming request. The partial text is discarded either way.
                                executeLlmChatWithDiagnostics(
                                    cfg,
                                    chunkSysPrompt,
                                    chunkUsrPrompt,
                                    onStreamingTextUpdate = if (!EndpointResolver.isGeminiNativeHttpUrl(cfg.baseUrl)) {
                                        { _: String -> }
                                    } else null
                                )
                            }
                        }
                    }.awaitAll()
                }
                // A chunk with blank output is replaced by its own source text, and the pieces are
                // joined with no separator.
                val mergedText = outcomes.mapIndexed { idx, o -> o.text.ifBlank { chunks[idx] } }.joinToString("")
                val mergedDiag = outcomes.mapIndexed { idx, o ->
                    "[Chunk ${idx + 1}/${outcomes.size}] ${o.diagnosticLog}"
                }.joinToString("\n")
                val aggregatedTokens = sumTokenUsages(outcomes.map { it.tokenUsage })
                // The first non-blank model name reported by any chunk, otherwise the configured
                // model name.
                val resolvedModelName = outcomes.firstOrNull { it.modelName.isNotBlank() }?.modelName ?: cfg.model.trim()
                // The combined TTFT is the smallest positive chunk TTFT. Example: [0, 420, 380]
                // gives 380. All zeros map to MAX_VALUE, are filtered out, and give 0.
                val aggregatedTtft = outcomes.map { if (it.ttftMs <= 0L) Long.MAX_VALUE else it.ttftMs }
                    .minOrNull()?.takeIf { it < Long.MAX_VALUE } ?: 0L
                // Generation time is that of the longest chunk, not the sum, because the chunks
                // run in parallel.
                val aggregatedGenMs = outcomes.maxOfOrNull { it.genMs } ?: 0L
                return@runCatching ChatCallOutcome(
                    text = mergedText,
                    diagnosticLog = mergedDiag,
                    tokenUsage = aggregatedTokens,
                    modelName = resolvedModelName,
                    ttftMs = aggregatedTtft,
                    genMs = aggregatedGenMs
                ) to modelLabel
            }
        }
        // When a Gemini vision config can be derived, a text-only primary model can still get a
        // screenshot read through Gemini.
        val geminiVisionConfig = resolveAvailableGeminiVisionConfig(settings)
        val canRouteScreenshot = canRouteVisionScreenshot(cfg.baseUrl, cfg.model, geminiVisionConfig)
        // Only HELP_ME_WRITE attaches the chat screenshot, and only when canRouteVisionScreenshot
        // says the primary model or the Gemini fallback can read it.
        val imageJpegBase64 = if (effectiveIntent == VoiceIntentMode.HELP_ME_WRITE && canRouteScreenshot) {
            chatContextScreenshotBase64
        } else ""
        val hasImage = imageJpegBase64.isNotBlank()
        val (sysPrompt, usrPrompt) = buildCloudVoicePrompts(
            effectiveIntent = effectiveIntent,
            rawTranscript = rawTranscript,
            selectedText = selectedText,
            safeContext = safeContext,
            translateTargetLanguage = translateTargetLanguage,
            activeStyle = activeStyle,
            targetAppName = targetAppName,
            settings = settings,
            chatContextMessages = chatContextMessages,
            hasChatScreenshot = hasImage,
            attitudeInstruction = attitudeInstruction,
            editorDraft = editorDraft
        )
        // Non-Gemini endpoints get a streaming callback that ignores the partial text.
        val outcome = executeLlmChatWithDiagnostics(
            cfg,
            sysPrompt,
            usrPrompt,
            imageJpegBase64,
            geminiVisionConfig,
            onStreamingTextUpdate = if (!EndpointResolver.isGeminiNativeHttpUrl(cfg.baseUrl)) {
                { _: String -> }
            } else null
        )
        outcome to modelLabel
    }

    /**
     * Maps a voice intent to the (system, user) prompt pair built by PromptBuilder, with the app
     * language choosing Chinese or English wording. Only HELP_ME_WRITE and JEV_COPILOT use the
     * chat messages and the screenshot flag.
     */
    private fun buildCloudVoicePrompts(
        effectiveIntent: VoiceIntentMode,
        rawTranscript: String,
        selectedText: String,
        safeContext: String,
        translateTargetLanguage: String,
        activeStyle: ToneStyle,
        targetAppName: String,
        settings: AppSettings,
        chatContextMessages: List<String>,
        hasChatScreenshot: Boolean,
        attitudeInstruction: String,
        editorDraft: String
    ): Pair<String, String> {
        val isChinese = com.elsalin.ime.i18n.AppStrings.isChinese(
            settings.appLanguage
        )
        return when (effectiveIntent) {
            VoiceIntentMode.DICTATE -> com.elsalin.ime.network.PromptBuilder.buildDictationPrompts(
                rawTranscript = rawTranscript,
                style = activeStyle,
                targetAppName = targetAppName,
                dictionary = settings.dictionary,
                windowContext = safeContext,
                isChinese = isChinese
            )
            VoiceIntentMode.SPEAK_TO_EDIT -> com.elsalin.ime.network.PromptBuilder.buildSpeakToEditPrompts(
                selectedText = selectedText,
                instruction = rawTranscript,
                style = activeStyle,
                dictionary = settings.dictionary,
                isChinese = isChinese
            )
            VoiceIntentMode.TRANSLATE -> com.elsalin.ime.network.PromptBuilder.buildTranslatePrompts(
                rawTranscript = rawTranscript,
                translateTargetLanguage = translateTargetLanguage,
                style = activeStyle,
                dictionary = settings.dictionary,
                isChinese = isChinese
            )
            VoiceIntentMode.HELP_ME_WRITE -> {
                // For writing help, the preset attitude and the spoken instruction are merged into
                // one instruction before the prompts are built.
                val combinedReplyInstruction = com.elsalin.ime.network.PromptBuilder.combineAttitudeAndVoiceInstruction(
                    baseAttitudeInstruction = attitudeInstruction,
                    spokenInstruction = rawTranscript,
                    isChinese = isChinese
                )
                com.elsalin.ime.network.PromptBuilder.buildHelpMeWritePrompts(
                    attitudeInstruction = combinedReplyInstruction,
                    style = activeStyle,
                    targetAppName = targetAppName,
                    dictionary = settings.dictionary,
                    windowContext = safeContext,
                    chatMessages = chatContextMessages,
                    hasChatScreenshot = hasChatScreenshot,
                    currentEditorDraft = editorDraft,
                    isChinese = isChinese
                )
            }
            // Voice-triggered JEV prompts always use the FORMAL_WORKFLOW profile, whereas
            // runJevCopilot takes its profile from the caller.
            VoiceIntentMode.JEV_COPILOT -> com.elsalin.ime.network.PromptBuilder.buildJevCopilotPrompts(
                domainProfile = com.elsalin.ime.ime.jev.JevDomainProfile.FORMAL_WORKFLOW,
                targetAppName = targetAppName,
                chatMessages = chatContextMessages,
                hasChatScreenshot = hasChatScreenshot,
                spokenInstruction = rawTranscript,
                windowContext = safeContext,
                style = activeStyle,
                dictionary = settings.dictionary,
                isChinese = isChinese
            )
        }
    }

    // ========== 云录音后续：纯文本兜底链路 ==========

    internal fun executeCloudMultimodalTextFallback(
        settings: AppSettings,
        sysPrompt: String,
        usrPrompt: String,
        imageJpegBase64: String = "",
        forJevCopilot: Boolean = false,
        geminiMaxOutputTokens: Int? = null,
        onThinkingStarted: (() -> Unit)? = null,
        onStreamingTextUpdate: ((String) -> Unit)? = null
    ): ChatCallOutcome {
        // Sends a text request, optionally with an image, to the multimodal config. Without a key
        // on a non-local URL it throws. Gemini-native configs get the system and user prompts
        // joined by a blank line into one prompt. OpenAI-style configs are repackaged as an
        // LlmConfig and sent through executeLlmChatWithDiagnostics with the Gemini vision
        // fallback.
        val mmCfg = settings.multimodalConfig
        if (mmCfg.apiKey.isBlank() && !isLocalEndpoint(mmCfg.baseUrl)) {
            throw IllegalStateException("请先填写多模态 API Key")
        }
        return when (mmCfg.protocol) {
            MultimodalProtocol.GEMINI_NATIVE -> {
                callGeminiTextOnlyWithDiagnostics(
                    mmCfg,
                    sysPrompt + "\n\n" + usrPrompt,
                    imageJpegBase64,
                    forJevCopilot,
                    geminiMaxOutputTokens,
                    onThinkingStarted,
                    onStreamingTextUpdate
                )
            }
            MultimodalProtocol.OPENAI_AUDIO_CHAT -> {
                // Only these five fields are carried over; every other LlmConfig field keeps its
                // default.
                val inlineCfg = LlmConfig(
                    baseUrl = mmCfg.baseUrl,
                    apiKey = mmCfg.apiKey,
                    model = mmCfg.model,
                    temperature = mmCfg.temperature,
                    thinkingMode = mmCfg.thinkingMode
                )
                executeLlmChatWithDiagnostics(
                    inlineCfg,
                    sysPrompt,
                    usrPrompt,
                    imageJpegBase64,
                    resolveAvailableGeminiVisionConfig(settings),
                    forJevCopilot,
                    geminiMaxOutputTokens,
                    onThinkingStarted,
                    onStreamingTextUpdate
                )
            }
        }
    }

    /**
     * Short name of the cloud STT engine for the summary line. For OpenAI-HTTP it recognizes
     * DeepSeek by endpoint or preset id; otherwise it uses the part of the model name after the
     * last slash, with a generic label when that is blank.
     */
    internal fun resolveCloudSttDisplayBadge(sttCfg: SttConfig): String {
        return when (sttCfg.protocol) {
            SttProtocol.VOLCENGINE_SAUC_WS -> "豆包流式"
            SttProtocol.ALIYUN_DASHSCOPE_WS -> "百炼流式"
            SttProtocol.GEMINI_LIVE_WS -> "Gemini Live"
            SttProtocol.OPENAI_HTTP -> {
                if (EndpointResolver.isDeepSeekAsrEndpoint(sttCfg.baseUrl) ||
                    sttCfg.presetId == "deepseek_asr" ||
                    sttCfg.presetId == "deepseek"
                ) {
                    "DeepSeek ASR"
                } else {
                    sttCfg.model.substringAfterLast('/').ifBlank { "HTTP STT" }
                }
            }
        }
    }

    /**
     * One-line summary of the local service's last run, with parts joined by ' · '. SLM mode lists
     * TTFT and tokens per second, ASR mode lists ASR latency, and memory is appended when known.
     * Example: TTFT 420, 12.34 tok/s and 512 MB PSS give 'TTFT 420ms · 12.3 tok/s · PSS 512MB'. No
     * client or no metrics gives an empty string.
     */
    suspend fun formatLocalMetricsSummary(includeSlmMetrics: Boolean): String {
        val client = localAiClient ?: return ""
        val metrics = client.getRuntimeMetrics() ?: return ""
        val memoryPart = if (metrics.totalPssKb > 0) {
            String.format(Locale.US, "PSS %.0fMB", metrics.totalPssMb)
        } else {
            ""
        }
        val perfParts = mutableListOf<String>()
        if (includeSlmMetrics) {
            if (metrics.lastSlmTtftMs > 0) {
                perfParts.add("TTFT ${metrics.lastSlmTtftMs}ms")
            }
            if (metrics.lastSlmTokensPerSec > 0f) {
                perfParts.add(String.format(Locale.US, "%.1f tok/s", metrics.lastSlmTokensPerSec))
            }
        } else if (metrics.lastAsrLatencyMs > 0) {
            perfParts.add("ASR ${metrics.lastAsrLatencyMs}ms")
        }
        if (memoryPart.isNotEmpty()) {
            perfParts.add(memoryPart)
        }
        return perfParts.joinToString(" · ")
    }

    /**
     * Up to 12 distinct enabled dictionary terms, trimmed, in dictionary order. Duplicates are
     * removed after trimming, so ' Foo' and 'Foo' count once.
     */
    internal fun extractTopDictionaryTerms(settings: AppSettings): List<String> {
        return settings.dictionary.asSequence()
            .filter { it.enabled && it.term.isNotBlank() }
            .map { it.term.trim() }
            .distinct()
            .take(12)
            .toList()
    }

    /**
     * Maps each voice intent to the AiTask of the same name, used for routing and task names.
     */
    internal fun VoiceIntentMode.toAiTask(): AiTask {
        return when (this) {
            VoiceIntentMode.DICTATE -> AiTask.DICTATE
            VoiceIntentMode.SPEAK_TO_EDIT -> AiTask.SPEAK_TO_EDIT
            VoiceIntentMode.TRANSLATE -> AiTask.TRANSLATE
            VoiceIntentMode.HELP_ME_WRITE -> AiTask.HELP_ME_WRITE
            VoiceIntentMode.JEV_COPILOT -> AiTask.JEV_COPILOT
        }
    }

    /**
     * Short display names for known local models. Unknown ids use the catalog's display name, or
     * the raw id when the catalog has no entry.
     */
    internal fun shortLocalModelLabel(modelId: String): String {
        return when (modelId) {
            "asr_sensevoice_small" -> "SenseVoice"
            "asr_zipformer_bilingual" -> "Zipformer 双语"
            "asr_zipformer_zh_14m" -> "Zipformer 14M"
            "asr_funasr_nano" -> "Fun-ASR-Nano"
            "asr_firered2_ctc_zh_en" -> "FireRed2"
            "asr_streaming_paraformer_zh_en" -> "Paraformer 流式"
            "asr_qwen3_asr_0_6b" -> "Qwen3-ASR"
            "asr_paraformer_zh_small" -> "Paraformer"
            "slm_core_0_8b" -> "0.8B"
            "slm_plus_2b" -> "2B"
            "slm_pro_4b" -> "4B"
            else -> OfflineModelCatalog.findById(modelId)?.displayName ?: modelId
        }
    }

    /**
     * Turns a route block reason into a user-facing message. defaultCloudHint is used only for
     * NO_CLOUD_OR_LOCAL_AVAILABLE, and task matters only for OFFLINE_ONLY_UNSUPPORTED_TASK, where
     * translation and writing help get model-size hints.
     */
    internal fun routeBlockMessage(
        reason: RouteBlockReason,
        defaultCloudHint: String,
        task: AiTask? = null
    ): String {
        return when (reason) {
            RouteBlockReason.SECURE_FIELD -> "当前为密码框或安全输入域，已禁用语音与 AI 推理"
            RouteBlockReason.OFFLINE_ONLY_NO_MODEL -> "纯离线锁已开启，请先在「离线模型」页面下载并启用所需本机模型"
            RouteBlockReason.LOCAL_MODEL_UNAVAILABLE -> "已选本机离线模型损坏或推理服务暂不可用，请重新校验或切换模型"
            RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK -> when (task) {
                AiTask.TRANSLATE -> "离线快译需 2B+ 本机模型或配置云端 API（当前 0.8B 专精听写净写）"
                AiTask.HELP_ME_WRITE -> "离线帮写需 2B+ 本机模型或配置云端 API（当前 0.8B 专精听写净写）"
                else -> "纯离线锁已开启，当前任务不支持离线执行（可切换至混合模式或关闭纯离线锁）"
            }
            RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE -> defaultCloudHint
        }
    }

    /**
     * Returns a user-facing message when the STT config cannot be used, or null when it can.
     * OpenAI-HTTP needs a URL and, for a non-local URL, a key; the WebSocket protocols need only a
     * key.
     */
    internal fun validateSttConfig(sttCfg: SttConfig, settings: AppSettings? = null): String? {
        val missingMsg = when (sttCfg.protocol) {
            com.elsalin.ime.data.SttProtocol.OPENAI_HTTP -> when {
                sttCfg.baseUrl.isBlank() ->
                    "请先在「API 配置」中填写语音识别 (STT) 接口地址"
                sttCfg.apiKey.isBlank() && !isLocalEndpoint(sttCfg.baseUrl) ->
                    "请先在「API 配置」中填写 STT API Key"
                else -> null
            }
            com.elsalin.ime.data.SttProtocol.ALIYUN_DASHSCOPE_WS ->
                if (sttCfg.apiKey.isBlank()) "请先在「API 配置」中填写阿里云百炼 API Key (sk-...)" else null
            com.elsalin.ime.data.SttProtocol.VOLCENGINE_SAUC_WS ->
                if (sttCfg.apiKey.isBlank()) "请先在「API 配置」中填写火山豆包语音 Access Token 或 API Key" else null
            com.elsalin.ime.data.SttProtocol.GEMINI_LIVE_WS -> if (sttCfg.apiKey.isBlank()) {
                "请先在「API 配置」中填写 Google Gemini API Key"
            } else {
                null
            }
        }

        // A usable config returns here, before the settings-based hint below.
        if (missingMsg == null) return null

        // A missing STT key while only a pure-text LLM is configured gets a more specific hint
        if (sttCfg.apiKey.isBlank() &&
            settings?.llmConfig?.enabled == true &&
            settings.llmConfig.apiKey.isNotBlank() &&
            isKnownPureTextModel(settings.llmConfig.model)) {
            // When the STT key is missing but an enabled LLM with a key is a known text-only
            // model, this message says that model does not cover speech recognition, instead of
            // the generic missing-key text.
            return "语音听写(一阶段 STT)尚未配置 API Key：当前 ${settings.llmConfig.model} 仅处理文本润色与军师，" +
                    "请在「API 配置」启用 DeepSeek 单 Key 语音识别或补填硅基流动/豆包/千问/Gemini 语音密钥"
        }

        return missingMsg
    }

    /**
     * Gemini transcription in two attempts. The Live WebSocket is tried first with a 2 400 ms
     * timeout, and a non-empty, non-hallucinated result is returned. Otherwise the audio goes once
     * to generateContent with a lite model, thinking disabled, and a prompt that asks for a marker
     * when there is silence.
     */
    internal suspend fun transcribeGeminiWavWithFastFallback(
        wavFile: File,
        config: SttConfig,
        hotwords: List<String>
    ): String {
        val liveResult = runCatching {
            geminiLiveAsrClient.transcribeWavFile(
                wavFile = wavFile,
                config = config,
                hotwords = hotwords,
                timeoutMs = 2_400L
            )
        }
        val livePrimary = liveResult.getOrNull()?.trim().orEmpty()
        if (livePrimary.isNotEmpty() && !isHallucinatedSilence(livePrimary)) {
            return livePrimary
        }

        val multimodalBase = config.baseUrl
            .takeIf { it.isNotBlank() && !it.startsWith("wss://", true) && !it.startsWith("ws://", true) }
            ?: "https://generativelanguage.googleapis.com/v1beta"
        val prompt = buildString {
            append("请将这段语音准确转写为文字，自动去除无意义口头禅并补全自然标点，不要输出任何额外解释。")
            // The model is told to answer with EMPTY_SPEECH_MARKER on silence, and any reply
            // containing it becomes an empty transcript at the end.
            append("若无有效人声请只输出 ").append(EMPTY_SPEECH_MARKER).append("。")
            if (hotwords.isNotEmpty()) {
                // At most 50 hotwords are listed to guide the spelling of proper nouns.
                append("专有名词参考：").append(hotwords.take(50).joinToString("、")).append("。")
            }
        }
        // Compression may return null. The raw WAV is then sent as audio/wav instead of M4A as
        // audio/mp4.
        val compressed = AacAudioCompressor.compressWavToM4aOrNull(wavFile)
        val raw = try {
            val (audioBytes, mimeType) = if (compressed != null) {
                compressed.readBytes() to "audio/mp4"
            } else {
                wavFile.readBytes() to "audio/wav"
            }
            val base64Audio = Base64.getEncoder().encodeToString(audioBytes)
            callGeminiMultimodalAudio(
                MultimodalConfig(
                    presetId = "gemini",
                    protocol = com.elsalin.ime.data.MultimodalProtocol.GEMINI_NATIVE,
                    baseUrl = multimodalBase,
                    apiKey = config.apiKey,
                    model = GEMINI_LITE_MODEL,
                    temperature = 0.1f,
                    thinkingMode = com.elsalin.ime.data.ThinkingMode.DISABLED
                ),
                prompt,
                base64Audio,
                mimeType
            )
        } catch (e: Throwable) {
            // Multimodal request failed: fall back to the live result, or rethrow its failure
            liveResult.getOrThrow()
        } finally {
            // The temporary M4A is deleted whether the request succeeded or not, and delete errors
            // are ignored.
            runCatching { compressed?.delete() }
        }
        // Text taken from the live result in the catch also passes through this marker check and
        // cleanup.
        return if (!raw.contains(EMPTY_SPEECH_MARKER)) cleanRawTranscript(raw) else ""
    }

    /** 实际使用的 STT：官方 DeepSeek 默认在 ASR base URL 下与 LLM 同 Key 解析。 */
    internal fun resolveEffectiveSttConfig(settings: AppSettings): SttConfig {
        // Returns the STT config actually used. A config with a key, or with a local URL, comes
        // back unchanged. A keyless DeepSeek ASR config borrows a key: first the vault's deepseek
        // entry, then the LLM key when the LLM is inferred to be DeepSeek. Without either key the
        // original keyless config is returned.
        val stt = settings.sttConfig
        val vault = settings.providerVault
        if (stt.apiKey.isNotBlank() || isLocalEndpoint(stt.baseUrl)) return stt
        val isDeepSeekAsr = stt.presetId == "deepseek_asr" ||
            stt.presetId == "deepseek" ||
            EndpointResolver.isDeepSeekAsrEndpoint(stt.baseUrl)
        if (!isDeepSeekAsr) return stt
        val deepSeekCred = vault["deepseek"]?.apiKey.orEmpty()
        val llmMirror = settings.llmConfig.apiKey.takeIf {
            UnifiedProviderCatalog.inferLlmProviderId(settings.llmConfig) == "deepseek"
        }.orEmpty()
        val key = when {
            deepSeekCred.isNotBlank() -> deepSeekCred
            llmMirror.isNotBlank() -> llmMirror
            else -> return stt
        }
        // A blank URL or model is filled with the DeepSeek ASR default; values already set are
        // kept.
        return stt.copy(
            baseUrl = stt.baseUrl.ifBlank { "https://api.deepseek.com/v1/tools/asr" },
            apiKey = key,
            model = stt.model.ifBlank { "deepseek-asr" },
        )
    }

    /** 实际使用的 LLM：未配置 Key 时依次借用 DeepSeek 与 Gemini 的可用凭据。 */
    internal fun resolveEffectiveLlmConfig(settings: AppSettings): LlmConfig {
        // Returns the LLM config actually used. A keyless, non-local config borrows a key in this
        // order: the STT key when STT points at the DeepSeek ASR endpoint; the vault's deepseek
        // key when the LLM is DeepSeek; then a Gemini key from Live STT, a Gemini multimodal
        // config or the vault. Without any of these the keyless config is returned.
        val llm = settings.llmConfig
        val vault = settings.providerVault
        if (llm.apiKey.isNotBlank() || isLocalEndpoint(llm.baseUrl)) return llm
        val sharedKey = when {
            EndpointResolver.isDeepSeekAsrEndpoint(settings.sttConfig.baseUrl) &&
                settings.sttConfig.apiKey.isNotBlank() -> settings.sttConfig.apiKey
            (llm.presetId == "deepseek" || EndpointResolver.isOfficialDeepSeekHost(llm.baseUrl)) &&
                vault["deepseek"]?.apiKey.orEmpty().isNotBlank() ->
                vault["deepseek"]?.apiKey.orEmpty()
            else -> ""
        }
        // DeepSeek borrowing keeps the user's model when one is set. The URL is the vault's custom
        // URL, then the LLM URL, then the default.
        if (sharedKey.isNotBlank()) {
            val deepSeekEndpoint = vault["deepseek"]?.customBaseUrl?.takeIf { it.isNotBlank() }
                ?: llm.baseUrl.takeIf { it.isNotBlank() }
                ?: "https://api.deepseek.com/v1"
            // removeSuffix turns an ASR tool URL into its chat base; a URL ending in /v1/tools/asr
            // becomes one ending in /v1.
            return llm.copy(
                presetId = "deepseek",
                baseUrl = deepSeekEndpoint.removeSuffix("/tools/asr"),
                apiKey = sharedKey,
                model = llm.model.ifBlank { "deepseek-chat" },
            )
        }
        val geminiKey = vault["google_gemini"]?.apiKey.orEmpty()
        val geminiFallbackKey = when {
            settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS &&
                settings.sttConfig.apiKey.isNotBlank() -> settings.sttConfig.apiKey
            settings.multimodalConfig.protocol == MultimodalProtocol.GEMINI_NATIVE &&
                settings.multimodalConfig.apiKey.isNotBlank() -> settings.multimodalConfig.apiKey
            geminiKey.isNotBlank() -> geminiKey
            else -> ""
        }
        // The Gemini borrow replaces the model with a fixed lite model and disables thinking. A
        // Live STT URL is reused as the base only when it is not wss.
        if (geminiFallbackKey.isNotBlank()) {
            return llm.copy(
                presetId = "gemini_llm",
                baseUrl = vault["google_gemini"]?.customBaseUrl?.takeIf { it.isNotBlank() }
                    ?: settings.sttConfig.baseUrl.takeIf {
                        settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS &&
                            it.isNotBlank() &&
                            !it.startsWith("wss://", ignoreCase = true)
                    }
                    ?: "https://generativelanguage.googleapis.com/v1beta",
                apiKey = geminiFallbackKey,
                model = "gemini-3.5-flash-lite",
                thinkingMode = ThinkingMode.DISABLED,
            )
        }
        return llm
    }

    /** Gemini 视觉通道：优先使用显式选择的 Gemini 原生配置，否则从可用的 Gemini 凭据兜底；均无 Key 时返回 null。 */
    internal fun resolveAvailableGeminiVisionConfig(settings: AppSettings): MultimodalConfig? {
        // Builds the Gemini config used to read screenshots. The key comes from a Gemini-native
        // multimodal config, then Gemini Live STT, then the vault, and without any key the result
        // is null. The base URL comes from the vault, a non-wss Live STT URL or the default, and
        // the model is fixed with thinking disabled.
        val vault = settings.providerVault
        val fromVault = vault["google_gemini"]?.apiKey.orEmpty()
        val apiKey = when {
            settings.multimodalConfig.protocol == MultimodalProtocol.GEMINI_NATIVE &&
                settings.multimodalConfig.apiKey.isNotBlank() -> settings.multimodalConfig.apiKey
            settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS &&
                settings.sttConfig.apiKey.isNotBlank() -> settings.sttConfig.apiKey
            fromVault.isNotBlank() -> fromVault
            else -> ""
        }
        if (apiKey.isBlank()) return null
        val endpoint = vault["google_gemini"]?.customBaseUrl?.takeIf { it.isNotBlank() }
            ?: settings.sttConfig.baseUrl.takeIf {
                settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS &&
                    it.isNotBlank() &&
                    !it.startsWith("wss://", ignoreCase = true)
            }
            ?: "https://generativelanguage.googleapis.com/v1beta"
        return MultimodalConfig(
            presetId = "gemini",
            protocol = MultimodalProtocol.GEMINI_NATIVE,
            baseUrl = endpoint,
            apiKey = apiKey,
            model = "gemini-3.5-flash-lite",
            temperature = 0.2f,
            thinkingMode = ThinkingMode.DISABLED,
        )
    }

    /** JEV 专用模型：关闭开关时返回 null；密钥为空时从服务商凭据补全。 */
    internal fun resolveEffectiveJevLlmConfig(settings: AppSettings): LlmConfig? {
        // A JEV config with a key, or with a local URL, is returned as is. Otherwise the key comes
        // from the provider's credentials, inferred from the config and hydrated from settings:
        // volcengine falls back to its STT key, and google_gemini to the vision config key. A
        // blank base URL gets the credential's custom URL or the provider default.
        if (!settings.jevUseDedicatedModel) return null
        val jev = settings.jevLlmConfig
        if (jev.apiKey.isNotBlank() || isLocalEndpoint(jev.baseUrl)) return jev
        val providerId = UnifiedProviderCatalog.inferLlmProviderId(jev)
        val cred = UnifiedProviderCatalog.hydrateVaultFromSettings(settings)[providerId]
        val apiKey = when (providerId) {
            "volcengine" -> cred?.apiKey?.ifBlank { cred.sttApiKey } ?: ""
            "google_gemini" -> cred?.apiKey?.ifBlank {
                resolveAvailableGeminiVisionConfig(settings)?.apiKey.orEmpty()
            } ?: ""
            else -> cred?.apiKey.orEmpty()
        }
        val baseUrl = jev.baseUrl.ifBlank {
            cred?.customBaseUrl?.takeIf { it.isNotBlank() }
                ?: UnifiedProviderCatalog.specFor(providerId).defaultBaseUrl
        }
        // The key can still be blank here; runJevCopilot checks it before sending.
        return jev.copy(baseUrl = baseUrl, apiKey = apiKey)
    }

    /**
     * Chooses how a chat request is sent. Gemini-native URLs go straight to generateContent. With
     * an image, a known text-only or runtime-marked non-vision model tries the Gemini fallback,
     * then the primary model without the image. Other models try the primary with the image, and
     * on an error other than 401/403 they try the Gemini fallback, then the primary without the
     * image. Text-only requests go to the OpenAI-style endpoint.
     */
    internal fun executeLlmChatWithDiagnostics(
        config: LlmConfig,
        systemPrompt: String,
        userPrompt: String,
        imageJpegBase64: String = "",
        fallbackGeminiConfig: MultimodalConfig? = null,
        forJevCopilot: Boolean = false,
        geminiMaxOutputTokens: Int? = null,
        onThinkingStarted: (() -> Unit)? = null,
        onStreamingTextUpdate: ((String) -> Unit)? = null,
    ): ChatCallOutcome {
        if (EndpointResolver.isGeminiNativeHttpUrl(config.baseUrl)) {
            return callGeminiTextOnlyWithDiagnostics(
                MultimodalConfig(
                    presetId = "gemini",
                    protocol = MultimodalProtocol.GEMINI_NATIVE,
                    baseUrl = config.baseUrl,
                    apiKey = config.apiKey,
                    model = config.model.ifBlank { "gemini-3.5-flash-lite" },
                    temperature = config.temperature,
                    thinkingMode = config.thinkingMode,
                ),
                "$systemPrompt\n\n$userPrompt",
                imageJpegBase64 = imageJpegBase64,
                forJevCopilot = forJevCopilot,
                maxOutputTokens = geminiMaxOutputTokens,
                onThinkingStarted = onThinkingStarted,
                onStreamingTextUpdate = onStreamingTextUpdate,
            )
        }
        if (imageJpegBase64.isNotBlank()) {
            val model = config.model
            val knownPureTextModel = isKnownPureTextModel(model)
            if (knownPureTextModel || isVisionMarkedUnsupported(config.baseUrl, model)) {
                if (fallbackGeminiConfig != null) {
                    // A return inside the inline runCatching exits the whole method on success. A
                    // failure is swallowed, and execution moves on to the imageless call.
                    runCatching {
                        return callGeminiTextOnlyWithDiagnostics(
                            fallbackGeminiConfig,
                            "$systemPrompt\n\n$userPrompt",
                            imageJpegBase64 = imageJpegBase64,
                            forJevCopilot = forJevCopilot,
                            maxOutputTokens = geminiMaxOutputTokens,
                            onThinkingStarted = onThinkingStarted,
                            onStreamingTextUpdate = onStreamingTextUpdate,
                        )
                    }
                }
                return callOpenAiChatCompletionWithDiagnostics(
                    config = config,
                    systemPrompt = systemPrompt,
                    userPrompt = PromptBuilder.stripChatScreenVisionGuide(userPrompt),
                    imageJpegBase64 = "",
                    forJevCopilot = forJevCopilot,
                    onThinkingStarted = onThinkingStarted,
                    onStreamingTextUpdate = onStreamingTextUpdate,
                )
            }
            runCatching {
                return callOpenAiChatCompletionWithDiagnostics(
                    config = config,
                    systemPrompt = systemPrompt,
                    userPrompt = userPrompt,
                    imageJpegBase64 = imageJpegBase64,
                    forJevCopilot = forJevCopilot,
                    onThinkingStarted = onThinkingStarted,
                    onStreamingTextUpdate = onStreamingTextUpdate,
                )
            }.onFailure { error ->
                val message = error.message.orEmpty()
                // Errors whose message contains (401) or (403) are rethrown at once. Other errors
                // fall through to the Gemini attempt and the imageless call.
                if (message.contains("(401)") || message.contains("(403)")) {
                    throw error
                }
            }
            if (fallbackGeminiConfig != null) {
                runCatching {
                    return callGeminiTextOnlyWithDiagnostics(
                        fallbackGeminiConfig,
                        "$systemPrompt\n\n$userPrompt",
                        imageJpegBase64 = imageJpegBase64,
                        forJevCopilot = forJevCopilot,
                        maxOutputTokens = geminiMaxOutputTokens,
                        onThinkingStarted = onThinkingStarted,
                        onStreamingTextUpdate = onStreamingTextUpdate,
                    )
                }
            }
        }
        // The final path is the imageless OpenAI-style call. It is also reached when every image
        // attempt above failed, and in that case the user prompt goes through
        // stripChatScreenVisionGuide.
        return callOpenAiChatCompletionWithDiagnostics(
            config = config,
            systemPrompt = systemPrompt,
            userPrompt = if (imageJpegBase64.isNotBlank()) {
                PromptBuilder.stripChatScreenVisionGuide(userPrompt)
            } else {
                userPrompt
            },
            imageJpegBase64 = "",
            forJevCopilot = forJevCopilot,
            onThinkingStarted = onThinkingStarted,
            onStreamingTextUpdate = onStreamingTextUpdate,
        )
    }

    /**
     * 文本改写：在 IO 线程上按风格、显式指令与聊天上下文（消息与截图）生成改写结果。
     */
    suspend fun runTextTransform(
        settings: AppSettings,
        activeStyle: ToneStyle,
        rawOrSelectedText: String,
        explicitInstruction: String,
        targetAppName: String,
        chatContextMessages: List<String>,
        chatContextScreenshotBase64: String?,
    ): Result<PipelineExecutionResult> = withContext(Dispatchers.IO) {
        // Rewrites selected or typed text with the cloud LLM. It drops blank chat messages, needs
        // a key unless the endpoint is local, and derives the Gemini vision config only when a
        // screenshot is attached. No route plan is consulted.
        val startTime = System.currentTimeMillis()
        try {
            val contextMessages = chatContextMessages.filter { it.isNotBlank() }
            val screenshotBase64 = chatContextScreenshotBase64.orEmpty()
            val instruction = explicitInstruction.trim()
            val llmConfig = resolveEffectiveLlmConfig(settings)
            if (llmConfig.apiKey.isBlank() && !isLocalEndpoint(llmConfig.baseUrl)) {
                return@withContext Result.failure(IllegalStateException("请先填写 LLM API Key"))
            }
            val (systemPrompt, userMessageContent) = PromptBuilder.buildPrompt(
                rawText = rawOrSelectedText,
                style = activeStyle,
                instruction = instruction,
                activeAppName = targetAppName,
                chatContextMessages = contextMessages,
                dictionary = settings.dictionary,
            )
            // 仅在附带截图时才需要视觉配置。
            val imageVisionConfig = if (screenshotBase64.isBlank()) null else resolveAvailableGeminiVisionConfig(settings)
            val callOutcome = executeLlmChatWithDiagnostics(llmConfig, systemPrompt, userMessageContent, screenshotBase64, imageVisionConfig)
            // LLM latency equals total latency here because there is no STT stage.
            val elapsed = System.currentTimeMillis() - startTime
            Result.success(
                PipelineExecutionResult(
                    rawTranscript = rawOrSelectedText,
                    finalOutput = callOutcome.text.trim(),
                    latencyMs = elapsed,
                    modeSummary = "改写 · ${llmConfig.model}",
                    llmLatencyMs = elapsed,
                    diagnosticLog = callOutcome.diagnosticLog,
                    executionSource = ExecutionSource.CLOUD,
                    tokenUsage = callOutcome.tokenUsage,
                    modelName = callOutcome.modelName.ifBlank { llmConfig.model.trim() },
                )
            )
        } catch (e: Exception) {
            // Any Exception from the steps above becomes a failed Result.
            Result.failure(e)
        }
    }

    /**
     * 问 AI 卡片查询：按路由计划走云端多模态文本兜底、双阶段 LLM 或多模态直连生成回答，
     * 提示词由 [PromptBuilder.buildAskAiCardPrompts] 构建（含用户词库）。
     */
    suspend fun runAskAiCardQuery(
        settings: AppSettings,
        query: String,
        targetAppName: String = "",
    ): Result<PipelineExecutionResult> = withContext(Dispatchers.IO) {
        // Answers an Ask-AI card query in the cloud, either through the multimodal text fallback
        // or through the pipeline mode's model, and reports the model used.
        val startTime = System.currentTimeMillis()
        try {
            val routePlan = resolveRoutePlan(AiTask.ASK_AI_CARD, settings)
            val routeDecision = routePlan.text
            val routeAllowsEgress = routePlan.egressAllowed
            // Without egress the text route's block reason is used when there is one, otherwise
            // the unsupported-task reason.
            if (!routeAllowsEgress) {
                val block = routeDecision as? TextRoute.Blocked
                return@withContext Result.failure(
                    IllegalStateException(
                        routeBlockMessage(
                            block?.reason ?: RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK,
                            "纯离线锁已开启，问AI需要联网",
                        )
                    )
                )
            }
            // A blocked text route fails only when offline features are on. With offline mode OFF
            // the query continues to the pipeline-mode branch and its own key checks.
            if (routeDecision is TextRoute.Blocked && settings.offlineConfig.mode != OfflineMode.OFF) {
                return@withContext Result.failure(
                    IllegalStateException(
                        routeBlockMessage(
                            routeDecision.reason,
                            "请先填写 LLM API Key",
                        )
                    )
                )
            }

            val isChinese = AppStrings.isChinese(settings.appLanguage)
            val (systemPrompt, userMessageContent) = PromptBuilder.buildAskAiCardPrompts(
                query = query,
                activeAppName = targetAppName,
                dictionary = settings.dictionary,
                isChinese = isChinese,
            )
            // 可用的 Gemini 视觉配置，随 LLM 调用一并传入。
            val imageVisionConfig = resolveAvailableGeminiVisionConfig(settings)

            // The multimodal fallback route takes precedence over the pipeline mode. Every branch
            // assigns model, which is used for the summary label.
            val cloudFallback = routeDecision is TextRoute.CloudMultimodalTextFallback
            val model: String
            val callOutcome = if (cloudFallback) {
                model = settings.multimodalConfig.model
                executeCloudMultimodalTextFallback(settings, systemPrompt, userMessageContent)
            } else when (settings.pipelineMode) {
                PipelineMode.DUAL_STAGE -> {
                    val llmConfig = resolveEffectiveLlmConfig(settings)
                    if (llmConfig.apiKey.isBlank() && !isLocalEndpoint(llmConfig.baseUrl)) {
                        return@withContext Result.failure(IllegalStateException("请先填写 LLM API Key"))
                    }
                    model = llmConfig.model
                    executeLlmChatWithDiagnostics(llmConfig, systemPrompt, userMessageContent, "", imageVisionConfig)
                }
                PipelineMode.MULTIMODAL_DIRECT -> {
                    val mmCfg = settings.multimodalConfig
                    if (mmCfg.apiKey.isBlank() && !isLocalEndpoint(mmCfg.baseUrl)) {
                        return@withContext Result.failure(IllegalStateException("请先填写多模态 API Key"))
                    }
                    model = mmCfg.model
                    when (mmCfg.protocol) {
                        MultimodalProtocol.GEMINI_NATIVE ->
                            callGeminiTextOnlyWithDiagnostics(mmCfg, "$systemPrompt\n\n$userMessageContent")
                        MultimodalProtocol.OPENAI_AUDIO_CHAT -> {
                            // This config carries no thinkingMode, so LlmConfig's default applies,
                            // whereas executeCloudMultimodalTextFallback copies the mode.
                            val mmPseudo = LlmConfig(baseUrl = mmCfg.baseUrl, apiKey = mmCfg.apiKey, model = mmCfg.model, temperature = mmCfg.temperature)
                            executeLlmChatWithDiagnostics(mmPseudo, systemPrompt, userMessageContent, "", imageVisionConfig)
                        }
                    }
                }
            }
            val elapsed = System.currentTimeMillis() - startTime
            Result.success(
                PipelineExecutionResult(
                    rawTranscript = query,
                    finalOutput = callOutcome.text.trim(),
                    latencyMs = elapsed,
                    modeSummary = "问AI · $model",
                    llmLatencyMs = elapsed,
                    diagnosticLog = callOutcome.diagnosticLog,
                    executionSource = ExecutionSource.CLOUD,
                    tokenUsage = callOutcome.tokenUsage,
                    modelName = callOutcome.modelName.ifBlank { model.trim() },
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * JEV 能否附带截图走视觉模型：需开启发送截图，且路由允许出网与 JEV 视觉。
     */
    internal fun canJevUseVisionScreenshot(settings: AppSettings): Boolean {
        // Decides whether the JEV copilot may attach the chat screenshot. The setting must be on,
        // and the JEV plan must allow both egress and JEV vision. A dedicated JEV model must read
        // images itself, while shared configs may rely on the Gemini vision fallback.
        if (!settings.chatContextSendScreenshot) return false
        val route = resolveRoutePlan(AiTask.JEV_COPILOT, settings)
        if (!route.egressAllowed || !route.jevVisionAllowed) return false
        val fallbackImageVisionConfig = resolveAvailableGeminiVisionConfig(settings)

        val effectiveCfg = resolveEffectiveJevLlmConfig(settings)
        // The dedicated model is checked without a Gemini fallback and must not be marked
        // non-vision at runtime.
        if (effectiveCfg != null) {
            return canRouteVisionScreenshot(effectiveCfg.baseUrl, effectiveCfg.model, null) && !isVisionMarkedUnsupported(effectiveCfg.baseUrl, effectiveCfg.model)
        }

        return when (settings.pipelineMode) {
            PipelineMode.DUAL_STAGE -> {
                // Dual-stage uses the effective LLM config, which may carry a borrowed key or
                // Gemini settings.
                val llmConfig = resolveEffectiveLlmConfig(settings)
                // 有 Gemini 视觉兜底时不再看主模型的视觉不支持标记。
                canRouteVisionScreenshot(llmConfig.baseUrl, llmConfig.model, fallbackImageVisionConfig) &&
                    (fallbackImageVisionConfig != null || !isVisionMarkedUnsupported(llmConfig.baseUrl, llmConfig.model))
            }
            PipelineMode.MULTIMODAL_DIRECT -> {
                val mmCfg = settings.multimodalConfig
                when (mmCfg.protocol) {
                    // A Gemini-native multimodal config is always accepted for the screenshot.
                    MultimodalProtocol.GEMINI_NATIVE -> true
                    MultimodalProtocol.OPENAI_AUDIO_CHAT -> canRouteVisionScreenshot(mmCfg.baseUrl, mmCfg.model, fallbackImageVisionConfig) &&
                        (fallbackImageVisionConfig != null || !isVisionMarkedUnsupported(mmCfg.baseUrl, mmCfg.model))
                }
            }
        }
    }

    /**
     * Produces a JEV copilot reply. Picks the text route, obtains the spoken text (from a preset
     * transcript, the user's bottom line, or a recorded WAV file), then calls the local or cloud
     * model and parses the answer. Returns the parsed result together with the bottom line used.
     */
    suspend fun runJevCopilot(
        settings: AppSettings,
        activeStyle: ToneStyle,
        domainProfile: JevDomainProfile,
        targetAppName: String,
        chatContextMessages: List<String>,
        chatContextScreenshotBase64: String,
        userBottomLine: String,
        excludedPreviousReplies: List<String> = emptyList(),
        surroundingBeforeCursor: String = "",
        redactionSession: RedactionSession?,
        wavFile: File? = null,
        preTranscribedBottomLine: String? = null,
        chatTopology: ChatTopology,
        targetPackageName: String,
        memoryPayload: JevMemoryPromptPayload,
        priorWeightFuser: ((List<Int>, String) -> List<Int>)? = null,
        shouldLockOptionOrder: () -> Boolean,
        onThinkingStarted: (() -> Unit)? = null,
        onPartialResult: ((JevCopilotResult) -> Unit)? = null
    ): Result<Pair<JevCopilotResult, String>> = withContext(Dispatchers.IO) {
        // Shared (non-Jev) configs never run with thinking disabled for the copilot.
        fun promoteSharedThinking(mode: ThinkingMode): ThinkingMode =
            if (mode == ThinkingMode.DISABLED) ThinkingMode.AUTO else mode

        // Every step runs inside this try. Cancellation is rethrown, and any other Throwable
        // becomes a failed Result.
        try {
            val plan = resolveRoutePlan(AiTask.JEV_COPILOT, settings)
            val route = plan.text
            // A blocked text route stops here when egress is off or offline features are on. With
            // egress allowed and offline mode OFF, the cloud path below still runs.
            if (route is TextRoute.Blocked &&
                (!plan.egressAllowed || settings.offlineConfig.mode != OfflineMode.OFF)
            ) {
                return@withContext Result.failure(
                    IllegalStateException(
                        routeBlockMessage(route.reason, "请先填写云端 API Key 或启用 4B 本机离线军师")
                    )
                )
            }

            // Sources of the bottom line, in order: a transcript from the streaming session; the
            // typed bottom line when there is no usable WAV (missing, or no bigger than a 44-byte
            // WAV header); otherwise a transcription of the WAV.
            val effectiveBottomLine = when {
                !preTranscribedBottomLine.isNullOrBlank() ->
                    cleanRawTranscript(preTranscribedBottomLine)
                wavFile == null || !wavFile.exists() || wavFile.length() <= 44L ->
                    if (userBottomLine.isNotBlank()) userBottomLine.trim() else ""
                else -> {
                    // ASR routing follows the DICTATE plan, while the egress checks use the JEV
                    // plan resolved above.
                    val asrPlan = resolveRoutePlan(AiTask.DICTATE, settings)
                    when (val asrRoute = asrPlan.asr) {
                        is AsrRoute.Local -> {
                            val localAsr = transcribeWithLocalAsrFile(
                                wavFile,
                                asrRoute.modelId,
                                settings,
                                asrPlan.clearLocalStateAfterRun
                            )
                            when {
                                localAsr.isSuccess -> localAsr.getOrThrow()
                                // A failed local transcription is retried in the cloud when the
                                // JEV plan allows egress. The cloud call throws on error, and the
                                // outer try catches it.
                                plan.egressAllowed -> transcribeWithCloudSttStage(wavFile, settings)
                                else -> return@withContext Result.failure(localAsr.exceptionOrNull()!!)
                            }
                        }
                        is AsrRoute.Cloud -> {
                            // Cloud ASR: egress check, effective config, validation, then Gemini
                            // Live with its fallback, or transcribeWithOpenAiStt for every other
                            // protocol.
                            if (!plan.egressAllowed) {
                                return@withContext Result.failure(IllegalStateException(
                                    routeBlockMessage(RouteBlockReason.OFFLINE_ONLY_NO_MODEL, "纯离线锁已开启")
                                ))
                            }
                            val cloudAsr = resolveEffectiveSttConfig(settings)
                            val cloudAsrError = validateSttConfig(cloudAsr, settings)
                            if (cloudAsrError != null) {
                                return@withContext Result.failure(IllegalStateException(cloudAsrError))
                            }
                            val geminiHotwords = PromptBuilder.extractHotwordTerms(settings.dictionary)
                            val sttPrompt = PromptBuilder.buildSttBiasPrompt(
                                settings.dictionary,
                                AppStrings.isChinese(settings.appLanguage)
                            )
                            if (cloudAsr.protocol == SttProtocol.GEMINI_LIVE_WS)
                                transcribeGeminiWavWithFastFallback(wavFile, cloudAsr, geminiHotwords)
                            else
                                transcribeWithOpenAiStt(wavFile, cloudAsr, sttPrompt)
                        }
                        is AsrRoute.None -> {
                            // With no planned ASR route, cloud STT is still tried when egress is
                            // allowed. executeRoutedVoicePipeline, by contrast, fails on
                            // AsrRoute.None.
                            if (!plan.egressAllowed) {
                                return@withContext Result.failure(IllegalStateException(
                                    routeBlockMessage(RouteBlockReason.OFFLINE_ONLY_NO_MODEL, "纯离线锁已开启")
                                ))
                            }
                            val cloudAsr = resolveEffectiveSttConfig(settings)
                            val cloudAsrError = validateSttConfig(cloudAsr, settings)
                            if (cloudAsrError != null) {
                                return@withContext Result.failure(IllegalStateException(cloudAsrError))
                            }
                            val geminiHotwords = PromptBuilder.extractHotwordTerms(settings.dictionary)
                            val sttPrompt = PromptBuilder.buildSttBiasPrompt(
                                settings.dictionary,
                                AppStrings.isChinese(settings.appLanguage)
                            )
                            if (cloudAsr.protocol == SttProtocol.GEMINI_LIVE_WS)
                                transcribeGeminiWavWithFastFallback(wavFile, cloudAsr, geminiHotwords)
                            else
                                transcribeWithOpenAiStt(wavFile, cloudAsr, sttPrompt)
                        }
                    }
                }
            }

            // Local copilot path. A non-blank result is parsed and returned. A blank or failed
            // local run falls through to the cloud when egress is allowed.
            if (route is TextRoute.Local) {
                val localPrompt = LocalPromptTemplates.buildJevCopilotPrompt(
                    chatContextMessages.joinToString("\n"),
                    effectiveBottomLine,
                    domainProfile.name
                )
                // Streaming state for the local preview: the accumulated text and the closing tags
                // seen so far.
                val partialBuffer = StringBuilder()
                var localSawSubtext = false
                var localSawBraceCount = 0
                var localSawWeights = false

                // Tokens are accumulated; a preview is parsed only when a new closing tag appears.
                val localStreamCallback: ((String, Int) -> Unit)? = onPartialResult?.let { cb ->
                    { piece: String, _: Int ->
                        partialBuffer.append(piece)
                        val accumulated = partialBuffer.toString()
                        val subtextNow = accumulated.contains("</subtext>", ignoreCase = true)
                        // Counts the closing </opt> tags so far.
                        val braceNow = OPT_CLOSE_TAG_REGEX.findAll(accumulated).count()
                        val weightsNow = accumulated.contains("</weights>", ignoreCase = true)

                        // A preview is parsed only when something new has closed. Example: the
                        // second </opt> raises the count from 1 to 2 and triggers a parse. Tokens
                        // inside the third option do not trigger one until its tag closes or
                        // </weights> appears.
                        val hasNewRichContent =
                            (subtextNow && !localSawSubtext) ||
                                braceNow > localSawBraceCount ||
                                (weightsNow && !localSawWeights)

                        if (hasNewRichContent) {
                            localSawSubtext = subtextNow
                            localSawBraceCount = braceNow
                            localSawWeights = weightsNow
                            val preview = JevResponseParser.parseStreamingPreview(
                                accumulated,
                                redactionSession,
                                false,
                                redactionSession?.redactionCount ?: 0,
                                priorWeightFuser,
                                shouldLockOptionOrder()
                            )
                            // A preview that cannot be parsed yet is skipped rather than reported.
                            if (preview != null) {
                                cb(preview)
                            }
                        }
                    }
                }

                // Priority 60 with the JEV config's temperature. The callback is null when the
                // caller wants no partial results.
                val localResult = executeLocalSlmPrompt(
                    route.modelId,
                    "JEV_COPILOT",
                    localPrompt,
                    settings.jevLlmConfig.temperature,
                    60,
                    plan.clearLocalStateAfterRun,
                    localStreamCallback
                )
                if (localResult.isSuccess) {
                    val localText = cleanModelOutput(localResult.getOrThrow().text)
                    // Blank local text does not return; it falls through just like a failure.
                    if (localText.isNotBlank()) {
                        val parsedResult = JevResponseParser.parse(
                            localText,
                            redactionSession,
                            false,
                            redactionSession?.redactionCount ?: 0,
                            priorWeightFuser,
                            shouldLockOptionOrder()
                        )
                        return@withContext Result.success(parsedResult to effectiveBottomLine)
                    }
                }
                // Offline-only: a failed local run returns its error, and a blank one returns a
                // retry message.
                if (!plan.egressAllowed) {
                    return@withContext Result.failure(
                        localResult.exceptionOrNull() ?: IOException("离线军师返回内容为空，请重试")
                    )
                }
            }

            // Reached by non-local routes and by local runs that fell through; without egress the
            // cloud copilot is refused.
            if (!plan.egressAllowed) {
                return@withContext Result.failure(IllegalStateException(
                    routeBlockMessage(RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK, "纯离线锁已开启")
                ))
            }

            // Vision capability for the cloud path. A dedicated JEV model must handle images
            // itself, while shared configs may use the Gemini vision config.
            val visionConfig = resolveAvailableGeminiVisionConfig(settings)
            val jevLlmConfig = resolveEffectiveJevLlmConfig(settings)
            val canRouteVision = if (jevLlmConfig != null) {
                canRouteVisionScreenshot(jevLlmConfig.baseUrl, jevLlmConfig.model, null)
            } else {
                when (settings.pipelineMode) {
                    PipelineMode.DUAL_STAGE -> {
                        val llmConfig = resolveEffectiveLlmConfig(settings)
                        canRouteVisionScreenshot(llmConfig.baseUrl, llmConfig.model, visionConfig)
                    }
                    PipelineMode.MULTIMODAL_DIRECT -> {
                        val multimodalConfig = settings.multimodalConfig
                        when (multimodalConfig.protocol) {
                            MultimodalProtocol.GEMINI_NATIVE -> true
                            MultimodalProtocol.OPENAI_AUDIO_CHAT ->
                                canRouteVisionScreenshot(multimodalConfig.baseUrl, multimodalConfig.model, visionConfig)
                        }
                    }
                }
            }

            // The screenshot is attached only when the plan allows JEV vision, a model can read
            // it, the user enabled sending screenshots, and the redaction session has not flagged
            // high-risk credentials.
            val attachedScreenshot = if (
                plan.jevVisionAllowed &&
                canRouteVision &&
                settings.chatContextSendScreenshot &&
                (redactionSession == null || !redactionSession.hasHighRiskCredentials)
            ) {
                chatContextScreenshotBase64
            } else {
                ""
            }

            // In "chat" mode the language follows the conversation: any CJK ideograph means Chinese.
            val preferChinese = run {
                val appIsChinese = AppStrings.isChinese(settings.appLanguage)
                // Outside chat mode the reply language follows the app language.
                if (settings.jevLanguageMode != "chat") return@run appIsChinese
                // In chat mode, empty context also falls back to the app language.
                val combined = (chatContextMessages.joinToString(" ") + " " + effectiveBottomLine).trim()
                if (combined.isEmpty()) {
                    appIsChinese
                } else {
                    // The three ranges are the CJK Unified Ideographs block, its Extension A, and
                    // the compatibility ideographs.
                    combined.any {
                        it in '\u4e00'..'\u9fff' || it in '\u3400'..'\u4dbf' || it in '\uf900'..'\ufaff'
                    }
                }
            }
            // strict_system mode is passed to the prompt builder as a separate flag.
            val strictSystem = settings.jevLanguageMode == "strict_system"

            val (systemPrompt, userPrompt) = PromptBuilder.buildJevCopilotPrompts(
                domainProfile,
                targetAppName,
                chatContextMessages,
                attachedScreenshot.isNotBlank(),
                effectiveBottomLine,
                excludedPreviousReplies,
                surroundingBeforeCursor,
                activeStyle,
                settings.dictionary,
                chatTopology,
                targetPackageName,
                memoryPayload,
                preferChinese,
                strictSystem
            )

            // Cloud stream state, parallel to the local one, plus a flag so onThinkingStarted
            // fires at most once.
            var sawSubtext = false
            var sawBraceCount = 0
            var sawWeights = false
            var thinkingNotified = false

            // Wraps the caller's callback so that repeated thinking signals from retries or stream
            // events notify only once.
            val onThinking: () -> Unit = {
                if (!thinkingNotified) {
                    thinkingNotified = true
                    onThinkingStarted?.invoke()
                }
            }

            // Receives the accumulated text; a preview is parsed only when a new closing tag appears.
            val streamCallback: ((String) -> Unit)? = onPartialResult?.let { cb ->
                { accumulated: String ->
                    val subtextNow = accumulated.contains("</subtext>", ignoreCase = true)
                    // The cloud callback receives the whole accumulated text, so no buffer is
                    // kept; the tag counting works as in the local path.
                    val braceNow = OPT_CLOSE_TAG_REGEX.findAll(accumulated).count()
                    val weightsNow = accumulated.contains("</weights>", ignoreCase = true)

                    val hasNewRichContent =
                        (subtextNow && !sawSubtext) ||
                            braceNow > sawBraceCount ||
                            (weightsNow && !sawWeights)

                    if (hasNewRichContent) {
                        sawSubtext = subtextNow
                        sawBraceCount = braceNow
                        sawWeights = weightsNow
                        val preview = JevResponseParser.parseStreamingPreview(
                            accumulated,
                            redactionSession,
                            attachedScreenshot.isNotBlank(),
                            redactionSession?.redactionCount ?: 0,
                            priorWeightFuser,
                            shouldLockOptionOrder(),
                            !preferChinese
                        )
                        if (preview != null) {
                            cb(preview)
                        }
                    }
                }
            }

            // A dedicated JEV config runs with its own thinking mode and no Gemini vision
            // fallback. The copilot flag is set, and Gemini output is limited to 1 536 tokens.
            val outcome: ChatCallOutcome = if (jevLlmConfig != null) {
                // The key is checked here because resolveEffectiveJevLlmConfig can return a blank
                // key.
                if (jevLlmConfig.apiKey.isBlank() && !isLocalEndpoint(jevLlmConfig.baseUrl)) {
                    return@withContext Result.failure(
                        IllegalStateException("请先在「API 配置」中填写 Jev 军师专用模型 API Key")
                    )
                }
                executeLlmChatWithDiagnostics(
                    jevLlmConfig, systemPrompt, userPrompt, attachedScreenshot, null,
                    true, 1536, onThinking, streamCallback
                )
            } else {
                when (settings.pipelineMode) {
                    PipelineMode.DUAL_STAGE -> {
                        // Shared configs have DISABLED thinking promoted to AUTO, and the Gemini
                        // vision fallback is set to AUTO as well.
                        val baseLlmConfig = resolveEffectiveLlmConfig(settings)
                        val sharedLlmConfig = baseLlmConfig.copy(
                            thinkingMode = promoteSharedThinking(baseLlmConfig.thinkingMode)
                        )
                        if (sharedLlmConfig.apiKey.isBlank() && !isLocalEndpoint(sharedLlmConfig.baseUrl)) {
                            return@withContext Result.failure(IllegalStateException("请先填写 LLM API Key"))
                        }
                        executeLlmChatWithDiagnostics(
                            sharedLlmConfig, systemPrompt, userPrompt, attachedScreenshot,
                            visionConfig?.copy(thinkingMode = ThinkingMode.AUTO),
                            true, 1536, onThinking, streamCallback
                        )
                    }
                    PipelineMode.MULTIMODAL_DIRECT -> {
                        val baseMultimodalConfig = settings.multimodalConfig
                        val multimodalConfig = baseMultimodalConfig.copy(
                            thinkingMode = promoteSharedThinking(baseMultimodalConfig.thinkingMode)
                        )
                        if (multimodalConfig.apiKey.isBlank() && !isLocalEndpoint(multimodalConfig.baseUrl)) {
                            return@withContext Result.failure(IllegalStateException("请先填写多模态 API Key"))
                        }
                        when (multimodalConfig.protocol) {
                            // The Gemini-native multimodal config gets both prompts joined into
                            // one text, plus the screenshot.
                            MultimodalProtocol.GEMINI_NATIVE -> callGeminiTextOnlyWithDiagnostics(
                                multimodalConfig,
                                systemPrompt + "\n\n" + userPrompt,
                                attachedScreenshot,
                                true, 1536, onThinking, streamCallback
                            )
                            MultimodalProtocol.OPENAI_AUDIO_CHAT -> executeLlmChatWithDiagnostics(
                                LlmConfig(
                                    baseUrl = multimodalConfig.baseUrl,
                                    apiKey = multimodalConfig.apiKey,
                                    model = multimodalConfig.model,
                                    temperature = multimodalConfig.temperature,
                                    thinkingMode = multimodalConfig.thinkingMode
                                ),
                                systemPrompt, userPrompt, attachedScreenshot,
                                visionConfig?.copy(thinkingMode = ThinkingMode.AUTO),
                                true, 1536, onThinking, streamCallback
                            )
                        }
                    }
                }
            }

            val replyText = outcome.text
            // An empty reply is an error with a retry hint in the app language, not an empty
            // option list.
            if (replyText.isBlank()) {
                return@withContext Result.failure(IOException(AppStrings.pick(
                    settings.appLanguage,
                    "模型返回内容为空，请点「↻ 换一批」重试",
                    "Empty response from model \u2014 tap ↻ Refresh to retry",
                    "模型回傳內容為空，請點「↻ 換一批」重試"
                )))
            }

            // The parsed result is stamped with the call's token usage and model name and marked
            // CLOUD.
            val parsedResult = JevResponseParser.parse(
                replyText,
                redactionSession,
                attachedScreenshot.isNotBlank(),
                redactionSession?.redactionCount ?: 0,
                priorWeightFuser,
                shouldLockOptionOrder(),
                !preferChinese
            ).copy(
                tokenUsage = outcome.tokenUsage,
                modelName = outcome.modelName,
                executionSource = ExecutionSource.CLOUD
            )
            Result.success(parsedResult to effectiveBottomLine)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    // Suspend entry points for transcription, sentence completion, model discovery and probing,
    // plus the helpers that fetch model lists.
    suspend fun transcribeNoteAudio(
        wavFile: File,
        settings: AppSettings,
        activeStyle: ToneStyle,
    ): Result<String> = withContext(Dispatchers.IO) {
        // Delegates to NoteAudioTranscription on the IO dispatcher, passing this engine in.
        NoteAudioTranscription(wavFile, this@AiPipelineEngine, settings, activeStyle).run()
    }

    suspend fun completeSentence(
        settings: AppSettings,
        activeStyle: ToneStyle,
        contextBeforeCursor: String,
        targetAppName: String = "",
        onTokenUsage: ((TokenUsage, String) -> Unit)? = null,
    ): Result<String> = withContext(Dispatchers.IO) {
        // Runs runCompleteSentence on the IO dispatcher with this engine as the first argument.
        runCompleteSentence(this, contextBeforeCursor, settings, activeStyle, targetAppName, onTokenUsage)
    }

    suspend fun fetchAvailableModels(
        slot: ModelCapabilitySlot,
        baseUrl: String,
        apiKey: String,
        protocol: MultimodalProtocol = MultimodalProtocol.OPENAI_AUDIO_CHAT,
    ): Result<List<DiscoveredModelItem>> = withContext(Dispatchers.IO) {
        fetchAvailableModelsResult(baseUrl, apiKey, slot, protocol)
    }

    /**
     * Lists models from a Gemini-style endpoint, authenticated with x-goog-api-key. If that yields
     * nothing and the base URL is not a Google API host, an OpenAI-style list with a Bearer token
     * is tried. It throws the primary error, or a generic one when both lists came back empty.
     */
    internal fun fetchGeminiOrGatewayModels(
        baseUrl: String,
        apiKey: String,
        slot: ModelCapabilitySlot,
    ): List<DiscoveredModelItem> {
        val geminiModelsUrl = EndpointResolver.resolveGeminiModelsEndpoint(baseUrl, apiKey)
        val isGoogleBase = baseUrl.lowercase().contains("googleapis.com")
        val primaryResult = runCatching {
            val request = Request.Builder()
                .url(geminiModelsUrl)
                .get()
                .apply { if (apiKey.isNotEmpty()) header("x-goog-api-key", apiKey) }
                .build()
            httpClient.newCall(request).execute().use { response ->
                val respBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IOException("${response.code}): ${extractErrorDetail(respBody)}")
                }
                return@use parseDiscoveredModelsResponse(respBody, slot)
            }
        }
        val primaryList = primaryResult.getOrNull()
        // An empty list counts as a failure, so the fallback is tried for it too.
        if (!primaryList.isNullOrEmpty()) return primaryList
        // Non-Google gateways may expose an OpenAI-style model list instead.
        if (!isGoogleBase) {
            val openAiFallback = EndpointResolver.resolveGatewayOpenAiModelsFallback(baseUrl)
            val fallbackResult = runCatching {
                val request = Request.Builder()
                    .url(openAiFallback)
                    .get()
                    .apply { if (apiKey.isNotEmpty()) header("Authorization", "Bearer $apiKey") }
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    val respBody = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw IOException("${response.code}): ${extractErrorDetail(respBody)}")
                    }
                    return@use parseDiscoveredModelsResponse(respBody, slot)
                }
            }
            val fallbackList = fallbackResult.getOrNull()
            if (!fallbackList.isNullOrEmpty()) return fallbackList
        }
        // The primary error is preferred even when the fallback also failed.
        throw primaryResult.exceptionOrNull() ?: IOException(
            "未能从该端点解析出可用模型列表"
        )
    }

    /**
     * Lists models from an OpenAI-style models endpoint. For local endpoints an /api/tags listing
     * is tried when that request fails or returns nothing. It throws the first request's error, or
     * a generic one.
     */
    internal fun fetchOpenAiOrLocalModels(
        baseUrl: String,
        apiKey: String,
        slot: ModelCapabilitySlot,
    ): List<DiscoveredModelItem> {
        val modelsUrl = EndpointResolver.resolveOpenAiModelsEndpoint(baseUrl)
        val discoveryBody = runCatching {
            val request = Request.Builder()
                .url(modelsUrl)
                .get()
                .apply { if (apiKey.isNotEmpty()) header("Authorization", "Bearer $apiKey") }
                .build()
            httpClient.newCall(request).execute().use { response ->
                val respBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IOException("${response.code}): ${extractErrorDetail(respBody)}")
                }
                return@use parseDiscoveredModelsResponse(respBody, slot)
            }
        }
        val discoveryList = discoveryBody.getOrNull()
        if (!discoveryList.isNullOrEmpty()) return discoveryList
        // Local servers may only list their models under /api/tags.
        if (isLocalEndpoint(baseUrl)) {
            // The root is the base URL without a trailing /models; a base ending in /v1/models
            // becomes one ending in /v1.
            val root = baseUrl.trimEnd(*charArrayOf()).removeSuffix("").removeSuffix("/models").trimEnd(*charArrayOf())
            val tagsResult = runCatching {
                // The tags request sends no Authorization header.
                val tagsRequest = Request.Builder().url("$root/api/tags").get().build()
                httpClient.newCall(tagsRequest).execute().use { tagsResp ->
                    val tagsBody = tagsResp.body?.string().orEmpty()
                    if (!tagsResp.isSuccessful) {
                        throw IOException("本地模型查询失败 (${tagsResp.code})")
                    }
                    parseDiscoveredModelsResponse(tagsBody, slot)
                }
            }
            val tagsList = tagsResult.getOrNull()
            if (!tagsList.isNullOrEmpty()) return tagsList
        }
        throw discoveryBody.exceptionOrNull() ?: IOException(
            "未能从该端点解析出可用模型列表"
        )
    }

    /**
     * Probes the given models, at most [maxConcurrency] at a time, and reports each result
     * through [onEachResult].
     */
    suspend fun probeModelsBatch(
        slot: ModelCapabilitySlot,
        baseUrl: String,
        apiKey: String,
        modelIds: List<String>,
        protocol: MultimodalProtocol = MultimodalProtocol.OPENAI_AUDIO_CHAT,
        thinkingMode: ThinkingMode = ThinkingMode.DISABLED,
        maxConcurrency: Int = 3,
        onEachResult: (ModelProbeResult) -> Unit = {},
    ): List<ModelProbeResult> = withContext(Dispatchers.IO) {
        probeModelsBatchBody(modelIds, slot, protocol, baseUrl, apiKey, maxConcurrency, thinkingMode, onEachResult)
    }

    suspend fun probeModelLatency(
        slot: ModelCapabilitySlot,
        baseUrl: String,
        apiKey: String,
        modelId: String,
        protocol: MultimodalProtocol = MultimodalProtocol.OPENAI_AUDIO_CHAT,
        thinkingMode: ThinkingMode = ThinkingMode.DISABLED,
    ): ModelProbeResult = withContext(Dispatchers.IO) {
        // Builds ProbeModelLatency with this engine and invokes it at once.
        ProbeModelLatency(this@AiPipelineEngine, slot, baseUrl, apiKey, modelId, protocol, thinkingMode)()
    }

    /**
     * Two-pass OpenAI-compatible STT.
     *
     * Remote endpoints first get the WAV compressed to M4A and sent as audio/mp4.
     * If the endpoint rejects that format (400/415/422), or no compressed file is
     * available, the original WAV is sent instead.
     *
     * The temporary M4A file is always deleted, however the network call ends.
     * DeepSeek ASR endpoints and presets are routed to [transcribeWithDeepSeekAsr].
     */
    internal fun transcribeWithOpenAiStt(
        wavFile: File,
        config: SttConfig,
        biasPrompt: String
    ): String {
        // The DeepSeek check covers the resolved endpoint, the raw base URL and the preset ids,
        // and runs before any compression is attempted.
        val endpoint = EndpointResolver.resolveSttEndpoint(config.baseUrl)
        if (
            EndpointResolver.isDeepSeekAsrEndpoint(endpoint) ||
            EndpointResolver.isDeepSeekAsrEndpoint(config.baseUrl) ||
            config.presetId == "deepseek_asr" ||
            config.presetId == "deepseek"
        ) {
            return transcribeWithDeepSeekAsr(wavFile, config, endpoint)
        }
        // Local endpoints get the original WAV without compression.
        val isLocal = isLocalEndpoint(config.baseUrl)
        // When compression returns null, the method goes straight to the WAV request.
        val compressedFile = if (isLocal) null else AacAudioCompressor.compressWavToM4aOrNull(wavFile)

        try {
            // ── Priority 1: M4A compressed path ──
            if (compressedFile != null) {
                val (code, respBody) =
                    sendAudioMultipart(
                        config = config,
                        biasPrompt = biasPrompt,
                        endpoint = endpoint,
                        httpClient = httpClient,
                        audioFile = compressedFile,
                        mimeType = "audio/mp4"
                    )
                when {
                    // A 2xx response is parsed as the transcript. 400, 415 and 422 are taken as a
                    // format rejection and retried with WAV. Any other code throws without trying
                    // WAV.
                    code in 200..299 -> {
                        return parseSttResponse(respBody)
                    }
                    // Format-rejection codes: endpoint doesn't handle m4a — fall through to WAV.
                    code == 400 || code == 415 || code == 422 -> { /* fall through to Priority 2 */ }
                    else -> throw IOException("STT 接口错误 ($code): ${extractErrorDetail(respBody)}")
                }
            }

            // ── Priority 2: Raw WAV fallback ──
            val (code, respBody) =
                sendAudioMultipart(
                    config = config,
                    biasPrompt = biasPrompt,
                    endpoint = endpoint,
                    httpClient = httpClient,
                    audioFile = wavFile,
                    mimeType = "audio/wav"
                )
            if (code !in 200..299) {
                throw IOException("STT 接口错误 ($code): ${extractErrorDetail(respBody)}")
            }
            return parseSttResponse(respBody)
        } finally {
            // The temporary M4A file is always removed.
            runCatching { compressedFile?.delete() }
        }
    }

    /** Sends one multipart/form-data STT request for [audioFile]. Returns (httpCode, body). */
    private fun sendAudioMultipart(
        config: SttConfig,
        biasPrompt: String,
        endpoint: String,
        httpClient: OkHttpClient,
        audioFile: File,
        mimeType: String
    ): Pair<Int, String> {
        // The file, model and response_format=json fields are always sent; language and prompt
        // only when non-blank. The key is trimmed and sent as a Bearer token only when present.
        val bodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                audioFile.name,
                audioFile.asRequestBody(mimeType.toMediaType())
            )
            .addFormDataPart("model", config.model.trim())
            .addFormDataPart("response_format", "json")

        if (config.language.isNotBlank()) {
            bodyBuilder.addFormDataPart("language", config.language.trim())
        }
        if (biasPrompt.isNotBlank()) {
            bodyBuilder.addFormDataPart("prompt", biasPrompt)
        }

        val requestBuilder = Request.Builder()
            .url(endpoint)
            .post(bodyBuilder.build())
        if (config.apiKey.isNotBlank()) {
            requestBuilder.header("Authorization", "Bearer ${config.apiKey.trim()}")
        }

        // The body is read fully inside use, so the response is closed before returning. Status
        // codes are returned, not thrown, and the caller decides on retries.
        httpClient.newCall(requestBuilder.build()).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            return response.code to responseBody
        }
    }

    /**
     * DeepSeek ASR gets only the file part, with no model, language or prompt fields. A non-2xx
     * response throws with the extracted error detail.
     */
    internal fun transcribeWithDeepSeekAsr(
        wavFile: File,
        config: SttConfig,
        resolvedUrl: String = EndpointResolver.resolveSttEndpoint(config.baseUrl)
    ): String {
        val multipart = buildDeepSeekAsrMultipartBody(wavFile)
        val requestBuilder = Request.Builder()
            .url(resolvedUrl)
            .post(multipart)
        if (config.apiKey.isNotBlank()) {
            requestBuilder.header("Authorization", "Bearer ${config.apiKey.trim()}")
        }

        return httpClient.newCall(requestBuilder.build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (response.code !in 200..299) {
                throw IOException("STT 接口错误 (${response.code}): ${extractErrorDetail(body)}")
            }
            parseSttResponse(body)
        }
    }

    /**
     * Wrapper that drops the diagnostics and returns only the text.
     */
    internal fun callOpenAiChatCompletion(
        config: LlmConfig,
        systemPrompt: String,
        userPrompt: String
    ): String {
        return callOpenAiChatCompletionWithDiagnostics(
            config = config,
            systemPrompt = systemPrompt,
            userPrompt = userPrompt
        ).text
    }

    /**
     * OpenAI-compatible chat completion with a retry ladder for HTTP 400. The first request
     * carries temperature (unless the model rejects it), the dynamic thinking hint, and stream
     * options when streaming. Each 400 that matches a known rejection is retried with that part
     * removed or changed, and working workarounds are cached by endpoint and model. The outcome's
     * diagnostics list every attempt.
     */
    internal fun callOpenAiChatCompletionWithDiagnostics(
        config: LlmConfig,
        systemPrompt: String,
        userPrompt: String,
        imageJpegBase64: String = "",
        forJevCopilot: Boolean = false,
        onThinkingStarted: (() -> Unit)? = null,
        onStreamingTextUpdate: ((String) -> Unit)? = null,
    ): ChatCallOutcome {
        val endpoint = EndpointResolver.resolveChatEndpoint(config.baseUrl)
        // Models that reject temperature never get it, and the last-resort retry treats
        // temperature as already removed.
        val temperatureDeprecated = isSamplingTemperatureDeprecated(config.model)
        val useTemperature = !temperatureDeprecated
        // Streaming is requested exactly when a streaming callback is given.
        val wantStream = onStreamingTextUpdate != null
        // The stream_options cache key is the trimmed, lowercased base URL and model joined by
        // '|'.
        val modelKey = (config.baseUrl.trim().lowercase() + "|" + config.model.trim().lowercase())
        // stream_options is left out for keys that rejected it before, and this var is cleared
        // again when a retry drops it.
        var includeStreamOptions = wantStream && modelKey !in unsupportedStreamOptionsKeys

        val diagnostics = mutableListOf<String>(
            "POST $endpoint",
            "Model=${config.model.trim()} | ThinkingMode=${config.thinkingMode.name} | Stream=$wantStream",
        )
        var lastStatusCode = 0
        // Shared attempt counter, so diagnostic lines are numbered #1, #2 and so on across all
        // retries.
        val attemptRef = Ref.IntRef()

        // Builds the request body; the second value tells whether a thinking hint was added.
        fun buildBody(
            useTemperatureFlag: Boolean,
            thinkingSyntax: String?,
            streamFlag: Boolean = wantStream,
            includeStreamOptionsFlag: Boolean = includeStreamOptions
        ): Pair<JsonObject, Boolean> {
            // The thinking flag returned by buildOpenAiChatBody is ignored; the hint is detected
            // from the body's enable_thinking or thinking keys instead. A body with only
            // reasoning_effort therefore counts as having no hint.
            val (body, _) = buildOpenAiChatBody(
                config = config,
                systemPrompt = systemPrompt,
                userText = userPrompt,
                imageBase64 = imageJpegBase64,
                stream = streamFlag,
                includeUsage = includeStreamOptionsFlag,
                includeTemperature = useTemperatureFlag,
                includeThinkingHint = forJevCopilot,
                thinkingStyle = thinkingSyntax,
            )
            body.addProperty("stream", streamFlag)
            val hint = body.has("enable_thinking") || body.has("thinking")
            return body to hint
        }

        fun sendOnce(
            sentBody: JsonObject,
            sentStream: Boolean
        ): Triple<Int, String, ChatCallOutcome?> {
            val (code, respBody, streamed) = sendOpenAiChatOnce(
                attemptRef = attemptRef,
                url = endpoint,
                config = config,
                systemPrompt = systemPrompt,
                userText = userPrompt,
                body = sentBody,
                stream = sentStream,
                onThinkingStarted = onThinkingStarted,
                onStreamingTextUpdate = onStreamingTextUpdate,
                diagnosticsLog = diagnostics,
            )
            lastStatusCode = code
            return Triple(code, respBody, streamed)
        }

        // First attempt: a null thinkingSyntax lets applyThinkingControl choose the syntax from
        // cached preferences and model rules.
        val (sentBody, thinkingHintApplied) = buildBody(useTemperature, null)

        var (code, respBody, outcome) = sendOnce(sentBody, wantStream)

        // An image rejected with 400/415/422 and a vision-related message marks this endpoint and
        // model as non-vision, then throws. Later requests then skip the image up front through
        // isVisionMarkedUnsupported.
        if (code in setOf(400, 415, 422) && imageJpegBase64.isNotBlank() && isVisionPayloadRejectionHttp400(respBody)) {
            markVisionUnsupported(config.baseUrl, config.model)
            throw IOException(
                "当前模型不支持多模态图片输入 ($code): ${extractErrorDetail(respBody)}\n" +
                    "--- 诊断日志 ---\n${diagnostics.joinToString("\n")}"
            )
        }

        // The endpoint rejects stream_options: remember that and retry with plain streaming.
        if (code == 400 && wantStream && includeStreamOptions &&
            (respBody.contains("stream_options", ignoreCase = true) || respBody.contains("include_usage", ignoreCase = true))
        ) {
            // The model key is remembered for the whole process, so later streaming calls to this
            // endpoint and model leave stream_options out of their first request.
            unsupportedStreamOptionsKeys.add(modelKey)
            includeStreamOptions = false
            val retry = sendOnce(
                buildBody(useTemperature, null, streamFlag = true, includeStreamOptionsFlag = false).first,
                true
            )
            code = retry.first
            respBody = retry.second
            outcome = retry.third
        }

        // The endpoint rejects streaming: retry without it.
        if (code == 400 && wantStream && respBody.contains("stream", ignoreCase = true)) {
            // Any 400 that mentions 'stream' during a streaming request is retried without
            // streaming. The outcome then comes from the buffered body, and the streaming callback
            // is not fed.
            includeStreamOptions = false
            val retry = sendOnce(
                buildBody(useTemperature, null, streamFlag = false, includeStreamOptionsFlag = false).first,
                false
            )
            code = retry.first
            respBody = retry.second
            outcome = retry.third
        }

        // The thinking parameter was rejected: try the alternate syntax and remember it on success.
        if (code == 400 && thinkingHintApplied && !respBody.contains("temperature", ignoreCase = true)) {
            // Tried only when a thinking hint was sent and the error does not blame temperature.
            // Volcengine-style endpoints switch between the thinking object and reasoning_effort,
            // and a success stores the working syntax for applyThinkingControl.
            val alt = alternateThinkingSyntaxForFallback(
                sentBody = sentBody,
                baseUrl = config.baseUrl,
                model = config.model,
                thinkingMode = config.thinkingMode
            )
            if (alt != null) {
                val retry = sendOnce(buildBody(useTemperature, alt).first, wantStream)
                code = retry.first
                respBody = retry.second
                outcome = retry.third
                if (code in 200..299) {
                    rememberPreferredThinkingSyntax(config.baseUrl, config.model, config.thinkingMode, alt)
                }
            }
        }

        // Last resort: drop the thinking hint and, if it was the cause, the temperature.
        if (code == 400 && (thinkingHintApplied || !temperatureDeprecated)) {
            // Last resort for a 400 that remains when a thinking hint was sent or temperature is
            // still present. If the error names temperature, it is dropped; otherwise the thinking
            // hint is blamed and marked unsupported for this endpoint, model and mode. The retry
            // uses syntax 'none', which adds no thinking parameter.
            val temperatureRejected = !temperatureDeprecated && respBody.contains("temperature", ignoreCase = true)
            if (thinkingHintApplied && !temperatureRejected) {
                markThinkingHintUnsupported(config.baseUrl, config.model, config.thinkingMode)
            }
            val retry = sendOnce(
                buildBody(if (temperatureRejected) false else useTemperature, "none").first,
                wantStream
            )
            code = retry.first
            respBody = retry.second
            outcome = retry.third

            // If that still fails and temperature was not blamed, one more attempt drops
            // temperature as well.
            if (code == 400 && !temperatureDeprecated && !temperatureRejected) {
                val retry2 = sendOnce(buildBody(false, "none").first, wantStream)
                code = retry2.first
                respBody = retry2.second
                outcome = retry2.third
            }
        }

        // The error message includes the full attempt log after a separator.
        if (code !in 200..299) {
            throw IOException(
                "LLM 接口错误 ($code): ${extractErrorDetail(respBody)}\n--- 诊断日志 ---\n${diagnostics.joinToString("\n")}"
            )
        }

        // A successful stream has already produced the outcome; only buffered responses are parsed
        // below.
        if (outcome != null) {
            return outcome
        }

        // Buffered responses take usage from the body or, when it is absent, estimate it from the
        // prompt and reply text.
        val text = parseOpenAiChatResponse(respBody)
        val usage = extractOpenAiTokenUsageFromBody(respBody)
            ?: TokenUsage.estimateFromTexts(systemPrompt + "\n" + userPrompt, text)
        // The detailed usage line read from the body, which includes the reasoning text length, is
        // preferred over the generic one.
        val usageDiagnostics = extractUsageDiagnostics(respBody) ?: formatTokenUsageDiagnostics(usage)
        if (usageDiagnostics != null) {
            diagnostics.add(usageDiagnostics)
        }

        return ChatCallOutcome(
            text,
            diagnostics.joinToString("\n"),
            usage,
            config.model.trim()
        )
    }

    // 返回请求体，以及是否已写入思考控制参数
    private fun buildOpenAiChatBody(
        config: LlmConfig,
        systemPrompt: String,
        userText: String,
        imageBase64: String,
        stream: Boolean,
        includeUsage: Boolean,
        includeTemperature: Boolean,
        includeThinkingHint: Boolean,
        thinkingStyle: String?
    ): Pair<JsonObject, Boolean> {
        // Builds the OpenAI-style body. thinkingStyle picks how thinking is expressed: null defers
        // to applyThinkingControl and 'none' adds nothing. 'reasoning_effort' sends high when
        // thinking is ENABLED and minimal otherwise. 'thinking_obj' sends type disabled only for
        // DISABLED. Any other value adds nothing.
        val body = JsonObject()
        body.addProperty("model", config.model.trim())
        if (includeTemperature) {
            body.addProperty("temperature", config.temperature)
        }
        body.addProperty("stream", stream)
        // include_usage inside stream_options is added only to streaming bodies.
        if (stream && includeUsage) {
            val streamOptions = JsonObject()
            streamOptions.addProperty("include_usage", true)
            body.add("stream_options", streamOptions)
        }
        val thinkingApplied = when (thinkingStyle) {
            null -> applyThinkingControl(body, config.baseUrl, config.model, config.thinkingMode, includeThinkingHint)
            "none" -> false
            "reasoning_effort" -> {
                body.addProperty("reasoning_effort", if (config.thinkingMode == ThinkingMode.ENABLED) "high" else "minimal")
                true
            }
            "thinking_obj" -> {
                val thinking = JsonObject()
                thinking.addProperty("type", if (config.thinkingMode == ThinkingMode.DISABLED) "disabled" else "enabled")
                body.add("thinking", thinking)
                true
            }
            else -> false
        }

        val messages = JsonArray()
        val systemMsg = JsonObject()
        systemMsg.addProperty("role", "system")
        systemMsg.addProperty("content", systemPrompt)
        messages.add(systemMsg)

        val userMsg = JsonObject()
        userMsg.addProperty("role", "user")

        // With an image, the user content becomes an array holding a text part and a JPEG data-URL
        // part; without one it stays a plain string.
        if (imageBase64.isNotBlank()) {
            val contentArray = JsonArray()

            val textPart = JsonObject()
            textPart.addProperty("type", "text")
            textPart.addProperty("text", userText)
            contentArray.add(textPart)

            val imagePart = JsonObject()
            imagePart.addProperty("type", "image_url")
            val imageUrlObj = JsonObject()
            imageUrlObj.addProperty("url", "data:image/jpeg;base64,$imageBase64")
            imagePart.add("image_url", imageUrlObj)
            contentArray.add(imagePart)

            userMsg.add("content", contentArray)
        } else {
            userMsg.addProperty("content", userText)
        }
        messages.add(userMsg)

        body.add("messages", messages)
        return body to thinkingApplied
    }

    private fun sendOpenAiChatOnce(
        attemptRef: Ref.IntRef,
        url: String,
        config: LlmConfig,
        systemPrompt: String,
        userText: String,
        body: JsonObject,
        stream: Boolean,
        onThinkingStarted: (() -> Unit)?,
        onStreamingTextUpdate: ((String) -> Unit)?,
        diagnosticsLog: MutableList<String>
    ): Triple<Int, String, ChatCallOutcome?> {
        // Sends one chat request. A successful streaming response is read incrementally into a
        // ChatCallOutcome, with an empty body string. Any other response is read fully and
        // returned with a null outcome, so the caller can inspect the code and body.
        attemptRef.element++
        val injected = describeInjectedParams(body)
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
        if (config.apiKey.isNotBlank()) {
            requestBuilder.header("Authorization", "Bearer ${config.apiKey.trim()}")
        }
        val startNano = System.nanoTime()
        httpClient.newCall(requestBuilder.build()).execute().use { response ->
            val code = response.code
            // Error responses are never read as streams, even when streaming was requested.
            if (code in 200..299 && stream) {
                val bodyObj = response.body
                // charStream is wrapped in an 8 KB BufferedReader unless it already is one,
                // because the stream reader works line by line.
                val reader: BufferedReader? = bodyObj?.charStream()?.let { ch ->
                    if (ch is BufferedReader) ch else BufferedReader(ch, 8 * 1024)
                }
                val streamOutcome = readOpenAiStreamOrBufferedJson(reader, onThinkingStarted, onStreamingTextUpdate, startNano)
                var usage = streamOutcome.tokenUsage
                if (usage == null) {
                    usage = TokenUsage.estimateFromTexts("$systemPrompt\n$userText", streamOutcome.text)
                }
                // The duration is floored at 1 ms, so the log never shows 0.
                val durationMs = ((System.nanoTime() - startNano) / 1_000_000).coerceAtLeast(1)
                diagnosticsLog.add("#${attemptRef.element} [$injected] -> HTTP ${response.code} (${durationMs} ms stream, ttft=${streamOutcome.ttftMs} ms)")
                val usageDig = streamOutcome.usageDiagnostic ?: formatTokenUsageDiagnostics(usage)
                if (usageDig != null) diagnosticsLog.add(usageDig)
                // The outcome's diagnostics are the log joined at this moment, earlier attempts
                // included.
                return Triple(
                    response.code,
                    "",
                    ChatCallOutcome(
                        streamOutcome.text,
                        diagnosticsLog.joinToString("\n"),
                        usage,
                        config.model.trim(),
                        streamOutcome.ttftMs,
                        streamOutcome.genMs
                    )
                )
            }
            val duration = ((System.nanoTime() - startNano) / 1_000_000).coerceAtLeast(1)
            val responseBody = response.body?.string().orEmpty()
            // elapsed is measured after the body has been read and is never below duration.
            val elapsed = ((System.nanoTime() - startNano) / 1_000_000).coerceAtLeast(duration)
            val responseCode = response.code
            if (responseCode in 200..299) {
                diagnosticsLog.add("#${attemptRef.element} [$injected] -> HTTP ${response.code} (${elapsed} ms)")
            } else {
                diagnosticsLog.add("#${attemptRef.element} [$injected] -> HTTP ${response.code} (${elapsed} ms): ${extractErrorDetail(responseBody)}")
            }
            return Triple(response.code, responseBody, null)
        }
    }

    /**
     * Text-only wrapper. The base64 payload can be any audio type named by mimeType, despite the
     * parameter name.
     */
    internal fun callGeminiMultimodalAudio(
        config: MultimodalConfig,
        prompt: String,
        base64Wav: String,
        mimeType: String = "audio/wav",
        imageJpegBase64: String = ""
    ): String = callGeminiMultimodalAudioWithDiagnostics(
        config = config,
        prompt = prompt,
        base64Wav = base64Wav,
        mimeType = mimeType,
        imageJpegBase64 = imageJpegBase64
    ).text

    internal fun callGeminiMultimodalAudioWithDiagnostics(
        config: MultimodalConfig,
        prompt: String,
        base64Wav: String,
        mimeType: String = "audio/wav",
        imageJpegBase64: String = ""
    ): ChatCallOutcome {
        // The parts go in this order: text prompt, optional image, then audio, each binary part as
        // inline_data with its MIME type.
        val parts = JsonArray()
        val textPart = JsonObject()
        textPart.addProperty("text", prompt)
        parts.add(textPart)
        if (imageJpegBase64.isNotBlank()) {
            val imagePart = JsonObject()
            val inline = JsonObject()
            inline.addProperty("mime_type", "image/jpeg")
            inline.addProperty("data", imageJpegBase64)
            imagePart.add("inline_data", inline)
            parts.add(imagePart)
        }
        val audioPart = JsonObject()
        val inlineData = JsonObject()
        inlineData.addProperty("mime_type", mimeType)
        inlineData.addProperty("data", base64Wav)
        audioPart.add("inline_data", inlineData)
        parts.add(audioPart)
        return executeGeminiGenerateContentWithDiagnostics(config, parts)
    }

    internal fun callGeminiTextOnly(
        config: MultimodalConfig,
        fullPrompt: String
    ): String = callGeminiTextOnlyWithDiagnostics(config, fullPrompt).text

    /**
     * Text prompt plus an optional JPEG, sent through the shared generateContent executor.
     * Streaming is used only when onStreamingTextUpdate is given.
     */
    internal fun callGeminiTextOnlyWithDiagnostics(
        config: MultimodalConfig,
        fullPrompt: String,
        imageJpegBase64: String = "",
        forJevCopilot: Boolean = false,
        maxOutputTokens: Int? = null,
        onThinkingStarted: (() -> Unit)? = null,
        onStreamingTextUpdate: ((String) -> Unit)? = null
    ): ChatCallOutcome {
        val parts = JsonArray()
        val textPart = JsonObject()
        textPart.addProperty("text", fullPrompt)
        parts.add(textPart)
        if (imageJpegBase64.isNotBlank()) {
            val imagePart = JsonObject()
            val inline = JsonObject()
            inline.addProperty("mime_type", "image/jpeg")
            inline.addProperty("data", imageJpegBase64)
            imagePart.add("inline_data", inline)
            parts.add(imagePart)
        }
        return executeGeminiGenerateContentWithDiagnostics(
            config = config,
            parts = parts,
            forJevCopilot = forJevCopilot,
            maxOutputTokens = maxOutputTokens,
            onThinkingStarted = onThinkingStarted,
            onStreamingTextUpdate = onStreamingTextUpdate
        )
    }

    /**
     * Gemini generateContent with up to three attempts. The first uses the stream endpoint when
     * there is a streaming callback. A 404/405 from the stream endpoint retries without streaming,
     * and a 400 retries without generationConfig apart from maxOutputTokens. Non-2xx throws with
     * the attempt log; buffered replies are parsed, with usage estimated when missing.
     */
    private fun executeGeminiGenerateContentWithDiagnostics(
        config: MultimodalConfig,
        parts: JsonArray,
        forJevCopilot: Boolean = false,
        maxOutputTokens: Int? = null,
        onThinkingStarted: (() -> Unit)? = null,
        onStreamingTextUpdate: ((String) -> Unit)? = null
    ): ChatCallOutcome {
        var isStream = onStreamingTextUpdate != null
        val url = EndpointResolver.resolveGeminiEndpoint(
            config.baseUrl,
            config.model,
            config.apiKey
        )
        var requestUrl = if (isStream) {
            EndpointResolver.resolveGeminiStreamEndpoint(config.baseUrl, config.model, config.apiKey)
        } else {
            url
        }
        // The logged URL is built with *** in place of a non-blank key.
        val displayUrl = if (isStream) {
            EndpointResolver.resolveGeminiStreamEndpoint(
                config.baseUrl,
                config.model,
                if (config.apiKey.isNotBlank()) "***" else ""
            )
        } else {
            EndpointResolver.resolveGeminiEndpoint(
                config.baseUrl,
                config.model,
                if (config.apiKey.isNotBlank()) "***" else ""
            )
        }
        // includeThinkingHint is always true here, so the thinking rules apply to every Gemini
        // call; null means nothing to add.
        val generationConfig = buildGeminiGenerationConfig(
            model = config.model,
            temperature = config.temperature,
            thinkingMode = config.thinkingMode,
            includeThinkingHint = true,
            forJevCopilot = forJevCopilot,
            maxOutputTokens = maxOutputTokens
        )
        val diag = mutableListOf<String>()
        diag.add("POST $displayUrl")
        diag.add("Model=${config.model.trim()} | ThinkingMode=${config.thinkingMode.name} | Stream=$isStream")
        val attemptRef = Ref.IntRef()

        // The same parts array is reused in every attempt; only generationConfig changes.
        fun buildRequestBody(genConfig: JsonObject?): JsonObject {
            val body = JsonObject()
            val contents = JsonArray()
            val contentObj = JsonObject()
            contentObj.add("parts", parts)
            contents.add(contentObj)
            body.add("contents", contents)
            if (genConfig != null && genConfig.size() > 0) {
                body.add("generationConfig", genConfig)
            }
            return body
        }

        var triple = sendGeminiRequestOnce(
            config = config,
            url = requestUrl,
            payload = buildRequestBody(generationConfig),
            stream = isStream,
            label = generationConfig?.toString() ?: "bare",
            parts = parts,
            attempt = attemptRef,
            diagLines = diag,
            engine = this,
            onStreamStart = onThinkingStarted,
            onChunk = onStreamingTextUpdate
        )
        var httpCode = triple.first
        var responseBody = triple.second
        var streamOutcome = triple.third

        // 流式端点返回 404/405 时，改用普通端点重试
        if (isStream && httpCode in setOf(404, 405)) {
            // After this fallback isStream stays false, so a later 400 retry is also
            // non-streaming.
            requestUrl = url
            isStream = false
            triple = sendGeminiRequestOnce(
                config = config,
                url = requestUrl,
                payload = buildRequestBody(generationConfig),
                stream = false,
                label = "non-stream-fallback",
                parts = parts,
                attempt = attemptRef,
                diagLines = diag,
                engine = this,
                onStreamStart = onThinkingStarted,
                onChunk = onStreamingTextUpdate
            )
            httpCode = triple.first
            responseBody = triple.second
            streamOutcome = triple.third
        }

        // 返回 400 时去掉生成配置重试（仅保留 maxOutputTokens）
        if (httpCode == 400 && generationConfig != null) {
            // The bare retry keeps only a positive maxOutputTokens and drops temperature and
            // thinkingConfig.
            val fallbackConfig = if (maxOutputTokens != null && maxOutputTokens > 0) {
                JsonObject().apply { addProperty("maxOutputTokens", maxOutputTokens) }
            } else {
                null
            }
            triple = sendGeminiRequestOnce(
                config = config,
                url = requestUrl,
                payload = buildRequestBody(fallbackConfig),
                stream = isStream,
                label = "bare-fallback",
                parts = parts,
                attempt = attemptRef,
                diagLines = diag,
                engine = this,
                onStreamStart = onThinkingStarted,
                onChunk = onStreamingTextUpdate
            )
            httpCode = triple.first
            responseBody = triple.second
            streamOutcome = triple.third
        }

        if (httpCode !in 200..299) {
            val detail = extractErrorDetail(responseBody)
            throw IOException(
                "Gemini 接口错误 ($httpCode): $detail\n--- 诊断日志 ---\n" + diag.joinToString("\n")
            )
        }
        // A successful stream already carries the text, usage and timings.
        if (streamOutcome != null) return streamOutcome
        val responseText = parseGeminiResponse(responseBody)
        var usage = extractGeminiTokenUsageFromBody(responseBody)
        if (usage == null) {
            val promptText = extractTextFromGeminiParts(parts)
            usage = TokenUsage.estimateFromTexts(promptText, responseText)
        }
        formatTokenUsageDiagnostics(usage)?.let { diag.add(it) }
        return ChatCallOutcome(
            responseText,
            diag.joinToString("\n"),
            usage,
            config.model.trim()
        )
    }

    /**
     * Sends a single Gemini generateContent request attempt.
     * Returns the HTTP code, the raw body (empty when streamed) and the outcome of a successful stream.
     */
    private fun sendGeminiRequestOnce(
        config: MultimodalConfig,
        url: String,
        payload: JsonObject,
        stream: Boolean,
        label: String,
        parts: JsonArray,
        attempt: Ref.IntRef,
        diagLines: MutableList<String>,
        engine: AiPipelineEngine,
        onStreamStart: (() -> Unit)?,
        onChunk: ((String) -> Unit)?
    ): Triple<Int, String, ChatCallOutcome?> {
        // One Gemini attempt, with the key in the x-goog-api-key header. A successful streaming
        // response is read incrementally and timed. Otherwise the body is read and returned, and
        // for non-2xx codes the error detail is logged.
        attempt.element++
        val req = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
        if (config.apiKey.isNotBlank()) {
            req.header("x-goog-api-key", config.apiKey.trim())
        }
        val startMs = System.nanoTime()
        engine.httpClient.newCall(req.build()).execute().use { response ->
            val code = response.code
            if (code in 200..299 && stream) {
                // Stream the response and record the time to first token.
                val reader = response.body?.charStream()?.let {
                    (it as? BufferedReader) ?: BufferedReader(it, 8192)
                }
                val nativeOutcome = readGeminiStreamOrBufferedJson(
                    reader,
                    onStreamStart,
                    onChunk,
                    startMs
                )
                val promptEstimate = extractTextFromGeminiParts(parts)
                val tokenUsage = nativeOutcome.tokenUsage
                    ?: TokenUsage.estimateFromTexts(promptEstimate, nativeOutcome.text)
                val elapsedMs = ((System.nanoTime() - startMs) / 1_000_000L).coerceAtLeast(1L)
                diagLines.add("#${attempt.element} [$label] -> HTTP ${response.code} ($elapsedMs ms stream, ttft=${nativeOutcome.ttftMs} ms)")
                // The stream's own usage line wins; otherwise a line is formatted from the
                // reported or estimated usage.
                nativeOutcome.usageDiagnostic?.let { diagLines.add(it) }
                    ?: formatTokenUsageDiagnostics(tokenUsage)?.let { diagLines.add(it) }
                val mergedDiag = diagLines.joinToString(separator = "\n")
                return Triple(
                    code,
                    "",
                    ChatCallOutcome(
                        nativeOutcome.text,
                        mergedDiag,
                        tokenUsage,
                        config.model.trim(),
                        nativeOutcome.ttftMs,
                        nativeOutcome.genMs
                    )
                )
            } else {
                val elapsedMs = ((System.nanoTime() - startMs) / 1_000_000L).coerceAtLeast(1L)
                val body = response.body?.string().orEmpty()
                if (code !in 200..299) {
                    diagLines.add("#${attempt.element} [$label] -> HTTP ${response.code} ($elapsedMs ms): ${extractErrorDetail(body)}")
                } else {
                    diagLines.add("#${attempt.element} [$label] -> HTTP ${response.code} ($elapsedMs ms)")
                }
                return Triple(code, body, null)
            }
        }
    }

    internal fun callOpenAiMultimodalAudio(config: MultimodalConfig, prompt: String, base64Wav: String): String {
        return callOpenAiMultimodalAudioWithDiagnostics(config, prompt, base64Wav).text
    }

    internal fun callOpenAiMultimodalAudioWithDiagnostics(
        config: MultimodalConfig,
        prompt: String,
        base64Wav: String
    ): ChatCallOutcome {
        // OpenAI-style audio chat with one retry. After a 400, temperature is dropped if the error
        // names it; otherwise a thinking hint, if one was sent, is marked unsupported. The retry
        // never carries a thinking hint. Usage is estimated from the prompt when the body has
        // none.
        val endpoint = EndpointResolver.resolveChatEndpoint(config.baseUrl)
        var includeTemperature = !isSamplingTemperatureDeprecated(config.model)
        val first = buildMultimodalAudioBody(config, prompt, base64Wav, includeTemperature, true)
        var payload = first.first
        val thinkingApplied = first.second
        val firstAttempt = sendMultimodalAudioOnce(endpoint, config, this, payload)
        var statusCode = firstAttempt.first
        var body = firstAttempt.second
        // A 400 on a request that had neither temperature nor a thinking hint is not retried.
        if (statusCode == 400 && (thinkingApplied || includeTemperature)) {
            val tempRejected = includeTemperature && body.contains("temperature", ignoreCase = true)
            includeTemperature = includeTemperature && !tempRejected
            // A 400 that does not point at temperature is attributed to the thinking hint.
            if (thinkingApplied && !tempRejected) {
                markThinkingHintUnsupported(config.baseUrl, config.model, config.thinkingMode)
            }
            payload = buildMultimodalAudioBody(config, prompt, base64Wav, includeTemperature, false).first
            val retryAttempt = sendMultimodalAudioOnce(endpoint, config, this, payload)
            statusCode = retryAttempt.first
            body = retryAttempt.second
        }

        if (statusCode !in 200..299) {
            throw IOException("多模态接口错误 ($statusCode): ${extractErrorDetail(body)}")
        }

        val text = parseOpenAiChatResponse(body)
        val tokenUsage = extractOpenAiTokenUsageFromBody(body)
            ?: TokenUsage.estimateFromTexts(prompt, text)
        return ChatCallOutcome(
            text,
            formatTokenUsageDiagnostics(tokenUsage) ?: "",
            tokenUsage,
            config.model.trim()
        )
    }

    private fun buildMultimodalAudioBody(
        config: MultimodalConfig,
        prompt: String,
        base64Wav: String,
        includeTemperature: Boolean,
        allowThinkingHint: Boolean
    ): Pair<JsonObject, Boolean> {
        // A single user message with a text part and an input_audio part whose format is fixed to
        // wav.
        val payload = JsonObject()
        payload.addProperty("model", config.model.trim())
        if (includeTemperature) {
            payload.addProperty("temperature", config.temperature)
        }
        var thinkingApplied = false
        if (allowThinkingHint) {
            thinkingApplied = applyThinkingControl(payload, config.baseUrl, config.model, config.thinkingMode)
        }

        val messages = JsonArray()
        val message = JsonObject().apply {
            addProperty("role", "user")
            val content = JsonArray()
            content.add(JsonObject().apply {
                addProperty("type", "text")
                addProperty("text", prompt)
            })
            content.add(JsonObject().apply {
                addProperty("type", "input_audio")
                add("input_audio", JsonObject().apply {
                    addProperty("data", base64Wav)
                    addProperty("format", "wav")
                })
            })
            add("content", content)
        }
        messages.add(message)
        payload.add("messages", messages)
        return payload to thinkingApplied
    }

    /**
     * Returns the status and body; the caller handles non-2xx codes.
     */
    private fun sendMultimodalAudioOnce(
        endpoint: String,
        config: MultimodalConfig,
        engine: AiPipelineEngine,
        payload: JsonObject
    ): Pair<Int, String> {
        val req = Request.Builder()
            .url(endpoint)
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
        if (config.apiKey.isNotBlank()) {
            req.header("Authorization", "Bearer ${config.apiKey.trim()}")
        }

        engine.httpClient.newCall(req.build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            return response.code to body
        }
    }

    /**
     * Constants, capability caches and pure helpers. The caches live here, so every engine
     * instance shares what was learned about an endpoint until clearUnsupportedThinkingCache runs.
     */
    companion object {
        const val CHUNKED_POLISH_THRESHOLD_CHARS = 600
        private const val JEV_GEMINI_MAX_OUTPUT_TOKENS = 1536
        const val MAX_CONCURRENT_POLISH_CHUNKS = 3
        private const val PREWARM_COOLDOWN_MS = 25_000L

        /**
         * Matches closing option tags, ignoring case, for the JEV streaming previews.
         */
        private val OPT_CLOSE_TAG_REGEX = Regex("</opt>", RegexOption.IGNORE_CASE)
        internal val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
        /**
         * Matches tokens of the form <|tag|> with no pipe inside, such as <|en|>;
         * cleanRawTranscript and cleanModelOutput delete them.
         */
        private val SPECIAL_TOKEN_REGEX = Regex("<\\|[^|]+\\|>")
        /**
         * Non-greedy, so each think pair is removed separately and the text between two blocks is
         * kept.
         */
        private val THINK_BLOCK_REGEX = Regex("<think>[\\s\\S]*?</think>", RegexOption.IGNORE_CASE)
        /**
         * Removes an opening <think> and everything after it, for partial streams whose block has
         * not closed yet.
         */
        private val UNCLOSED_THINK_BLOCK_REGEX = Regex("<think>[\\s\\S]*$", RegexOption.IGNORE_CASE)

        // 线程安全的集合/缓存，按模型 key 记录运行时探测结果。
        private val unsupportedThinkingHintKeys: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap())
        /**
         * Keys (base URL|model) whose endpoint rejected stream_options.
         */
        private val unsupportedStreamOptionsKeys: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap())
        /**
         * Maps a key (base URL|model|mode) to the thinking syntax that worked after a fallback;
         * applyThinkingControl checks it first.
         */
        private val preferredThinkingSyntaxCache = ConcurrentHashMap<String, String>()
        /**
         * Keys (base URL|model) found not to accept images; only markVisionUnsupported adds to it.
         */
        private val runtimeNonVisionModelKeys: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap())

        /**
         * isHallucinatedSilence matches these phrases as substrings, ignoring case. Any transcript
         * containing one, even inside longer speech, is treated as no speech.
         */
        private val HALLUCINATION_PHRASES: List<String> = listOf(
            "\u5b57\u5e55\u7531",
            "Amara.org",
            "\u660e\u955c\u4e0e\u70b9\u70b9",
            "\u4f18\u4f18\u72ec\u64ad\u5267\u573a",
            "Thank you for watching",
            "Subtitles by",
            "\u8bf7\u4e0d\u541d\u70b9\u8d5e",
        )

        /**
         * Chunk boundary sets, tried in this order by findBestChunkBoundary: line breaks, then
         * sentence ends, then clause separators.
         */
        private val PARAGRAPH_BREAK_CHARS = charArrayOf('\n', '\r')
        private val SENTENCE_END_PUNCTUATION =
            charArrayOf('\u3002', '\uff01', '\uff1f', '\uff1b', '.', '!', '?', ';')
        private val CLAUSE_PUNCTUATION = charArrayOf('\uff0c', '\u3001', '\uff1a', ',', ':')

        /**
         * The Gemini fallback prompt asks for this marker on silence, and a reply containing it
         * gives an empty transcript.
         */
        private const val EMPTY_SPEECH_MARKER = "[EMPTY_SPEECH]"
        private const val GEMINI_LITE_MODEL = "gemini-3.5-flash-lite"

        /** Shared OkHttp client configuration. */
        fun defaultHttpClient(): OkHttpClient {
            // Timeouts of 8 s connect, 45 s write and 60 s read. pingInterval sends pings every 25
            // s on WebSocket and HTTP/2 connections. The pool keeps at most 6 idle connections for
            // 90 s each, and failed connections are retried.
            return OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .pingInterval(25, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(6, 90, TimeUnit.SECONDS))
                .retryOnConnectionFailure(true)
                .build()
        }

        /**
         * The key includes the thinking mode, so a hint rejected for ENABLED is not assumed to be
         * rejected for DISABLED.
         */
        private fun thinkingCacheKey(baseUrl: String, model: String, mode: ThinkingMode): String {
            return baseUrl.trim().lowercase(Locale.ROOT) + "|" + model.trim().lowercase(Locale.ROOT) + "|" + mode.name
        }

        internal fun markThinkingHintUnsupported(baseUrl: String, model: String, mode: ThinkingMode) {
            unsupportedThinkingHintKeys.add(thinkingCacheKey(baseUrl, model, mode))
        }

        internal fun rememberPreferredThinkingSyntax(baseUrl: String, model: String, mode: ThinkingMode, syntax: String) {
            preferredThinkingSyntaxCache[thinkingCacheKey(baseUrl, model, mode)] = syntax
        }

        /** Resets all cached capability state. */
        fun clearUnsupportedThinkingCache() {
            // No other code in this class removes entries from these caches.
            unsupportedThinkingHintKeys.clear()
            unsupportedStreamOptionsKeys.clear()
            preferredThinkingSyntaxCache.clear()
            // Also clear vision tracking.
            runtimeNonVisionModelKeys.clear()
        }

        private fun visionCacheKey(baseUrl: String, model: String): String {
            return baseUrl.trim().lowercase(Locale.ROOT) + "|" + model.trim().lowercase(Locale.ROOT)
        }

        /**
         * Blank model names are never recorded, and isVisionMarkedUnsupported returns false for
         * them.
         */
        internal fun markVisionUnsupported(baseUrl: String, model: String) {
            if (model.isNotBlank()) {
                runtimeNonVisionModelKeys.add(visionCacheKey(baseUrl, model))
            }
        }

        fun isVisionMarkedUnsupported(baseUrl: String, model: String): Boolean {
            if (model.isBlank()) return false
            return visionCacheKey(baseUrl, model) in runtimeNonVisionModelKeys
        }

        fun isThinkingHintMarkedUnsupported(baseUrl: String, model: String, mode: ThinkingMode): Boolean {
            return thinkingCacheKey(baseUrl, model, mode) in unsupportedThinkingHintKeys
        }

        /**
         * True only when the model name identifies a known text-only chat model that cannot read images.
         */
        fun isKnownPureTextModel(model: String): Boolean {
            // Recognizes text-only models by normalized name prefix, with vision markers (vl,
            // vision, omni, 4v, -v-, a trailing -v) exempting most families. Examples:
            // deepseek-chat gives true; qwen2.5-vl-7b gives false because of its vl marker. An
            // unknown model gives false, so names that are not recognized count as vision-capable.
            val m = model.trim().lowercase(Locale.ROOT)
            val normalized = normalizeModelCode(model)
            if (normalized.isEmpty()) return false
            val hasVisionMarker = m.contains("vl") || m.contains("vision") || m.contains("omni") ||
                m.contains("4v") || m.contains("-v-") || m.endsWith("-v")

            if (normalized.startsWith("deepseek-") && !normalized.contains("vl")) return true
            val qwenText = normalized.startsWith("qwen-turbo") ||
                normalized.startsWith("qwen-plus") ||
                normalized.startsWith("qwen-max")
            if ((normalized.startsWith("qwen2.5-") || normalized.startsWith("qwen2-") ||
                    normalized.startsWith("qwen3-") || m.contains("qwen3-")) && !hasVisionMarker
            ) return true
            if (qwenText && !hasVisionMarker) return true
            // Doubao families are checked only for the word vision, not for the general markers.
            if ((normalized.startsWith("doubao-1-5-lite") || normalized.startsWith("doubao-1-5-pro") ||
                    normalized.startsWith("doubao-lite") || normalized.startsWith("doubao-pro")) &&
                !m.contains("vision")
            ) return true
            if ((normalized.startsWith("glm-4-flash") || normalized.startsWith("glm-4-air") ||
                    normalized.startsWith("glm-4-plus") || normalized.startsWith("glm-4-9b") ||
                    normalized == "glm-4") && !hasVisionMarker
            ) return true
            if ((normalized.startsWith("yi-lightning") || normalized.startsWith("llama-3.3") ||
                    normalized.startsWith("llama-3.1")) && !hasVisionMarker
            ) return true
            return false
        }

        /** Vision must be possible via primary text model or dedicated Gemini vision config. */
        fun canRouteVisionScreenshot(
            primaryBaseUrl: String,
            primaryModel: String,
            fallbackGeminiConfig: MultimodalConfig?
        ): Boolean {
            // Gemini-native URLs can always take the image; known text-only models need the Gemini
            // fallback config; any other model is assumed able.
            if (EndpointResolver.isGeminiNativeHttpUrl(primaryBaseUrl)) return true
            if (isKnownPureTextModel(primaryModel)) {
                return fallbackGeminiConfig != null
            }
            return true
        }

        // Companion helpers that detect vision rejections, pick a fallback thinking syntax, describe injected
        // parameters, and parse and format token usage from provider responses.
        /**
         * Detects an error body saying the endpoint rejected image / multimodal content,
         * checking English phrases case-insensitively and Chinese phrases as given.
         */
        fun isVisionPayloadRejectionHttp400(respBody: String): Boolean {
            // English markers are matched on the lowercased body, Chinese markers on the original.
            // Broad words like vision or multimodal anywhere in the body count as a rejection.
            val lower = respBody.lowercase(Locale.ROOT)
            if (lower.contains("image_url") ||
                lower.contains("multimodal") ||
                lower.contains("vision") ||
                lower.contains("content must be a string") ||
                lower.contains("expected a string") ||
                lower.contains("invalid type: sequence") ||
                lower.contains("unsupported content type") ||
                lower.contains("does not support image") ||
                lower.contains("not support image") ||
                lower.contains("image input")
            ) {
                return true
            }
            return respBody.contains("不支持图片") ||
                respBody.contains("不支持图像") ||
                respBody.contains("不支持多模态") ||
                respBody.contains("不支持视觉") ||
                (respBody.contains("多模态") && respBody.contains("不支持"))
        }

        /**
         * For Volcengine / Doubao endpoints, returns the other thinking syntax to retry with,
         * or null when no alternate applies.
         */
        internal fun alternateThinkingSyntaxForFallback(
            sentBody: JsonObject,
            baseUrl: String,
            model: String,
            thinkingMode: ThinkingMode,
        ): String? {
            // AUTO never gets an alternate. Example: a doubao model that was sent a thinking
            // object gets reasoning_effort next, and the reverse; endpoints that are not
            // Volcengine-style get null.
            if (thinkingMode == ThinkingMode.AUTO) return null
            val url = baseUrl.trim().lowercase(Locale.ROOT)
            val code = normalizeModelCode(model)
            val isVolcengine = url.contains("volces.com") ||
                code.startsWith("doubao") ||
                code.startsWith("ep-")
            if (sentBody.has("thinking") && isVolcengine) return "reasoning_effort"
            if (sentBody.has("reasoning_effort") && isVolcengine) return "thinking_obj"
            return null
        }

        /**
         * Sums up the thinking and temperature fields actually sent, for the log. Example:
         * {temperature: 0.7, enable_thinking: false} gives 'enable_thinking=false, temp=0.7'; a
         * body with neither gives 'bare'.
         */
        internal fun describeInjectedParams(body: JsonObject): String {
            val parts = ArrayList<String>()
            body.get("reasoning_effort")?.takeIf { it.isJsonPrimitive }?.asString?.let {
                parts.add("reasoning_effort=$it")
            }
            body.getAsJsonObject("thinking")?.get("type")?.takeIf { it.isJsonPrimitive }?.asString?.let {
                parts.add("thinking.type=$it")
            }
            body.get("enable_thinking")?.takeIf { it.isJsonPrimitive }?.let {
                parts.add("enable_thinking=${it.asBoolean}")
            }
            body.get("temperature")?.takeIf { it.isJsonPrimitive }?.let {
                parts.add("temp=${it.asFloat}")
            }
            if (parts.isEmpty()) return "bare"
            return parts.joinToString(", ")
        }

        /**
         * Adds only usages that report something, and returns null when none do. Example: [null,
         * A, empty] gives A.
         */
        internal fun sumTokenUsages(usages: List<TokenUsage?>): TokenUsage? {
            var out: TokenUsage? = null
            for (u in usages) {
                if (u == null || !u.hasUsage) continue
                out = if (out == null) u else out + u
            }
            return out
        }

        /**
         * Joins the text parts with no separator, skipping image and audio parts, to estimate
         * prompt tokens.
         */
        internal fun extractTextFromGeminiParts(parts: JsonArray): String {
            val sb = StringBuilder()
            for (p in parts) {
                if (p.isJsonObject) {
                    val t = p.asJsonObject.get("text")
                    if (t != null && t.isJsonPrimitive) {
                        t.asString?.let { sb.append(it) }
                    }
                }
            }
            return sb.toString()
        }

        /**
         * Normalizes OpenAI-style usage. Cached tokens come from prompt_tokens_details or
         * prompt_cache_hit_tokens, clamped to the prompt count, and an all-zero object gives null.
         * Reasoning tokens are subtracted from completion_tokens unless the total shows them
         * counted separately.
         */
        internal fun extractOpenAiTokenUsage(usage: JsonObject?): TokenUsage? {
            if (usage == null) return null
            val prompt = usage.get("prompt_tokens")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            val promptDetails = usage.getAsJsonObject("prompt_tokens_details")
            val cached = (promptDetails?.get("cached_tokens")?.takeIf { it.isJsonPrimitive }?.asLong
                ?: usage.get("prompt_cache_hit_tokens")?.takeIf { it.isJsonPrimitive }?.asLong
                ?: 0L).coerceIn(0L, prompt)
            
            val rawCompletion = usage.get("completion_tokens")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            val completionDetails = usage.getAsJsonObject("completion_tokens_details")
            val reasoning = completionDetails?.get("reasoning_tokens")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            val total = usage.get("total_tokens")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            if (prompt == 0L && rawCompletion == 0L && reasoning == 0L && total == 0L) return null
            
            // completion_tokens may include the reasoning tokens; visible output excludes them.
            var visibleCompletion = rawCompletion
            // Example: prompt 100, completion 300, reasoning 200, total 400. Since 400 < 600,
            // visible output is 100 and the total stays 400. With a total of 600 nothing is
            // subtracted and visible output is 300.
            if (reasoning > 0L) {
                // Only subtract if the reasoning wasn't already explicitly separated from completion_tokens
                // (then rawCompletion is already visible-only).
                if (total <= 0L || total < prompt + rawCompletion + reasoning) {
                    if (rawCompletion >= reasoning) {
                        visibleCompletion = (rawCompletion - reasoning).coerceAtLeast(0L)
                    }
                }
            }
            // The total is never below the sum of its parts, and a missing total becomes that sum.
            val normalizedTotal = if (total > 0L) {
                maxOf(total, prompt + visibleCompletion + reasoning)
            } else {
                prompt + visibleCompletion + reasoning
            }
            return TokenUsage(
                promptTokens = prompt,
                cachedTokens = cached,
                completionTokens = visibleCompletion,
                reasoningTokens = reasoning,
                totalTokensOverride = normalizedTotal,
                isEstimated = false,
            )
        }

        /**
         * A parse error, or a body that is not a JSON object, gives null instead of throwing.
         */
        internal fun extractOpenAiTokenUsageFromBody(respBody: String): TokenUsage? {
            return try {
                val root = JsonParser.parseString(respBody.trim())
                if (!root.isJsonObject) return null
                extractOpenAiTokenUsage(root.asJsonObject.getAsJsonObject("usage"))
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * Gemini reports thoughts separately, so nothing is subtracted; cached tokens are clamped
         * to the prompt count.
         */
        internal fun extractGeminiTokenUsage(usageMetadata: JsonObject?): TokenUsage? {
            if (usageMetadata == null) return null
            val prompt = usageMetadata.get("promptTokenCount")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            val cached = (usageMetadata.get("cachedContentTokenCount")
                ?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L).coerceIn(0L, prompt)
                
            val rawCompletion = usageMetadata.get("candidatesTokenCount")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            val reasoning = usageMetadata.get("thoughtsTokenCount")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            val total = usageMetadata.get("totalTokenCount")
                ?.takeIf { it.isJsonPrimitive }?.asLong?.coerceAtLeast(0L) ?: 0L
            if (prompt == 0L && rawCompletion == 0L && reasoning == 0L && total == 0L) return null
            
            // Gemini separates candidatesTokenCount and thoughtsTokenCount, so rawCompletion is visible-only.
            val visibleCompletion = rawCompletion
            val normalizedTotal = if (total > 0L) {
                maxOf(total, prompt + visibleCompletion + reasoning)
            } else {
                prompt + visibleCompletion + reasoning
            }
            return TokenUsage(
                promptTokens = prompt,
                cachedTokens = cached,
                completionTokens = visibleCompletion,
                reasoningTokens = reasoning,
                totalTokensOverride = normalizedTotal,
                isEstimated = false,
            )
        }

        internal fun extractGeminiTokenUsageFromBody(respBody: String): TokenUsage? {
            return try {
                val root = JsonParser.parseString(respBody.trim())
                when {
                    // A JSON array is a buffered stream of chunks, and the last chunk with usage
                    // wins.
                    root.isJsonObject -> extractGeminiTokenUsage(root.asJsonObject.getAsJsonObject("usageMetadata"))
                    root.isJsonArray -> {
                        // Streamed chunks: the last chunk carrying usage wins.
                        var merged: TokenUsage? = null
                        for (el in root.asJsonArray) {
                            if (!el.isJsonObject) continue
                            val u = extractGeminiTokenUsage(el.asJsonObject.getAsJsonObject("usageMetadata"))
                            if (u != null) merged = u
                        }
                        merged
                    }
                    else -> null
                }
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * One-line token usage diagnostics; null when there is no usage.
         */
        internal fun formatTokenUsageDiagnostics(usage: TokenUsage?, reasoningTextLen: Int = 0): String? {
            // Example: prompt 120 with 80 cached, 40 visible output, 200 reasoning, estimated,
            // gives 'Tokens: in=120 (cache=80) | out=40 | reasoning=200 (est)'.
            if (usage == null || !usage.hasUsage) return null
            val sb = StringBuilder()
            sb.append("Tokens: in=${usage.safePromptTokens}")

            if (usage.safeCachedTokens > 0L) {
                sb.append(" (cache=${usage.safeCachedTokens})")
            }
            sb.append(" | out=${usage.visibleOutputTokens}")
            if (usage.safeReasoningTokens > 0L) {
                sb.append(" | reasoning=${usage.safeReasoningTokens}")
            }
            if (usage.isEstimated) {
                sb.append(" (est)")
            }
            if (reasoningTextLen > 0) {
                sb.append(" (reasoning_chars=$reasoningTextLen)")
            }
            return sb.toString()
        }

        /**
         * Reads the usage fields and the length of the first choice's reasoning_content straight
         * from the body, without the subtraction done in extractOpenAiTokenUsage. Returns null
         * when there is neither usage nor reasoning text, or when parsing fails.
         */
        internal fun extractUsageDiagnostics(respBody: String): String? {
            return try {
                val json = JsonParser.parseString(respBody.trim()).asJsonObject
                val usage = json.getAsJsonObject("usage")
                
                // Length of the reasoning text returned in the first choice's message.
                val choices = json.getAsJsonArray("choices")
                val msg = choices?.takeIf { it.size() > 0 }?.get(0)?.asJsonObject?.getAsJsonObject("message")
                val reasoningText = msg?.get("reasoning_content")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                val reasoningLen = reasoningText.length

                if (usage == null && reasoningLen == 0) return null

                val prompt = usage?.get("prompt_tokens")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                val promptDetails = usage?.getAsJsonObject("prompt_tokens_details")
                val cached = (promptDetails?.get("cached_tokens")?.takeIf { it.isJsonPrimitive }?.asInt 
                              ?: usage?.get("prompt_cache_hit_tokens")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0)
                val completion = usage?.get("completion_tokens")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                val completionDetails = usage?.getAsJsonObject("completion_tokens_details")
                val cloudReasoning = completionDetails?.get("reasoning_tokens")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0

                val sb = StringBuilder()
                sb.append("Tokens: in=$prompt (cache=$cached) | out=$completion | reasoning_tokens=$cloudReasoning")
                if (reasoningLen > 0) {
                    sb.append(" (reasoning_chars=$reasoningLen)")
                }
                sb.toString()
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Short labels for probe failures; all 5xx codes share one label, and any other code shows
         * as HTTP n.
         */
        internal fun formatProbeHttpError(code: Int): String {
            return when (code) {
                401 -> "鉴权失败 (401)"
                403 -> "未开通/无权限 (403)"
                404 -> "不可用 (404)"
                429 -> "限流 (429)"
                in 500..599 -> "服务端错误 ($code)"
                else -> "HTTP $code"
            }
        }

        /**
         * Adds a thinking on/off parameter suited to the endpoint and model, and returns whether
         * one was added. AUTO adds nothing unless forJevCopilot is set, and models that always
         * think get nothing. Otherwise a cached preferred syntax wins, then per-family rules
         * choose reasoning_effort, enable_thinking or a thinking object. Keys marked unsupported
         * get nothing.
         */
        fun applyThinkingControl(
            body: JsonObject,
            baseUrl: String,
            model: String,
            thinkingMode: ThinkingMode,
            forJevCopilot: Boolean = false
        ): Boolean {
            if (thinkingMode == ThinkingMode.AUTO && !forJevCopilot) return false

            val normBase = baseUrl.trim().lowercase(Locale.ROOT)
            val modelLower = model.trim().lowercase(Locale.ROOT)
            val code = normalizeModelCode(model)
            if (code.isEmpty()) return false

            val thinkingKey = thinkingCacheKey(baseUrl, model, thinkingMode)
            // A hint rejected before for this endpoint, model and mode is not sent again in this
            // process.
            if (unsupportedThinkingHintKeys.contains(thinkingKey)) return false

            val enableThinking = thinkingMode == ThinkingMode.ENABLED
            val localHost = isLocalEndpoint(normBase)

            // Only the always-thinking branch leaves a value in always, and it is false; every
            // other branch returns directly.
            val always = when {
                // Models that always think take no thinking hint.
                code == "deepseek-reasoner" || code.startsWith("qwq") ||
                        code.contains("-thinking") || code.endsWith("thinking") -> false

                // Copilot with AUTO turns thinking on for families known to accept a switch, with
                // medium effort for newer Doubao; other models get nothing.
                thinkingMode == ThinkingMode.AUTO && forJevCopilot -> {
                    when {
                        code == "deepseek-chat" || code.startsWith("deepseek-v3.1") || code.startsWith("deepseek-v3-1")
                            || code.startsWith("deepseek-v3.2") || code.startsWith("deepseek-v3-2") -> {
                            // A siliconflow host gets enable_thinking; other hosts get the
                            // thinking object.
                            if (normBase.contains("siliconflow")) {
                                body.addProperty("enable_thinking", true)
                            } else {
                                body.add("thinking", JsonObject().apply { addProperty("type", "enabled") })
                            }
                            return true
                        }
                        code.startsWith("doubao-seed-2") || code.startsWith("doubao-seed-3") ||
                                code.startsWith("doubao-2") || code.startsWith("doubao-3") -> {
                            body.addProperty("reasoning_effort", "medium")
                            return true
                        }
                        else -> {
                            val isQwen3Commercial =
                                ((code.startsWith("qwen") && !code.startsWith("qwen2") && !code.startsWith("qwen1"))
                                        || modelLower.contains("qwen3")
                                        || modelLower.contains("qwen4"))
                            val isDashScopeCommercial = normBase.contains("dashscope.aliyuncs.com")
                                && !code.startsWith("qwen2") && !code.startsWith("qwen1")

                            if (isQwen3Commercial || isDashScopeCommercial) {
                                body.addProperty("enable_thinking", true)
                                return true
                            }
                            return false
                        }
                    }
                }

                else -> {
                    // A syntax remembered after a successful fallback overrides the model rules
                    // below.
                    val cachedSyntax = preferredThinkingSyntaxCache[thinkingKey]
                    if (cachedSyntax == "reasoning_effort") {
                        body.addProperty("reasoning_effort", if (enableThinking) "high" else "minimal")
                        return true
                    }
                    if (cachedSyntax == "thinking_obj") {
                        body.add("thinking", JsonObject().apply {
                            addProperty("type", if (enableThinking) "enabled" else "disabled")
                        })
                        return true
                    }

                    when {
                        code.startsWith("doubao-seed-2") || code.startsWith("doubao-seed-3") ||
                                code.startsWith("doubao-2") || code.startsWith("doubao-3") -> {
                            body.addProperty("reasoning_effort", if (enableThinking) "high" else "minimal")
                            return true
                        }
                        // OpenAI reasoning models get high effort when thinking is enabled and low
                        // otherwise; newer Doubao uses minimal instead of low.
                        code == "o1" || code.startsWith("o1-") ||
                                code == "o3" || code.startsWith("o3-") ||
                                code == "o4" || code.startsWith("o4-") ||
                                code.startsWith("gpt-5") -> {
                            body.addProperty("reasoning_effort", if (enableThinking) "high" else "low")
                            return true
                        }
                        else -> {
                            // Qwen 3-style names, any DashScope model other than qwen1/qwen2, and
                            // siliconflow hybrids take the enable_thinking boolean. On a
                            // siliconflow host, ENABLED alone qualifies any model.
                            val isQwen3Commercial =
                                ((code.startsWith("qwen") && !code.startsWith("qwen2") && !code.startsWith("qwen1"))
                                        || modelLower.contains("qwen3")
                                        || modelLower.contains("qwen4"))
                            val isDashScopeCommercial = normBase.contains("dashscope.aliyuncs.com")
                                && !code.startsWith("qwen2") && !code.startsWith("qwen1")
                            val isSiliconFlowHybrid = normBase.contains("siliconflow") &&
                                    (enableThinking || isQwen3Commercial ||
                                            modelLower.contains("deepseek-v3.1") ||
                                            modelLower.contains("deepseek-v3.2") ||
                                            code.startsWith("hunyuan") ||
                                            code.startsWith("glm-4.5") ||
                                            code.startsWith("glm-4.6") ||
                                            code.startsWith("glm-4.7") ||
                                            code.startsWith("glm-5"))

                            when {
                                isQwen3Commercial || isDashScopeCommercial || isSiliconFlowHybrid -> {
                                    body.addProperty("enable_thinking", enableThinking)
                                    return true
                                }
                                else -> {
                                    // A thinking object is used for volces.com hosts except older
                                    // Doubao lines and deepseek-r1, for Doubao Seed, for newer GLM
                                    // names or the bigmodel.cn host except its older models, and
                                    // for DeepSeek V3.1/V3.2, plus deepseek-chat when enabling.
                                    val explicitThinking =
                                        (normBase.contains("volces.com") &&
                                                !code.startsWith("doubao-1-5") &&
                                                !code.startsWith("doubao-pro") &&
                                                !code.startsWith("doubao-lite") &&
                                                !code.startsWith("deepseek-r1")) ||
                                                code.startsWith("doubao-seed") ||
                                                ((code.startsWith("glm-") &&
                                                        !(code.startsWith("glm-3") || code.startsWith("glm-4-") || code == "glm-4")) ||
                                                        (normBase.contains("bigmodel.cn") &&
                                                                !code.startsWith("glm-4-flash") &&
                                                                !code.startsWith("glm-4-air") &&
                                                                code != "glm-4")) ||
                                                (code.startsWith("deepseek-v3.1") || code.startsWith("deepseek-v3-1") ||
                                                        code.startsWith("deepseek-v3.2") || code.startsWith("deepseek-v3-2") ||
                                                        (enableThinking && code == "deepseek-chat"))

                                    if (explicitThinking) {
                                        body.add("thinking", JsonObject().apply {
                                            addProperty("type", if (enableThinking) "enabled" else "disabled")
                                        })
                                        return true
                                    }

                                    // Known non-thinking models and local hosts get nothing when
                                    // thinking is off. When ENABLED reaches this point, the
                                    // thinking object is still sent.
                                    val isKnownNonThinking =
                                        code == "deepseek-chat" ||
                                                code.startsWith("gpt-4o") ||
                                                code.startsWith("gpt-4.1") ||
                                                code.startsWith("gpt-3.5") ||
                                                code.startsWith("llama") ||
                                                code.startsWith("mistral") ||
                                                code.startsWith("gemma") ||
                                                code.startsWith("qwen2") ||
                                                code.startsWith("glm-4-") || code == "glm-4" ||
                                                code.startsWith("doubao-1-5") ||
                                                code.startsWith("doubao-lite") ||
                                                code.startsWith("doubao-pro") ||
                                                code.startsWith("gemini-") ||
                                        localHost

                                    if (isKnownNonThinking && !enableThinking) {
                                        return false
                                    }

                                    // Models that no rule above matched get the generic thinking
                                    // object.
                                    body.add("thinking", JsonObject().apply {
                                        addProperty("type", if (enableThinking) "enabled" else "disabled")
                                    })
                                    return true
                                }
                            }
                        }
                    }
                }
            }
            return always
        }

        /**
         * Shortcut for DISABLED mode with the copilot flag left false.
         */
        fun applyNonThinkingHints(body: JsonObject, baseUrl: String, model: String): Boolean {
            return applyThinkingControl(body, baseUrl, model, ThinkingMode.DISABLED)
        }

        /**
         * A substring test on the lowercased URL; for example, any URL containing localhost or
         * 192.168. counts as local. A local URL lets callers skip key checks and connection
         * prewarms.
         */
        fun isLocalEndpoint(url: String): Boolean {
            val lower = url.lowercase(Locale.ROOT)
            return lower.contains("localhost")
                    || lower.contains("127.0.0.1")
                    || lower.contains("10.0.2.2")
                    || lower.contains("192.168.")
                    || lower.contains("10.")
        }

        /**
         * Removes <|...|> tokens and trims; '<|zh|><|NEUTRAL|>hello ' becomes 'hello'.
         */
        fun cleanRawTranscript(raw: String): String {
            return SPECIAL_TOKEN_REGEX.replace(raw, "").trim()
        }

        /**
         * Order: closed think blocks, special tokens, then a wrapping polished_text tag, trimming
         * after each step. Example: '<think>x</think> <polished_text>Hi</polished_text>' becomes
         * 'Hi'. An unclosed think block is not removed here.
         */
        fun cleanModelOutput(raw: String): String {
            var content = raw.replace(THINK_BLOCK_REGEX, "").trim()
            content = SPECIAL_TOKEN_REGEX.replace(content, "").trim()
            content = content.removePrefix("<polished_text>")
                .removeSuffix("</polished_text>")
                .trim()
            return content
        }

        /**
         * A body that does not start with { is used whole; a JSON body gives its text field, or
         * empty when the field is absent.
         */
        fun parseSttResponse(respBody: String): String {
            val raw = respBody.trim()
            if (!raw.startsWith("{")) {
                return cleanRawTranscript(raw)
            }
            val json = JsonParser.parseString(raw).asJsonObject
            return cleanRawTranscript(json.get("text")?.asString ?: "")
        }

        fun buildDeepSeekAsrMultipartBody(wavFile: File): MultipartBody {
            return MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    wavFile.name,
                    wavFile.asRequestBody("audio/wav".toMediaType())
                )
                .build()
        }

        @Throws(IOException::class)
        fun parseOpenAiChatResponse(respBody: String): String {
            val json = JsonParser.parseString(respBody).asJsonObject
            val choices = json.getAsJsonArray("choices")
            if (choices == null || choices.size() == 0) {
                throw IOException("模型返回结果为空 (choices 为空)")
            }
            val firstChoice = choices.get(0).asJsonObject
            val messageElem = firstChoice.getAsJsonObject("message")
            val contentElem = messageElem?.get("content")
            val content: String = when {
                contentElem == null || contentElem.isJsonNull -> ""
                contentElem.isJsonPrimitive -> contentElem.asString
                contentElem.isJsonArray -> {
                    val arr: JsonArray = contentElem.asJsonArray
                    arr.joinToString("") { item ->
                        val obj = item.asJsonObject
                        obj.get("text")?.asString ?: ""
                    }
                }
                else -> contentElem.toString()
            }
            return cleanModelOutput(content)
        }

        @Throws(IOException::class)
        fun parseGeminiResponse(respBody: String): String {
            val json = JsonParser.parseString(respBody).asJsonObject
            val candidates = json.getAsJsonArray("candidates")
            if (candidates == null || candidates.size() == 0) {
                throw IOException("Gemini 未返回候选文本 (candidates 为空)")
            }
            val firstCandidate = candidates.get(0).asJsonObject
            val content = firstCandidate.getAsJsonObject("content")
            val parts = content?.getAsJsonArray("parts")

            val result = StringBuilder()
            if (parts != null) {
                for (part in parts) {
                    val obj = part.asJsonObject
                    val thoughtElem = obj.get("thought")
                    val isThought = thoughtElem != null
                            && thoughtElem.isJsonPrimitive
                            && thoughtElem.asJsonPrimitive.isBoolean
                            && thoughtElem.asBoolean
                    if (isThought) continue
                    result.append(obj.get("text")?.asString ?: "")
                }
            }
            return cleanModelOutput(result.toString())
        }

        /**
         * Prefers error.message, then a string error, then a top-level message, and otherwise uses
         * the raw body; the result is cut to 180 characters. A blank body gives a fixed message.
         */
        fun extractErrorDetail(respBody: String): String {
            if (respBody.isBlank()) return "无响应内容"
            return try {
                val json = JsonParser.parseString(respBody).asJsonObject
                (when {
                    json.get("error") == null -> json.get("message")?.asString
                    json.get("error").isJsonObject -> json.get("error").asJsonObject.get("message")?.asString
                    json.get("error").isJsonPrimitive -> json.get("error").asString
                    else -> null
                } ?: respBody).take(180)
            } catch (e: Exception) {
                respBody.take(180)
            }
        }

        /**
         * Empty or whitespace-only input also counts as hallucinated silence.
         */
        fun isHallucinatedSilence(transcript: String): Boolean {
            val cleanText = transcript.trim()
            if (cleanText.isEmpty()) return true
            for (phrase in HALLUCINATION_PHRASES) {
                if (cleanText.contains(phrase, ignoreCase = true)) return true
            }
            return false
        }

        /**
         * Example: 'models/gemini-2.5-flash' gives 'gemini-2.5-flash', and 'Org/Qwen3-8B' gives
         * 'qwen3-8b'; only the part after the last slash is kept.
         */
        fun normalizeModelCode(model: String): String {
            val raw = model.trim().lowercase(Locale.ROOT).removePrefix("models/")
            return if (raw.contains("/")) raw.substringAfterLast("/") else raw
        }

        /**
         * Gemini 3+ / OpenAI o-series 等模型不允许 temperature 采样参数。
         */
        fun isSamplingTemperatureDeprecated(model: String): Boolean {
            val code = normalizeModelCode(model)
            if (code.isEmpty()) return false
            return code.startsWith("gemini-3") ||
                code.startsWith("gemini-4") ||
                code == "o1" || code.startsWith("o1-") ||
                code == "o3" || code.startsWith("o3-") ||
                code == "o4" || code.startsWith("o4-")
        }

        /**
         * 按模型代码返回推荐的最小 thinkingLevel，无推荐时返回 null。
         */
        fun recommendedGeminiThinkingLevel(model: String): String? {
            val code = normalizeModelCode(model)
            if (code.isEmpty()) return null
            // 只处理通用文本生成模型，跳过 TTS / Live / Image 等非纯文本接口
            if (code.contains("tts") ||
                code.contains("live") ||
                code.contains("image") ||
                code.contains("transcribe")
            ) {
                return null
            }
            return when {
                code.startsWith("gemini-3") && code.contains("lite") -> "MINIMAL"
                code.startsWith("gemini-3.6-flash") ||
                    code.startsWith("gemini-3.7-flash") ||
                    code.startsWith("gemini-3.8-flash") ||
                    code.startsWith("gemini-3.9-flash") ||
                    code.startsWith("gemini-4") -> "LOW"
                else -> null
            }
        }

        /**
         * 构建 Gemini generationConfig:
         *
         * 1. temperature (若模型支持采样)
         * 2. maxOutputTokens (输出上限保护)
         * 3. thinkingConfig:
         *    - forJevCopilot = true (混杂处理/Copilot 场景下，"自动" 退化为 "效率优先")
         */
        fun buildGeminiGenerationConfig(
            model: String,
            temperature: Float,
            thinkingMode: ThinkingMode = ThinkingMode.DISABLED,
            includeThinkingHint: Boolean = true,
            forJevCopilot: Boolean = false,
            maxOutputTokens: Int? = null
        ): JsonObject? {
            // Temperature is left out for models that reject it.
            val generationConfig = JsonObject()
            if (!isSamplingTemperatureDeprecated(model)) {
                generationConfig.addProperty("temperature", temperature)
            }

            // maxOutputTokens 上限保护注入
            if (maxOutputTokens != null && maxOutputTokens > 0) {
                generationConfig.addProperty("maxOutputTokens", maxOutputTokens)
            }

            if (!includeThinkingHint) {
                // Without the thinking hint only temperature and the token limit remain; an empty
                // object becomes null, so no generationConfig is sent.
                return if (generationConfig.size() > 0) generationConfig else null
            }

            val code = normalizeModelCode(model)
            // 识别 TTS / Live / Image Generation / Transcribe 等非纯文本模型，
            // 这类模型不走 Copilot 策略，也不注入启用思考的配置
            val isExceptionalModel =
                code.contains("tts") ||
                code.contains("live") ||
                code.contains("image") ||
                code.contains("transcribe")

            // Copilot mode for ordinary Gemini text models. AUTO gets a reduced budget or level by
            // family, ENABLED gets HIGH or a budget of 1024, and DISABLED gets budget 0 for
            // non-pro 2.5 or else the recommended minimum level.
            if (forJevCopilot && !isExceptionalModel) {
                // 混杂处理 Copilot Auto 降级效率优先策略代理（Efficiency Override）
                when (thinkingMode) {
                    ThinkingMode.AUTO -> {
                        if (code.startsWith("gemini-2.5")) {
                            // 2.5 限定下，下调 DynamicThinking 预算至 256
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingBudget", 256)
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        } else if (code.startsWith("gemini-3") && code.contains("lite")) {
                            // 3.x lite 系列使用 LOW
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingLevel", "LOW")
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        } else if (code.startsWith("gemini-3") || code.startsWith("gemini-4")) {
                            // 其余 3.x / 4.x 下调为 MEDIUM
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingLevel", "MEDIUM")
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        }
                    }
                    ThinkingMode.ENABLED -> {
                        if (code.startsWith("gemini-3") || code.startsWith("gemini-4")) {
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingLevel", "HIGH")
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        } else if (code.startsWith("gemini-2.5")) {
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingBudget", 1024)
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        }
                    }
                    ThinkingMode.DISABLED -> {
                        if (code.startsWith("gemini-2.5") && !code.contains("pro")) {
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingBudget", 0)
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        } else {
                            val recommended = recommendedGeminiThinkingLevel(model)
                            if (recommended != null) {
                                val thinkingConfig = JsonObject()
                                thinkingConfig.addProperty("thinkingLevel", recommended)
                                generationConfig.add("thinkingConfig", thinkingConfig)
                            }
                        }
                    }
                }
            } else {
                // 标准处理模式 (Standard Mode)
                when (thinkingMode) {
                    ThinkingMode.DISABLED -> {
                        if (code.startsWith("gemini-2.5") && !code.contains("pro")) {
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingBudget", 0)
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        } else {
                            val recommended = recommendedGeminiThinkingLevel(model)
                            if (recommended != null) {
                                val thinkingConfig = JsonObject()
                                thinkingConfig.addProperty("thinkingLevel", recommended)
                                generationConfig.add("thinkingConfig", thinkingConfig)
                            }
                        }
                    }
                    ThinkingMode.ENABLED -> {
                        // Special models get no thinkingConfig even when thinking is enabled.
                        if (isExceptionalModel) {
                            return if (generationConfig.size() > 0) generationConfig else null
                        }
                        if (code.startsWith("gemini-3") || code.startsWith("gemini-4")) {
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingLevel", "HIGH")
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        } else if (code.startsWith("gemini-2.5")) {
                            val thinkingConfig = JsonObject()
                            thinkingConfig.addProperty("thinkingBudget", 1024)
                            generationConfig.add("thinkingConfig", thinkingConfig)
                        }
                    }
                    ThinkingMode.AUTO -> {
                        // 不注入 thinkingConfig，交由模型默认决策
                    }
                }
            }

            // Callers treat null as nothing to send.
            return if (generationConfig.size() > 0) generationConfig else null
        }

        /**
         * Reads an OpenAI-style response that may be an event stream or a plain JSON body, chosen
         * by the first non-blank line. Streams feed the cleaned cumulative text to
         * onStreamingTextUpdate and signal thinking once, while JSON bodies are parsed whole. TTFT
         * is the time to the first visible text, or else to the first byte.
         */
        @Throws(IOException::class)
        internal fun readOpenAiStreamOrBufferedJson(
            reader: BufferedReader?,
            onThinkingStarted: (() -> Unit)? = null,
            onStreamingTextUpdate: ((String) -> Unit)? = null,
            requestStartNano: Long = System.nanoTime()
        ): StreamReadOutcome {
            if (reader == null) throw IOException("模型返回结果为空")
            var firstLine = reader.readLine()
            while (firstLine != null && firstLine.isBlank()) firstLine = reader.readLine()
            val initialLine = firstLine ?: throw IOException("模型返回结果为空")
            val firstByteReceivedNano = System.nanoTime()
            // Anything that does not start with { or [ is read as an event stream.
            if (!initialLine.trimStart().startsWith("{") && !initialLine.trimStart().startsWith("[")) {
                val builder = StringBuilder()
                var started = false
                var latestStreamingTextUpdateNano: Long = 0L
                var usageJson: JsonObject? = null
                var currentLine: String? = initialLine
                while (currentLine != null) {
                    val trimmed = currentLine.trim()
                    // Only data: lines are used, [DONE] and empty payloads are skipped, and
                    // runCatching ignores malformed chunks.
                    if (trimmed.startsWith("data:")) {
                        val dataChunk = trimmed.removePrefix("data:").trim()
                        if (dataChunk.isNotEmpty() && dataChunk != "[DONE]") {
                            runCatching {
                                val json = JsonParser.parseString(dataChunk).asJsonObject
                                val usageElement = json.get("usage")
                                if (usageElement != null && usageElement.isJsonObject) {
                                    // A usage object in any chunk replaces the previous one, so
                                    // the last one seen is kept.
                                    usageJson = usageElement.asJsonObject
                                }
                                val choices = json.getAsJsonArray("choices") ?: return@runCatching
                                if (choices.size() <= 0) return@runCatching
                                val delta = choices[0].asJsonObject.getAsJsonObject("delta") ?: return@runCatching
                                val reasoning = delta.get("reasoning_content")
                                    ?.takeIf { it.isJsonPrimitive }
                                    ?.asString
                                    .orEmpty()
                                // reasoning_content deltas trigger the thinking callback only
                                // once, and their text is not added to the answer.
                                if (reasoning.isNotEmpty() && !started) {
                                    started = true
                                    onThinkingStarted?.invoke()
                                }
                                val contentPiece = delta.get("content")
                                    ?.takeIf { it.isJsonPrimitive }
                                    ?.asString
                                    .orEmpty()
                                if (contentPiece.isNotEmpty()) {
                                    builder.append(contentPiece)
                                    val rawSnapshot = builder.toString()
                                    // While a <think> block is open, partial text is held back.
                                    // Once it closes, or if none opened, the callback gets the
                                    // cleaned text so far, with any trailing open block removed.
                                    if (!rawSnapshot.contains("<think>", ignoreCase = true) ||
                                        rawSnapshot.contains("</think>", ignoreCase = true)
                                    ) {
                                        val cleaned = cleanModelOutput(
                                            rawSnapshot.replace(UNCLOSED_THINK_BLOCK_REGEX, "")
                                        )
                                        if (cleaned.isNotEmpty()) {
                                            // Set only once, so it marks when visible text was
                                            // first delivered.
                                            if (latestStreamingTextUpdateNano == 0L) {
                                                latestStreamingTextUpdateNano = System.nanoTime()
                                            }
                                            onStreamingTextUpdate?.invoke(cleaned)
                                        }
                                    } else if (!started) {
                                        // 正文中出现未闭合的 <think> 时视为开始思考
                                        started = true
                                        onThinkingStarted?.invoke()
                                    }
                                }
                            }
                        }
                    }
                    currentLine = reader.readLine()
                }
                val streamFinishedNano = System.nanoTime()
                val finalLatencyMs = ((streamFinishedNano - requestStartNano) / 1_000_000L).coerceAtLeast(1L)
                // Example: request at 0, first visible text at 700 ms, end at 2 000 ms gives ttft
                // 700 and gen 1 300. Without visible text, the first-byte time is used instead.
                val firstChunkLatencyMs = if (latestStreamingTextUpdateNano > 0L) {
                    val deltaMs = (latestStreamingTextUpdateNano - requestStartNano) / 1_000_000L
                    deltaMs.coerceIn(1L, finalLatencyMs)
                } else {
                    val fallbackMs = (firstByteReceivedNano - requestStartNano) / 1_000_000L
                    fallbackMs.coerceIn(1L, finalLatencyMs)
                }
                val tokenUsage = extractOpenAiTokenUsage(usageJson)
                val usageDiagnostics = formatTokenUsageDiagnostics(tokenUsage)
                return StreamReadOutcome(
                    cleanModelOutput(builder.toString()),
                    usageDiagnostics,
                    tokenUsage,
                    firstChunkLatencyMs,
                    (finalLatencyMs - firstChunkLatencyMs).coerceAtLeast(0L)
                )
            }
            // Buffered body: the first line and the rest are rejoined with a newline before
            // parsing.
            val remainder = reader.readText()
            val streamFinishedNano = System.nanoTime()
            val finalLatencyMs = ((streamFinishedNano - requestStartNano) / 1_000_000L).coerceAtLeast(1L)
            val firstChunkLatencyMs = ((firstByteReceivedNano - requestStartNano) / 1_000_000L)
                .coerceIn(1L, finalLatencyMs)
            val fullBody = if (remainder.isNotEmpty()) "$initialLine\n$remainder" else initialLine
            val outputText = parseOpenAiChatResponse(fullBody)
            val usageDiagnostics = extractUsageDiagnostics(fullBody)
            val tokenUsage = extractOpenAiTokenUsageFromBody(fullBody)
            return StreamReadOutcome(
                outputText,
                usageDiagnostics,
                tokenUsage,
                firstChunkLatencyMs,
                (finalLatencyMs - firstChunkLatencyMs).coerceAtLeast(0L)
            )
        }

        // Accepts a single JSON object, a JSON array of chunks, or a "data:" event stream.
        @Throws(IOException::class)
        internal fun readGeminiStreamOrBufferedJson(
            reader: BufferedReader?,
            onThinkingStarted: (() -> Unit)?,
            onStreamingTextUpdate: ((String) -> Unit)?,
            requestStartNano: Long
        ): StreamReadOutcome {
            if (reader == null) throw IOException("Gemini 未返回候选文本")
            // Skip leading blank lines before deciding the response format.
            var firstLine: String? = reader.readLine()
            while (firstLine != null && firstLine.isBlank()) {
                firstLine = reader.readLine()
            }
            // The first non-blank line picks the format: one object, an array of chunks, or data:
            // events.
            val first = firstLine ?: throw IOException("Gemini 未返回候选文本")
            val firstTokenAt = System.nanoTime()
            val trimmed = first.trimStart()
            // Single JSON object: thinking time is the time to the first byte.
            if (trimmed.startsWith("{")) {
                val rest = reader.readText()
                val totalMs = ((System.nanoTime() - requestStartNano) / 1_000_000L).coerceAtLeast(1L)
                val thinkingMs = ((firstTokenAt - requestStartNano) / 1_000_000L).coerceIn(1L, totalMs)
                val respBody = if (rest.isEmpty()) first else "$first\n$rest"
                val usage = extractGeminiTokenUsageFromBody(respBody)
                val cleaned = parseGeminiResponse(respBody)
                return StreamReadOutcome(
                    cleaned,
                    formatTokenUsageDiagnostics(usage),
                    usage,
                    thinkingMs,
                    (totalMs - thinkingMs).coerceAtLeast(0L)
                )
            }
            // JSON array of chunks: text parts are joined in order, thought parts are skipped, and
            // the last chunk with usageMetadata supplies the usage.
            if (trimmed.startsWith("[")) {
                val rest = reader.readText()
                val totalMs = ((System.nanoTime() - requestStartNano) / 1_000_000L).coerceAtLeast(1L)
                val thinkingMs = ((firstTokenAt - requestStartNano) / 1_000_000L).coerceIn(1L, totalMs)
                val wholeBody = if (rest.isEmpty()) first else "$first\n$rest"
                val chunks = JsonParser.parseString(wholeBody).asJsonArray
                var usage: TokenUsage? = null
                val answerBuilder = StringBuilder()
                for (chunk in chunks) {
                    val chunkObj = chunk.asJsonObject
                    extractGeminiTokenUsage(chunkObj.getAsJsonObject("usageMetadata"))?.let { usage = it }
                    val parts = chunkObj.getAsJsonArray("candidates")
                        ?.get(0)?.asJsonObject
                        ?.getAsJsonObject("content")
                        ?.getAsJsonArray("parts")
                    parts?.forEach { partElement ->
                        val partObj = partElement.asJsonObject
                        if (partObj.get("thought")?.let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean } == true) {
                            return@forEach
                        }
                        val text = partObj.get("text")?.asString.orEmpty()
                        answerBuilder.append(text)
                    }
                }
                val cleaned = cleanModelOutput(answerBuilder.toString())
                return StreamReadOutcome(
                    cleaned,
                    formatTokenUsageDiagnostics(usage),
                    usage,
                    thinkingMs,
                    (totalMs - thinkingMs).coerceAtLeast(0L)
                )
            }

            // Event stream: each chunk's usageMetadata overwrites the running counters, so the
            // last reported values win.
            var thinkingStarted = false
            val generationBuilder = StringBuilder()
            var promptTokens = 0L
            var cachedTokens = 0L
            var thoughtTokens = 0L
            var candidateTokens = 0L
            var totalTokens = 0L
            var firstGenerationAt = 0L
            var line: String? = first
            while (line != null) {
                val trimmedLine = line.trim()
                if (trimmedLine.startsWith("data:")) {
                    val payload = trimmedLine.removePrefix("data:").trim()
                    if (payload.isNotEmpty() && payload != "[DONE]") {
                        // Malformed events are ignored.
                        runCatching {
                            val chunkObj = JsonParser.parseString(payload).asJsonObject
                            chunkObj.getAsJsonObject("usageMetadata")?.let { meta ->
                                meta.get("promptTokenCount")?.let {
                                    if (it.isJsonPrimitive) promptTokens = it.asLong.coerceAtLeast(0L)
                                }
                                meta.get("cachedContentTokenCount")?.let {
                                    if (it.isJsonPrimitive) cachedTokens = it.asLong.coerceAtLeast(0L)
                                }
                                meta.get("thoughtsTokenCount")?.let {
                                    if (it.isJsonPrimitive) thoughtTokens = it.asLong.coerceAtLeast(0L)
                                }
                                meta.get("candidatesTokenCount")?.let {
                                    if (it.isJsonPrimitive) candidateTokens = it.asLong.coerceAtLeast(0L)
                                }
                                meta.get("totalTokenCount")?.let {
                                    if (it.isJsonPrimitive) totalTokens = it.asLong.coerceAtLeast(0L)
                                }
                            }
                            val parts = chunkObj.getAsJsonArray("candidates")
                                ?.takeIf { it.size() > 0 }
                                ?.get(0)?.asJsonObject
                                ?.getAsJsonObject("content")
                                ?.getAsJsonArray("parts")
                            parts?.forEach { partElement ->
                                val partObj = partElement.asJsonObject
                                // Thought parts trigger onThinkingStarted only once, and their
                                // text is not collected.
                                if (partObj.get("thought")?.let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean } == true) {
                                    if (!thinkingStarted) {
                                        thinkingStarted = true
                                        onThinkingStarted?.invoke()
                                    }
                                    return@forEach
                                }
                                val text = partObj.get("text")?.let { textEl ->
                                    if (textEl.isJsonPrimitive) textEl.asString else ""
                                }.orEmpty()
                                if (text.isNotEmpty()) {
                                    generationBuilder.append(text)
                                    // The callback gets the cleaned cumulative answer, not only
                                    // the new piece.
                                    val partial = cleanModelOutput(generationBuilder.toString())
                                    if (partial.isNotEmpty()) {
                                        if (firstGenerationAt == 0L) firstGenerationAt = System.nanoTime()
                                        onStreamingTextUpdate?.invoke(partial)
                                    }
                                }
                            }
                        }
                    }
                }
                line = reader.readLine()
            }
            val totalMs = ((System.nanoTime() - requestStartNano) / 1_000_000L).coerceAtLeast(1L)
            // Thinking time runs to the first visible text, or to the first byte when no text was
            // produced.
            val thinkingMs = if (firstGenerationAt > 0L) {
                ((firstGenerationAt - requestStartNano) / 1_000_000L).coerceIn(1L, totalMs)
            } else {
                ((firstTokenAt - requestStartNano) / 1_000_000L).coerceIn(1L, totalMs)
            }
            // Usage exists only when some counter is positive. Cached tokens are clamped to the
            // prompt count, and the total is at least prompt plus candidates plus thoughts.
            val usage = if (promptTokens > 0L || thoughtTokens > 0L || candidateTokens > 0L || totalTokens > 0L) {
                val safeCached = cachedTokens.coerceIn(0L, promptTokens)
                val safeTotal = max(totalTokens, promptTokens + candidateTokens + thoughtTokens)
                TokenUsage(
                    promptTokens,
                    safeCached,
                    candidateTokens,
                    thoughtTokens,
                    safeTotal,
                    false
                )
            } else null
            val cleaned = cleanModelOutput(generationBuilder.toString())
            return StreamReadOutcome(
                cleaned,
                formatTokenUsageDiagnostics(usage),
                usage,
                thinkingMs,
                (totalMs - thinkingMs).coerceAtLeast(0L)
            )
        }

        /**
         * Accepts a bare array of ids or objects, an object with a data array, or an object with a
         * models array. Entries are deduplicated by trimmed id (first wins) and classified for the
         * slot. They are then sorted: recommended first, then by higher priority rank, then by id
         * ignoring case.
         */
        fun parseDiscoveredModelsResponse(respBody: String, slot: ModelCapabilitySlot): List<DiscoveredModelItem> {
            val root = JsonParser.parseString(respBody.trim())
            val raw = mutableListOf<Triple<String, String, String>>()
            when {
                root.isJsonArray -> root.asJsonArray.forEach { el ->
                    when {
                        el.isJsonPrimitive -> el.asString.trim().takeIf { it.isNotEmpty() }?.let { raw.add(Triple(it, "", "")) }
                        el.isJsonObject -> extractModelFromObject(el.asJsonObject)?.let { raw.add(it) }
                    }
                }
                root.isJsonObject -> {
                    val obj = root.asJsonObject
                    val data = obj.getAsJsonArray("data")
                    val models = obj.getAsJsonArray("models")
                    when {
                        data != null -> data.forEach { el ->
                            when {
                                el.isJsonObject -> extractModelFromObject(el.asJsonObject)?.let { raw.add(it) }
                                el.isJsonPrimitive -> el.asString.trim().takeIf { it.isNotEmpty() }?.let { raw.add(Triple(it, "", "")) }
                            }
                        }
                        models != null -> models.forEach { el ->
                            if (el.isJsonObject) {
                                extractGeminiOrOllamaModel(el.asJsonObject)?.let { raw.add(it) }
                            }
                        }
                    }
                }
            }
            val seen = mutableSetOf<String>()
            return raw.mapNotNull { (modelId, displayName, ownedBy) ->
                val trimmed = modelId.trim()
                if (trimmed.isEmpty() || !seen.add(trimmed)) return@mapNotNull null
                classifyDiscoveredModel(trimmed, displayName, ownedBy, slot)
            }
                .sortedWith(
                compareByDescending<DiscoveredModelItem> { it.isRecommended }
                    .thenByDescending { item ->
                        // After the recommended ones, models sort by the slot's priority rank.
                        // Ties fall back to a case-insensitive id order.
                        modelPriorityRank(item.id, slot)
                    }
                    .thenBy { it.id.lowercase() }
            )
        }

        // Returns (id, display name, owner) for an OpenAI-style model entry, or null without a usable id.
        private fun extractModelFromObject(obj: JsonObject): Triple<String, String, String>? {
            // The id comes from id, then model, then name without its models/ prefix. The display
            // name is name when it differs from the id, else displayName, else empty.
            val id = when {
                obj.get("id")?.isJsonPrimitive == true -> obj.get("id").asString.trim()
                obj.get("model")?.isJsonPrimitive == true -> obj.get("model").asString.trim()
                obj.get("name")?.isJsonPrimitive == true -> obj.get("name").asString.trim().removePrefix("models/")
                else -> null
            } ?: return null
            if (id.isEmpty()) return null
            // A "name" that only repeats the id falls back to "displayName".
            val display = obj.get("name")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                ?.takeIf { it != id && it != "models/$id" }
                ?: when {
                    obj.get("displayName")?.isJsonPrimitive == true -> obj.get("displayName").asString.trim()
                    else -> ""
                }
            val ownedBy = obj.get("owned_by")?.let {
                if (it.isJsonPrimitive) it.asString.trim() else null
            }.orEmpty()
            return Triple(id, display, ownedBy)
        }

        // Companion helpers that pick out and rank chat, speech and multimodal models, split long text into chunks,
        // and carry a stream read result.
        fun modelPriorityRank(id: String, slot: ModelCapabilitySlot): Int {
            // Higher ranks sort earlier within the same recommendation group, and unknown models
            // get 10. Example in the LLM slot: deepseek-chat ranks 100 and sorts above gpt-4o-mini
            // at 92.
            val mid = normalizeModelCode(id)
            return when (slot) {
                ModelCapabilitySlot.STT -> when {
                    mid.contains("paraformer-realtime") -> 102
                    mid.contains("sensevoice") -> 100
                    mid.contains("whisper-large-v3-turbo") -> 98
                    mid.contains("gpt-4o-mini-transcribe") -> 96
                    else -> 10
                }
                ModelCapabilitySlot.LLM -> when {
                    mid.startsWith("doubao-seed-2") && mid.contains("lite") -> 104
                    mid.startsWith("doubao-seed-2") && mid.contains("turbo") -> 103
                    mid.startsWith("doubao-seed") && mid.contains("flash") -> 102
                    mid.startsWith("qwen-turbo") -> 101
                    mid == "deepseek-chat" -> 100
                    mid == "gemini-3.5-flash-lite" -> 98
                    mid == "gemini-2.5-flash" -> 96
                    mid == "gemini-3.6-flash" -> 94
                    mid == "gemini-3.8-flash" -> 93
                    mid == "gpt-4o-mini" -> 92
                    mid.startsWith("qwen3-8b") -> 91
                    else -> 10
                }
                ModelCapabilitySlot.JEV_COPILOT -> when {
                    mid == "gemini-3.8-flash" -> 106
                    mid.startsWith("gemini-3.1-pro") -> 105
                    mid.startsWith("doubao-seed-2") && mid.contains("pro") -> 104
                    mid == "deepseek-chat" -> 103
                    mid == "deepseek-reasoner" -> 102
                    mid == "gemini-2.5-pro" -> 101
                    mid.startsWith("qwen3-max") || mid.startsWith("qwen-max") -> 100
                    mid == "gpt-4o" -> 99
                    mid.startsWith("claude-") -> 98
                    mid == "gemini-2.5-flash" -> 95
                    mid == "gemini-3.5-flash-lite" -> 92
                    else -> 10
                }
                ModelCapabilitySlot.MULTIMODAL -> when {
                    mid == "gemini-3.5-flash-lite" -> 100
                    mid == "gemini-2.5-flash" -> 98
                    mid == "gemini-3.1-flash-lite" -> 96
                    mid == "gemini-3.6-flash" -> 92
                    mid == "gemini-3.8-flash" -> 90
                    mid == "gpt-4o-mini-audio-preview" -> 88
                    mid.startsWith("gemini-") -> 75
                    else -> 10
                }
            }
        }

        /** 阈值：短于此值的纯文本一次性发给 LLM；长的按段落/标点切块多次调用 */
        private const val POLISH_CHUNK_THRESHOLD_CHARS = 600

        /**
         * Splits text into pieces no longer than the threshold, which is raised to at least 50,
         * using findBestChunkBoundary. Empty text gives no pieces, and text at or under the
         * threshold gives one. Example with 600: 1 300 characters without breaks give 600, 600 and
         * 100; a newline at index 450 ends the first piece at 451.
         */
        fun splitLongTextForChunkedPolish(
            text: String,
            thresholdChars: Int = POLISH_CHUNK_THRESHOLD_CHARS
        ): List<String> {
            val safeThreshold = thresholdChars.coerceAtLeast(50)
            if (text.isEmpty()) return emptyList()
            if (text.length <= safeThreshold) return listOf(text)

            // Boundaries earlier than half the threshold are used only when no later one exists.
            val minChunkChars = (safeThreshold / 2).coerceAtLeast(1)
            val result = mutableListOf<String>()
            var remaining = text

            while (remaining.length > safeThreshold) {
                val searchWindow = remaining.substring(0, safeThreshold)
                val cutAt = findBestChunkBoundary(
                    searchWindow = searchWindow,
                    minPreferredLen = minChunkChars,
                    maxLen = safeThreshold
                )
                result.add(remaining.substring(0, cutAt))
                remaining = remaining.substring(cutAt)
            }
            if (remaining.isNotEmpty()) result.add(remaining)
            return result
        }

        /** 优先级：段落/换行 > 句末标点（。！？；.!?;）> 子句标点（，、：,:）> 窗口末尾 */
        private fun findBestChunkBoundary(
            searchWindow: String,
            minPreferredLen: Int,
            maxLen: Int
        ): Int {
            // Returns the cut position just after the chosen boundary character. Each class is
            // accepted only at or after minPreferredLen. Failing that, the latest boundary of any
            // class past index 0 is used, and failing that, a hard cut at maxLen.
            val paragraphIdx = searchWindow.lastIndexOfAny(PARAGRAPH_BREAK_CHARS)
            if (paragraphIdx >= minPreferredLen) return paragraphIdx + 1

            val sentenceEndIdx = searchWindow.lastIndexOfAny(SENTENCE_END_PUNCTUATION)
            if (sentenceEndIdx >= minPreferredLen) return sentenceEndIdx + 1

            val clauseIdx = searchWindow.lastIndexOfAny(CLAUSE_PUNCTUATION)
            if (clauseIdx >= minPreferredLen) return clauseIdx + 1

            // Example: with threshold 600 and only a comma at index 120, which is below 300, the
            // cut is at 121 rather than 600.
            val anyBest = maxOf(paragraphIdx, sentenceEndIdx, clauseIdx)
            if (anyBest > 0) return anyBest + 1

            return maxLen.coerceAtMost(searchWindow.length)
        }

        private fun extractGeminiOrOllamaModel(
            obj: JsonObject
        ): Triple<String, String, String>? {
            // Entries that list generation methods are kept only when generateContent is among
            // them; entries without a list are kept.
            val methods = obj.getAsJsonArray("supportedGenerationMethods")
            if (methods != null && methods.size() > 0) {
                val names = methods.mapNotNull { m ->
                    if (m.isJsonPrimitive) m.asString else null
                }
                if (!names.contains("generateContent")) return null
            }
            val id = (obj["id"]?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                ?: obj["name"]?.let { if (it.isJsonPrimitive) it.asString else null }
                    ?.trim()
                ?: return null)
                .removePrefix("models/")
                .trim()
            if (id.isEmpty()) return null
            val title = obj["displayName"]?.let { if (it.isJsonPrimitive) it.asString else null }?.trim().orEmpty()
            // The owner is google only when the generation-methods list is present.
            val owner = if (methods != null) "google" else ""
            return Triple(id, title, owner)
        }

        private fun classifyDiscoveredModel(
            id: String,
            displayName: String,
            ownedBy: String,
            slot: ModelCapabilitySlot
        ): DiscoveredModelItem {
            // Sets the recommendation and badge for each slot from id substrings. Embedding,
            // rerank, moderation, image-generation and TTS names are never recommended for the
            // LLM, copilot or multimodal slots.
            val low = id.lowercase()
            val noiseMultimodal = low.contains("embedding") ||
                low.contains("rerank") ||
                low.contains("moderation") ||
                low.contains("dall-e") ||
                low.contains("imagen") ||
                low.contains("veo") ||
                low.contains("flux") ||
                low.contains("stable-diffusion") ||
                low.contains("tts") ||
                low.contains("-image") ||
                low.contains("banana") ||
                low.contains("aqa")

            var isRec = false
            var advice = ""

            val isLLM = !noiseMultimodal
            // Live models do not count as native-audio models for the multimodal slot.
            val hasNativeAudio = !noiseMultimodal && !low.contains("live")
            val normalizedId = normalizeModelCode(id)

            when (slot) {
                ModelCapabilitySlot.STT -> {
                    val stt = (low.contains("whisper") || low.contains("sensevoice") || low.contains("transcribe") || low.contains("asr") ||
                        low.contains("paraformer") || low.contains("speech") || low.contains("fun-asr")) && !low.contains("tts")
                    isRec = stt
                    if (stt) advice = "🔊 语音转写"
                }
                ModelCapabilitySlot.LLM, ModelCapabilitySlot.JEV_COPILOT -> {
                    val hasAsrSuffix = low.contains("whisper") || low.contains("sensevoice") || low.endsWith("-asr")
                    isRec = isLLM && !hasAsrSuffix && !low.contains("live")
                    // Copilot picks from a fixed set of families get an extra badge; this does not
                    // change isRecommended.
                    if (slot == ModelCapabilitySlot.JEV_COPILOT && isRec) {
                        val isElite = normalizedId.startsWith("gemini-3.8-flash") ||
                            normalizedId.startsWith("gemini-3.1-pro") ||
                            normalizedId.startsWith("gemini-2.5-pro") ||
                            normalizedId == "deepseek-chat" ||
                            normalizedId == "deepseek-reasoner" ||
                            (normalizedId.startsWith("doubao-seed-2") && normalizedId.contains("pro")) ||
                            normalizedId.startsWith("qwen3-max") ||
                            normalizedId.startsWith("qwen-max") ||
                            normalizedId.startsWith("gpt-4o") ||
                            normalizedId.startsWith("claude-")
                        if (isElite) {
                            advice = "🧠 军师推荐"
                        }
                    }
                }
                ModelCapabilitySlot.MULTIMODAL -> {
                    isRec = hasNativeAudio && (
                        normalizedId.startsWith("gemini-3.5-flash-lite") ||
                            normalizedId.startsWith("gemini-3.1-flash-lite") ||
                            normalizedId.startsWith("gemini-2.5-flash") ||
                            normalizedId.startsWith("gemini-3.8-flash") ||
                            normalizedId.startsWith("gemini-3.6-flash") ||
                            normalizedId.startsWith("gemini-2.5-pro") ||
                            normalizedId.startsWith("gemini-3.1-pro") ||
                            normalizedId.startsWith("gemini-2.0-flash") ||
                            normalizedId.startsWith("gemini-4") ||
                            (low.contains("gpt-4o") && low.contains("audio")) ||
                            (low.contains("qwen") && low.contains("omni")) ||
                            low.contains("voxtral")
                        )
                    if (isRec) advice = "🎙 原生音频"
                }
            }

            return DiscoveredModelItem(
                id = id,
                displayName = displayName,
                ownedBy = ownedBy,
                isRecommended = isRec,
                badge = advice
            )
        }

        /**
         * Result of one stream read: the cleaned text, an optional usage line, the usage, the time
         * to first visible text, and the generation time in ms.
         */
        data class StreamReadOutcome(
            val text: String,
            val usageDiagnostic: String?,
            val tokenUsage: TokenUsage?,
            val ttftMs: Long = 0L,
            val genMs: Long = 0L
        )
    }
}
