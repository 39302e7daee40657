package com.elsalin.ime.network

import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.RoutePlan
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.OfflineRouteBridge
import com.elsalin.ime.localai.LocalAiServiceClient
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.network.asr.DashScopeStreamingAsrClient
import com.elsalin.ime.network.asr.GeminiLiveTranscribeClient
import com.elsalin.ime.network.asr.StreamingAsrClient
import com.elsalin.ime.network.asr.VolcengineSaucAsrClient
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.listOf
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Job
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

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
    internal val lastPrewarmedByOrigin = ConcurrentHashMap<String, Long>()

    /** 当前进行中的本地流式调用 Job，供 [cancelActiveLocalCompletion] 取消。 */
    internal val activeLocalCompletionJob = AtomicReference<Job?>(null)

    /**
     * Falls back to a default snapshot when there is no registry or its snapshot is null, so
     * routing always gets a value.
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
        registry = currentRegistrySnapshot(),
        isNetworkAvailable = isNetworkAvailable,
        isSecureField = isSecureField,
        manualIncognito = settings.manualIncognitoMode,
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
    private suspend fun resolveRoutePlanEnsuringLocalService(
        task: AiTask,
        settings: AppSettings,
        isNetworkAvailable: Boolean = true,
        isSecureField: Boolean = false,
    ): RoutePlan {
        val client = localAiClient
        // No wait happens when mode is OFF, when no client was given, or when the service already
        // reports alive. These cases route straight away.
        if (settings.offlineConfig.mode == OfflineMode.OFF ||
            client == null ||
            client.isServiceAlive.value
        ) {
            return resolveRoutePlan(task, settings, isNetworkAvailable, isSecureField)
        }
        // Waits at most 2 seconds. A false result still falls through, and routing then uses
        // whatever service state the registry already holds.
        val alive = client.ensureAlive(timeoutMs = 2_000)
        // The registry is marked alive only on success. A failed ensureAlive never marks the
        // service dead here.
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
        // Returns before preBind, so OFF mode never reaches the local service.
        if (offline.mode == OfflineMode.OFF) return
        val client = localAiClient ?: return
        client.preBind()

        // 仅在调用方显式 prewarm 标志位 + 槽位开启时执行，避免无谓触发。
        val registry = localModelRegistry ?: return
        if (prewarmAsr && offline.asrSlotOn) {
            val asrId = offline.selectedAsrModelId
            val asrDir = registry.getInstalledModelDir(asrId)
            // Both the selected id and its installed directory must be non-blank. A selected but
            // uninstalled model is skipped.
            if (!asrId.isNullOrBlank() && !asrDir.isNullOrBlank()) {
                client.prewarmSlot(LocalModelSlot.ASR, asrId, asrDir)
            }
        }
        // SLM also needs the engine to report itself available, which ASR does not.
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
        // getAndSet(null) hands a given Job to exactly one caller, so concurrent or repeated calls
        // cancel it at most once.
        val job = activeLocalCompletionJob.getAndSet(null) ?: return
        job.cancel()
    }

    companion object {
        const val CHUNKED_POLISH_THRESHOLD_CHARS = 600
        private const val JEV_GEMINI_MAX_OUTPUT_TOKENS = 1536
        const val MAX_CONCURRENT_POLISH_CHUNKS = 3
        private const val PREWARM_COOLDOWN_MS = 25_000L

        private val OPT_CLOSE_TAG_REGEX = Regex("</opt>", RegexOption.IGNORE_CASE)
        internal val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
        /**
         * Matches tokens like "<|x|>" with at least one non-pipe character between the bars.
         */
        private val SPECIAL_TOKEN_REGEX = Regex("<\\|[^|]+\\|>")
        private val THINK_BLOCK_REGEX = Regex("<think>[\\s\\S]*?</think>", RegexOption.IGNORE_CASE)
        /**
         * Matches from an opening <think> to the end of the text, covering a block whose closing
         * tag never arrived. Lazy matching in THINK_BLOCK_REGEX stops at the first </think>.
         */
        private val UNCLOSED_THINK_BLOCK_REGEX = Regex("<think>[\\s\\S]*$", RegexOption.IGNORE_CASE)

        // 线程安全的集合/缓存，按模型 key 记录运行时探测结果。
        private val unsupportedThinkingHintKeys: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap())
        private val unsupportedStreamOptionsKeys: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap())
        private val preferredThinkingSyntaxCache = ConcurrentHashMap<String, String>()
        private val runtimeNonVisionModelKeys: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap())

        private val HALLUCINATION_PHRASES: List<String> = listOf(
            "\u5b57\u5e55\u7531",
            "Amara.org",
            "\u660e\u955c\u4e0e\u70b9\u70b9",
            "\u4f18\u4f18\u72ec\u64ad\u5267\u573a",
            "Thank you for watching",
            "Subtitles by",
            "\u8bf7\u4e0d\u541d\u70b9\u8d5e",
        )

        private val PARAGRAPH_BREAK_CHARS = charArrayOf('\n', '\r')
        private val SENTENCE_END_PUNCTUATION =
            charArrayOf('\u3002', '\uff01', '\uff1f', '\uff1b', '.', '!', '?', ';')
        private val CLAUSE_PUNCTUATION = charArrayOf('\uff0c', '\u3001', '\uff1a', ',', ':')
    }
}
