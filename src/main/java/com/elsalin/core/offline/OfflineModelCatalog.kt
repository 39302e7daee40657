/*
 * Holds the fixed descriptors of every on-device speech (ASR) and small language (SLM) model and
 * the RAM-tier rules applied to them. ASR entries go through asr(), which derives streaming,
 * hotword and VAD flags and the archive URL from architecture and id; SLM entries are written out
 * in full. Both lists are indexed by id in byId, which findById and requiresSerialAsrSlmExecution
 * read, while compatibilityFor compares a descriptor against a tier's nominal total RAM. asrModels
 * captures the download-base property once at object initialization, whereas
 * SILERO_VAD_MIRROR_URLS re-reads it on each access.
 */
package com.elsalin.core.offline

/**
 * 离线模型目录：全部本机 ASR / SLM 模型的描述、内存分档与兼容性判定。
 *
 * 下载地址不内置：ASR 归档与 Silero VAD 的地址由系统属性 [MODEL_BASE_URL_PROPERTY] 给出的基址拼出，
 * 未配置时为空（下载器报"未配置下载地址"）。SLM 的下载源由引擎注册器另行登记，这里不填。
 * 体积与内存为估算值。
 */
object OfflineModelCatalog {

    /** 模型下载基址（https），例如自建镜像；为空表示未配置。 */
    const val MODEL_BASE_URL_PROPERTY = "elsalin.offline.modelBaseUrl"

    /**
     * A getter, so the property is read anew on every call; surrounding whitespace and trailing
     * slashes are removed so urlFor joins with exactly one slash.
     */
    private val modelBaseUrl: String
        get() = System.getProperty(MODEL_BASE_URL_PROPERTY).orEmpty().trim().trimEnd('/')

    /**
     * An unset base yields "" rather than a bare file name; SILERO_VAD_MIRROR_URLS filters it out
     * and ASR descriptors keep it as their downloadUrl.
     */
    private fun urlFor(fileName: String): String =
        modelBaseUrl.let { base -> if (base.isEmpty()) "" else "$base/$fileName" }

    /** Silero VAD 的候选地址，排在下载器自带的默认地址之后。 */
    val SILERO_VAD_MIRROR_URLS: List<String>
        get() = listOf(urlFor("silero_vad.int8.onnx")).filter { it.isNotEmpty() }

    /**
     * Only the 4B entry uses this set, adding JEV_COPILOT to it.
     */
    private val ALL_TEXT_TASKS = setOf(
        AiTask.DICTATE,
        AiTask.SPEAK_TO_EDIT,
        AiTask.TRANSLATE,
        AiTask.HELP_ME_WRITE,
        AiTask.SENTENCE_COMPLETION,
    )

    /**
     * Sizes are given in MiB and converted to bytes, e.g. 230 → 241,172,480; each ASR entry is
     * non-Pro, targets DICTATE and NOTE_TRANSCRIBE and downloads as "<id>.tar.bz2" under the base.
     */
    private fun asr(
        id: String,
        displayName: String,
        subtitle: String,
        sizeMb: Long,
        approxRamMb: Int,
        minRamMb: Int,
        arch: AsrModelArch,
        tier: AsrTierGroup,
        isDefaultRecommended: Boolean = false,
        isPendingVerification: Boolean = false,
    ): LocalModelDescriptor {
        // Only the two ONLINE architectures stream; all others are marked as needing Silero VAD
        // below.
        val streaming = arch == AsrModelArch.ONLINE_TRANSDUCER || arch == AsrModelArch.ONLINE_PARAFORMER
        return LocalModelDescriptor(
            id = id,
            slot = LocalModelSlot.ASR,
            displayName = displayName,
            subtitle = subtitle,
            sizeBytes = sizeMb * 1024L * 1024L,
            approxRamMb = approxRamMb,
            minRamMb = minRamMb,
            isProOnly = false,
            asrArch = arch,
            asrTierGroup = tier,
            supportsTrueStreaming = streaming,
            // 仅 transducer 支持原生热词（SherpaOnnxLocalAsrEngine 只给它写热词文件）。
            supportsNativeHotwords = arch == AsrModelArch.ONLINE_TRANSDUCER,
            isDefaultRecommended = isDefaultRecommended,
            isPendingVerification = isPendingVerification,
            primaryTasks = setOf(AiTask.DICTATE, AiTask.NOTE_TRANSCRIBE),
            downloadUrl = urlFor("$id.tar.bz2"),
            isTarBz2Archive = true,
            // 非流式模型靠 VAD 切句。
            requiresSileroVad = !streaming,
        )
    }

    /**
     * Two entries are flagged isPendingVerification and one isDefaultRecommended; minRamMb is a
     * whole-device figure compared against tier totals in compatibilityFor.
     */
    val asrModels: List<LocalModelDescriptor> = listOf(
        asr("asr_sensevoice_small", "SenseVoice Small", "中英日韩粤 · 快速准确", 230, 450, 4096,
            AsrModelArch.OFFLINE_SENSE_VOICE, AsrTierGroup.COMPACT_FAST, isDefaultRecommended = true),
        asr("asr_zipformer_bilingual", "Zipformer 中英双语", "流式 · 支持热词", 190, 380, 4096,
            AsrModelArch.ONLINE_TRANSDUCER, AsrTierGroup.COMPACT_FAST),
        asr("asr_zipformer_zh_14m", "Zipformer 中文 14M", "流式 · 超轻量", 40, 160, 3072,
            AsrModelArch.ONLINE_TRANSDUCER, AsrTierGroup.COMPACT_FAST),
        asr("asr_paraformer_zh_small", "Paraformer 中文小模型", "轻量 · 中文", 80, 260, 3072,
            AsrModelArch.OFFLINE_PARAFORMER, AsrTierGroup.COMPACT_FAST),
        asr("asr_streaming_paraformer_zh_en", "Paraformer 流式中英", "流式 · 中英混说", 230, 520, 6144,
            AsrModelArch.ONLINE_PARAFORMER, AsrTierGroup.LARGE_ACCURATE),
        asr("asr_firered2_ctc_zh_en", "FireRed2 CTC 中英", "高精度 · 中英", 760, 1100, 8192,
            AsrModelArch.OFFLINE_FIRE_RED_CTC, AsrTierGroup.LARGE_ACCURATE),
        asr("asr_funasr_nano", "Fun-ASR-Nano", "高精度 · 多语种", 950, 1400, 8192,
            AsrModelArch.OFFLINE_FUNASR_NANO, AsrTierGroup.LARGE_ACCURATE, isPendingVerification = true),
        asr("asr_qwen3_asr_0_6b", "Qwen3-ASR 0.6B", "高精度 · 多语种", 1000, 1600, 8192,
            AsrModelArch.OFFLINE_QWEN3_ASR, AsrTierGroup.LARGE_ACCURATE, isPendingVerification = true),
    )

    /**
     * Sizes here are exact byte counts rather than MiB, and fields not passed (asrArch,
     * downloadUrl, VAD flag) keep the descriptor's defaults.
     */
    val slmModels: List<LocalModelDescriptor> = listOf(
        LocalModelDescriptor(
            id = "slm_core_0_8b",
            slot = LocalModelSlot.SLM,
            displayName = "本机大脑 0.8B",
            subtitle = "听写净写 · 句子续写",
            sizeBytes = 545_310_560L,
            approxRamMb = 900,
            minRamMb = 4096,
            isProOnly = false,
            isDefaultRecommended = true,
            primaryTasks = setOf(AiTask.DICTATE, AiTask.SENTENCE_COMPLETION),
            fallbackTasks = setOf(AiTask.SPEAK_TO_EDIT, AiTask.TRANSLATE),
        ),
        LocalModelDescriptor(
            id = "slm_plus_2b",
            slot = LocalModelSlot.SLM,
            displayName = "本机大脑 2B",
            subtitle = "净写 · 改写 · 翻译",
            sizeBytes = 1_302_673_248L,
            approxRamMb = 1900,
            minRamMb = 8192,
            isProOnly = true,
            primaryTasks = setOf(AiTask.DICTATE, AiTask.SPEAK_TO_EDIT, AiTask.TRANSLATE, AiTask.SENTENCE_COMPLETION),
            fallbackTasks = setOf(AiTask.HELP_ME_WRITE),
        ),
        LocalModelDescriptor(
            id = "slm_pro_4b",
            slot = LocalModelSlot.SLM,
            displayName = "本机大脑 4B",
            subtitle = "全任务 · Jev 军师",
            sizeBytes = 2_740_000_000L,
            approxRamMb = 3600,
            minRamMb = 12288,
            isProOnly = true,
            isPendingVerification = true,
            primaryTasks = ALL_TEXT_TASKS + AiTask.JEV_COPILOT,
            fallbackTasks = setOf(AiTask.BUBBLE_COPILOT),
        ),
    )

    /**
     * associateBy keeps the last entry on a duplicate id, so ids must stay unique across both
     * lists.
     */
    private val byId: Map<String, LocalModelDescriptor> = (asrModels + slmModels).associateBy { it.id }

    /**
     * A null or unknown id gives null.
     */
    fun findById(id: String?): LocalModelDescriptor? = id?.let { byId[it] }

    /** 总内存（MB）→ 分档：取门槛不高于总内存的最高档。 */
    fun ramTierFromTotalMb(totalMb: Long): RamTier =
        RamTier.entries.last { totalMb >= it.minTotalRamMb }

    /** 各档的代表总内存（MB）。 */
    private fun nominalTotalMb(tier: RamTier): Int = when (tier) {
        // A tier's representative total, not the device's real RAM; both checks below measure
        // against it.
        RamTier.LOW_6GB -> 6144
        RamTier.MID_8GB -> 8192
        RamTier.HIGH_12GB_PLUS -> 12288
    }

    /**
     * 低于模型最低总内存 → 风险；满足最低要求但余量不足一个模型运行内存 → 偏紧；否则推荐。
     */
    fun compatibilityFor(descriptor: LocalModelDescriptor, ramTier: RamTier): RamCompatibility {
        // E.g. on MID_8GB (8192): the 2B model (min 8192, approx 1900) is not below 8192 but below
        // 10092, so TIGHT; the 4B model (min 12288) is RISK_INSUFFICIENT; SenseVoice (4096 + 450)
        // is RECOMMENDED.
        val total = nominalTotalMb(ramTier)
        return when {
            total < descriptor.minRamMb -> RamCompatibility.RISK_INSUFFICIENT
            total < descriptor.minRamMb + descriptor.approxRamMb -> RamCompatibility.TIGHT
            else -> RamCompatibility.RECOMMENDED
        }
    }

    /**
     * ASR 与 SLM 同驻内存超出该档预算（代表总内存的四分之一）时需串行执行：先卸听音再润色。
     * 任一模型未知时不要求串行。
     */
    fun requiresSerialAsrSlmExecution(asrModelId: String?, slmModelId: String?, ramTier: RamTier): Boolean {
        // An id found in the other slot is treated like an unknown one.
        val asr = findById(asrModelId)?.takeIf { it.slot == LocalModelSlot.ASR } ?: return false
        val slm = findById(slmModelId)?.takeIf { it.slot == LocalModelSlot.SLM } ?: return false
        // The budget is a quarter of the nominal total: on MID_8GB it is 2048, so SenseVoice 450 +
        // 0.8B 900 = 1350 runs together while Qwen3-ASR 1600 + 900 = 2500 must be serial; on
        // LOW_6GB (1536) the 2B model's 1900 alone exceeds it.
        return asr.approxRamMb + slm.approxRamMb > nominalTotalMb(ramTier) / 4
    }
}
