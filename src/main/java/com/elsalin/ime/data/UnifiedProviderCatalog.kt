/*
 * Keeps a fixed catalog of provider specs and suggested model lists, and converts between a
 * per-provider credential vault and the four config sections in AppSettings: STT, LLM, multimodal
 * and the Jev LLM. The infer*ProviderId functions classify a config by protocol, preset id and URL
 * substrings. hydrateVaultFromSettings builds a vault with one entry per spec and copies keys over
 * from existing configs. updateProviderCredential, applyQuickProviderSetup and the select*Provider
 * functions each rehydrate the vault first and then write provider presets into the configs. The
 * object holds no mutable state; each mutating function returns a new AppSettings copy that
 * carries the rebuilt vault as providerVault.
 */
package com.elsalin.ime.data

import com.elsalin.ime.network.EndpointResolver

/**
 * Unified provider catalog.
 * One credential per provider drives the STT / LLM / multimodal presets.
 */
object UnifiedProviderCatalog {

    /**
     * Each ID_* value is both a spec id in providers and a key in the suggested-model maps and the
     * vault. hydrateVaultFromSettings looks up settings.providerVault by these strings, so
     * changing a value would stop stored entries from being found.
     */
    const val ID_GOOGLE = "google_gemini"
    const val ID_ALIYUN = "aliyun_bailian"
    const val ID_VOLCENGINE = "volcengine"
    const val ID_SILICONFLOW = "siliconflow"
    const val ID_DEEPSEEK = "deepseek"
    /**
     * ID_CUSTOM is the catch-all. Every infer function returns it when no other branch matches,
     * and the when blocks below route unknown ids through their else branch with custom-gateway
     * presets.
     */
    const val ID_CUSTOM = "custom_gateway"

    /**
     * List order matters. specFor falls back to the last element, and hydrateVaultFromSettings
     * iterates in this order. supportsCustomBaseUrl is set explicitly only for ID_GOOGLE and
     * ID_CUSTOM, and several functions below consult it before using a stored customBaseUrl.
     */
    val providers: List<UnifiedProviderSpec> = listOf(
        UnifiedProviderSpec(
            id = ID_GOOGLE,
            name = "Google Gemini",
            badge = "",
            summary = "单 Key 通吃：Live 流式自带去口癖与改口合并 (~0.5s)，帮我写/快译自动调 Flash-Lite",
            defaultBaseUrl = "https://generativelanguage.googleapis.com/v1beta",
            supportsStt = true,
            supportsLlm = true,
            supportsMultimodal = true,
            supportsCustomBaseUrl = true,
            defaultSttModel = "gemini-3.5-transcribe-live",
            defaultSttProtocol = SttProtocol.GEMINI_LIVE_WS,
            defaultLlmModel = "gemini-3.5-flash-lite",
            defaultMultimodalModel = "gemini-3.5-flash-lite",
            defaultMultimodalProtocol = MultimodalProtocol.GEMINI_NATIVE,
        ),
        UnifiedProviderSpec(
            id = ID_ALIYUN,
            name = "",
            badge = "",
            summary = "单个 sk-Key 同时驱动 Paraformer 实时流式识别与 Qwen 极速润色",
            defaultBaseUrl = "https://dashscope.aliyuncs.com/compatible-mode/v1",
            supportsStt = true,
            supportsLlm = true,
            supportsMultimodal = false,
            defaultSttModel = "paraformer-realtime-v2",
            defaultSttProtocol = SttProtocol.ALIYUN_DASHSCOPE_WS,
            defaultLlmModel = "qwen-turbo-latest",
        ),
        UnifiedProviderSpec(
            id = ID_VOLCENGINE,
            name = "",
            badge = "国内直连流式",
            summary = "豆包同源 SeedASR 2.0 实时流式 + 方舟 Seed-2.1-Lite 极速关思考润色",
            defaultBaseUrl = "https://ark.cn-beijing.volces.com/api/v3",
            supportsStt = true,
            supportsLlm = true,
            supportsMultimodal = false,
            supportsPresetStore = true,
            defaultSttModel = "bigmodel",
            defaultSttProtocol = SttProtocol.VOLCENGINE_SAUC_WS,
            defaultLlmModel = "doubao-seed-2-1-lite-260915",
        ),
        UnifiedProviderSpec(
            id = ID_SILICONFLOW,
            name = "",
            badge = "",
            summary = "",
            defaultBaseUrl = "https://api.siliconflow.cn/v1",
            supportsStt = true,
            supportsLlm = true,
            supportsMultimodal = false,
            defaultSttModel = "FunAudioLLM/SenseVoiceSmall",
            defaultSttProtocol = SttProtocol.OPENAI_HTTP,
            defaultLlmModel = "Qwen/Qwen2.5-7B-Instruct",
        ),
        UnifiedProviderSpec(
            id = ID_DEEPSEEK,
            name = "DeepSeek",
            badge = "",
            summary = "单 Key 支持官方语音识别、二阶段中文润色与快译，以及 ✦ 军师、帮写和 🔍 问AI",
            defaultBaseUrl = "https://api.deepseek.com/v1",
            supportsStt = true,
            supportsLlm = true,
            supportsMultimodal = false,
            defaultSttModel = "deepseek-asr",
            defaultSttProtocol = SttProtocol.OPENAI_HTTP,
            defaultLlmModel = "deepseek-chat",
        ),
        UnifiedProviderSpec(
            id = ID_CUSTOM,
            name = "自定义 / 聚合网关",
            badge = "NewAPI / OpenAI / 本地",
            summary = "",
            defaultBaseUrl = "https://api.openai.com/v1",
            supportsStt = true,
            supportsLlm = true,
            supportsMultimodal = true,
            supportsCustomBaseUrl = true,
            defaultSttModel = "whisper-1",
            defaultSttProtocol = SttProtocol.OPENAI_HTTP,
            defaultLlmModel = "",
            defaultMultimodalModel = "gpt-4o-mini-audio-preview",
            defaultMultimodalProtocol = MultimodalProtocol.OPENAI_AUDIO_CHAT,
        ),
    )

    /** 各供应商下常用语音识别模型 */
    val sttSuggestedModelsByProvider: Map<String, List<String>> = mapOf(
        ID_GOOGLE to listOf(
            "gemini-3.5-transcribe-live",
        ),
        ID_ALIYUN to listOf(
            "paraformer-realtime-v2",
            "",
            "gummy-realtime-v1",
        ),
        ID_VOLCENGINE to listOf(
            "bigmodel",
        ),
        ID_SILICONFLOW to listOf(
            "FunAudioLLM/SenseVoiceSmall",
            "TeleAI/TeleSpeechASR",
        ),
        ID_DEEPSEEK to listOf(
            "deepseek-asr",
        ),
        ID_CUSTOM to listOf(
            "gpt-4o-mini-transcribe",
            "whisper-large-v3-turbo",
            "whisper-1",
        ),
    )

    /** 各供应商下常用润色等模型 */
    val llmSuggestedModelsByProvider: Map<String, List<String>> = mapOf(
        ID_GOOGLE to listOf(
            "gemini-3.5-flash-lite",
            "gemini-2.5-flash",
            "gemini-3.6-flash",
            "gemini-3.8-flash",
        ),
        ID_ALIYUN to listOf(
            "qwen-turbo-latest",
            "qwen-plus-latest",
            "qwen3-8b",
        ),
        ID_VOLCENGINE to listOf(
            "doubao-seed-2-1-lite-260915",
            "doubao-seed-1-6-flash-250828",
            "doubao-1-5-lite-32k-250115",
        ),
        ID_SILICONFLOW to listOf(
            "Qwen/Qwen2.5-7B-Instruct",
            "Qwen/Qwen3-8B",
            "",
        ),
        ID_DEEPSEEK to listOf(
            "deepseek-chat",
            "deepseek-reasoner",
        ),
        ID_CUSTOM to listOf(
            "",
            "llama-3.3-70b-versatile",
            "glm-4-flash",
            "qwen2.5:7b",
        ),
    )

    /** 多模态推荐模型 */
    val multimodalSuggestedModelsByProvider: Map<String, List<String>> = mapOf(
        ID_GOOGLE to listOf(
            "gemini-3.5-flash-lite",
            "gemini-2.5-flash",
            "gemini-3.6-flash",
            "gemini-3.8-flash",
        ),
        ID_CUSTOM to listOf(
            "gpt-4o-mini-audio-preview",
            "google/gemini-3.5-flash-lite",
        ),
    )

    /** Jev 专用模型推荐列表 */
    val jevSuggestedModelsByProvider: Map<String, List<String>> = mapOf(
        ID_GOOGLE to listOf(
            "gemini-3.8-flash",
            "gemini-3.6-flash",
            "gemini-2.5-pro",
            "gemini-2.5-flash",
        ),
        ID_VOLCENGINE to listOf(
            "doubao-seed-2-1-pro-260915",
            "doubao-seed-2-0-pro-260215",
            "doubao-seed-1-6-250615",
            "doubao-seed-2-1-lite-260915",
        ),
        ID_ALIYUN to listOf(
            "qwen-max-latest",
            "qwen-plus-latest",
            "qwen-vl-max-latest",
        ),
        ID_DEEPSEEK to listOf(
            "deepseek-chat",
            "deepseek-reasoner",
        ),
        ID_SILICONFLOW to listOf(
            "deepseek-ai/DeepSeek-V3",
            "Qwen/Qwen2.5-72B-Instruct",
            "Qwen/Qwen2.5-VL-72B-Instruct",
        ),
        ID_CUSTOM to listOf(
            "gemini-3.8-flash",
            "claude-sonnet-4-5",
            "",
            "deepseek-chat",
        ),
    )

    /**
     * Linear search over providers. An unknown id yields the last spec, which is ID_CUSTOM as the
     * list stands, so an unknown id gets the custom gateway's defaults instead of an error.
     */
    fun specFor(providerId: String): UnifiedProviderSpec =
        providers.find { it.id == providerId } ?: providers.last()

    /** Detect unified provider from STT config. */
    fun inferSttProviderId(stt: SttConfig): String {
        // This normalized copy is used only for the substring and suffix checks. Lowercasing lets
        // a mixed-case host match the lowercase patterns below.
        val url = stt.baseUrl.trim().trimEnd(*charArrayOf()).lowercase()
        // Branches are tried top to bottom, so a protocol match wins over the URL. An
        // ALIYUN_DASHSCOPE_WS config whose URL points at another provider's host is still classed
        // as ID_ALIYUN.
        return when {
            // The GEMINI_LIVE_WS protocol or its preset id maps to ID_GOOGLE whatever the URL is.
            stt.protocol == SttProtocol.GEMINI_LIVE_WS || stt.presetId == "gemini_live_ws" ->
                ID_GOOGLE
            stt.protocol == SttProtocol.ALIYUN_DASHSCOPE_WS ||
                url.contains("aliyuncs.com") || url.contains("dashscope") -> ID_ALIYUN
            stt.protocol == SttProtocol.VOLCENGINE_SAUC_WS ||
                url.contains("bytedance.com") || url.contains("volces.com") -> ID_VOLCENGINE
            // ID_SILICONFLOW and ID_DEEPSEEK are recognized only by preset id or URL, because both
            // use OPENAI_HTTP like the custom gateway. An OPENAI_HTTP config with an unknown
            // preset and host falls through to ID_CUSTOM.
            stt.presetId == "siliconflow" || url.contains("siliconflow.cn") -> ID_SILICONFLOW
            // A URL ending in /tools/asr counts as ID_DEEPSEEK even on an unknown host. That path
            // is the STT endpoint suffix that the ID_DEEPSEEK presets below default to.
            stt.presetId == "deepseek" ||
                stt.presetId == "deepseek_asr" ||
                url.contains("deepseek.com") ||
                url.endsWith("/tools/asr") -> ID_DEEPSEEK
            else -> ID_CUSTOM
        }
    }

    /** Detect unified provider from LLM config. */
    fun inferLlmProviderId(llm: LlmConfig): String {
        // The URL is lowercased but, unlike the STT variant, not trimmed. No protocol field is
        // consulted, so classification rests on presetId and host substrings tested in branch
        // order.
        val url = llm.baseUrl.lowercase()
        return when {
            llm.presetId == "gemini_llm" || url.contains("googleapis.com") ||
                url.endsWith("") -> ID_GOOGLE
            // The presetId strings tested here are the same ones that selectLlmProvider and
            // selectJevProvider write for each provider.
            llm.presetId == "aliyun_bailian" ||
                url.contains("aliyuncs.com") || url.contains("dashscope") -> ID_ALIYUN
            llm.presetId == "doubao" ||
                url.contains("volces.com") || url.contains("bytedance.com") -> ID_VOLCENGINE
            llm.presetId == "siliconflow_llm" ||
                url.contains("siliconflow.cn") -> ID_SILICONFLOW
            llm.presetId == "deepseek" || url.contains("deepseek.com") -> ID_DEEPSEEK
            else -> ID_CUSTOM
        }
    }

    /** Detect unified provider from multimodal config. */
    fun inferMultimodalProviderId(mm: MultimodalConfig): String {
        // There are only two outcomes: GEMINI_NATIVE or a Google API host gives ID_GOOGLE, and
        // everything else gives ID_CUSTOM. These are the two specs in providers with
        // supportsMultimodal = true.
        val url = mm.baseUrl.lowercase()
        return when {
            mm.protocol == MultimodalProtocol.GEMINI_NATIVE ||
                url.contains("googleapis.com") -> ID_GOOGLE
            else -> ID_CUSTOM
        }
    }

    /**
     * A null credential is never ready.
     */
    fun isCredentialReady(providerId: String, cred: ProviderCredential?): Boolean {
        val c = cred ?: return false
        return when (providerId) {
            // ID_VOLCENGINE accepts either key because its STT and LLM presets each fall back to
            // the other key when their own is blank.
            ID_VOLCENGINE -> c.apiKey.isNotBlank() || c.sttApiKey.isNotBlank()
            // ID_CUSTOM is also ready without a key when its customBaseUrl passes isLocalUrl.
            // Every other provider needs a non-blank apiKey.
            ID_CUSTOM -> c.apiKey.isNotBlank() || isLocalUrl(c.customBaseUrl)
            else -> c.apiKey.isNotBlank()
        }
    }

    private fun isLocalUrl(url: String): Boolean {
        // The URL is trimmed and lowercased before the substring checks, so surrounding spaces or
        // uppercase host letters do not change the match.
        val u = url.trim().lowercase()
        return u.contains("localhost") || "" in u || "10.0.2.2" in u || "" in u
    }

    /** STT 配置是否已有可用凭据（本地 OpenAI 兼容地址无需 Key）。 */
    fun hasConfiguredSttCredential(stt: SttConfig): Boolean {
        // A non-blank key is enough for any protocol.
        if (stt.apiKey.isNotBlank()) return true
        // Without a key, only an OPENAI_HTTP config can qualify, through isLocalUrl on its base
        // URL. Websocket protocols therefore always need a key.
        return stt.protocol == SttProtocol.OPENAI_HTTP && isLocalUrl(stt.baseUrl)
    }

    /**
     * 密钥库中可直接配置的 STT 备用服务商（优先第三方云厂，最后自定义网关）。
     */
    fun resolveFallbackSttProviderFromVault(
        vault: Map<String, ProviderCredential>,
        excludeProviderId: String? = null,
    ): String? {
        // Order decides the fallback: the first id that is not excluded, supports STT and has a
        // ready vault credential wins, and ID_CUSTOM is tried last. Example: with ID_DEEPSEEK
        // excluded and keys only for ID_GOOGLE and ID_ALIYUN, the result is ID_ALIYUN because it
        // comes earlier.
        val priority = listOf(
            ID_SILICONFLOW,
            ID_ALIYUN,
            ID_VOLCENGINE,
            ID_GOOGLE,
            ID_DEEPSEEK,
            ID_CUSTOM,
        )
        // vault[id] may be null, which isCredentialReady treats as not ready. The function returns
        // null when no id passes.
        return priority.firstOrNull { id ->
            id != excludeProviderId &&
                specFor(id).supportsStt &&
                isCredentialReady(id, vault[id])
        }
    }

    /**
     * Ensure every unified provider has a vault entry; migrate keys from the multimodal, STT, LLM and Jev configs.
     */
    fun hydrateVaultFromSettings(settings: AppSettings): Map<String, ProviderCredential> {
        // linkedMapOf keeps the providers order. Stored entries are copied and an empty
        // ProviderCredential is added for any missing provider, so every ID_* key is present
        // afterwards. Stored entries whose id is not in providers are dropped.
        val vault = linkedMapOf<String, ProviderCredential>()
        for (spec in providers) {
            vault[spec.id] = settings.providerVault[spec.id] ?: ProviderCredential(providerId = spec.id)
        }

        // 先迁移多模态配置中的 Key（仅当保险箱中该服务商尚无 Key）
        val mmId = inferMultimodalProviderId(settings.multimodalConfig)
        // After the loop every ID_* is in the vault, and the infer functions only return ID_*
        // values, so this ?: default is not normally reached.
        val mmCred = vault[mmId] ?: ProviderCredential(mmId)
        // The multimodal step runs first and only fills a blank vault key, so a stored key is
        // never overwritten. Example: key "k" with the spec's default base URL yields apiKey "k"
        // and leaves customBaseUrl unchanged.
        if (settings.multimodalConfig.apiKey.isNotBlank() && mmCred.apiKey.isBlank()) {
            vault[mmId] = mmCred.copy(
                apiKey = settings.multimodalConfig.apiKey,
                customBaseUrl = settings.multimodalConfig.baseUrl.takeIf {
                    // A config URL is stored only when it is non-blank and differs from the spec
                    // default, so default URLs never appear as custom ones.
                    it.isNotBlank() && it != specFor(mmId).defaultBaseUrl
                } ?: mmCred.customBaseUrl,
            )
        }

        val llmId = inferLlmProviderId(settings.llmConfig)
        val llmCred = vault[llmId] ?: ProviderCredential(llmId)
        // The LLM step also runs for ID_CUSTOM without a key, so a keyless gateway URL still
        // reaches the vault. ifBlank keeps values already present, including ones set by the
        // multimodal step, so the earlier step wins when two configs map to the same provider.
        if (settings.llmConfig.apiKey.isNotBlank() || llmId == ID_CUSTOM) {
            vault[llmId] = llmCred.copy(
                apiKey = llmCred.apiKey.ifBlank { settings.llmConfig.apiKey },
                customBaseUrl = llmCred.customBaseUrl.ifBlank {
                    // Inside ifBlank the vault URL is blank, so the ?: fallback yields that blank
                    // value again. The net effect is that the config URL is taken only when it is
                    // non-blank and not the spec default.
                    settings.llmConfig.baseUrl.takeIf { it.isNotBlank() && it != specFor(llmId).defaultBaseUrl }
                        ?: llmCred.customBaseUrl
                },
            )
        }

        val sttId = inferSttProviderId(settings.sttConfig)
        val sttCred = vault[sttId] ?: ProviderCredential(sttId)
        // ID_VOLCENGINE stores its STT key in sttApiKey together with appId, not in apiKey. This
        // branch runs even with a blank STT key, and ifBlank leaves existing vault values alone.
        if (sttId == ID_VOLCENGINE) {
            vault[ID_VOLCENGINE] = sttCred.copy(
                sttApiKey = sttCred.sttApiKey.ifBlank { settings.sttConfig.apiKey },
                appId = sttCred.appId.ifBlank { settings.sttConfig.appId },
            )
        } else if (settings.sttConfig.apiKey.isNotBlank() || sttId == ID_CUSTOM) {
            // The config URL is copied only when the vault has none, the URL is non-blank and not
            // the spec default, and, for ID_DEEPSEEK, EndpointResolver.isOfficialDeepSeekHost
            // rejects it. Otherwise the vault URL stays.
            val customBase = when {
                sttCred.customBaseUrl.isBlank() &&
                    settings.sttConfig.baseUrl.isNotBlank() &&
                    settings.sttConfig.baseUrl != specFor(sttId).defaultBaseUrl &&
                    !(sttId == ID_DEEPSEEK && EndpointResolver.isOfficialDeepSeekHost(settings.sttConfig.baseUrl)) &&
                    !settings.sttConfig.baseUrl.startsWith("", ignoreCase = true)
                -> settings.sttConfig.baseUrl
                else -> sttCred.customBaseUrl
            }
            // Unlike the LLM step, customBase is computed before the copy, so a vault URL written
            // by earlier steps is kept as it is.
            vault[sttId] = sttCred.copy(
                apiKey = sttCred.apiKey.ifBlank { settings.sttConfig.apiKey },
                customBaseUrl = customBase,
            )
        }

        // The Jev config is an LlmConfig, so it is classified with the LLM rules.
        val jevId = inferLlmProviderId(settings.jevLlmConfig)
        val jevCred = vault[jevId] ?: ProviderCredential(jevId)
        // The keyless ID_CUSTOM migration applies here only when jevUseDedicatedModel is on,
        // whereas the main LLM step migrates ID_CUSTOM unconditionally.
        if (settings.jevLlmConfig.apiKey.isNotBlank() ||
            (settings.jevUseDedicatedModel && jevId == ID_CUSTOM)
        ) {
            vault[jevId] = jevCred.copy(
                apiKey = jevCred.apiKey.ifBlank { settings.jevLlmConfig.apiKey },
                customBaseUrl = jevCred.customBaseUrl.ifBlank {
                    settings.jevLlmConfig.baseUrl.takeIf {
                        it.isNotBlank() && it != specFor(jevId).defaultBaseUrl
                    } ?: jevCred.customBaseUrl
                },
            )
        }
        // A fresh map is built on each call and settings is not modified. Callers store the map as
        // providerVault.
        return vault
    }

    /**
     * Replaces one vault entry and pushes the new credential into each of the four configs, but
     * only when that config is currently classed as the same provider. Editing another provider's
     * key therefore leaves the active configs untouched.
     */
    fun updateProviderCredential(
        settings: AppSettings,
        updated: ProviderCredential,
    ): AppSettings {
        // Hydration runs first so that keys still only in configs reach the vault before the
        // edited entry replaces its slot.
        val vault = hydrateVaultFromSettings(settings).toMutableMap()
        // This overwrites whatever hydration migrated for this provider. The sync helpers take a
        // provider-specific branch only when updated.providerId is one of the ID_* values.
        vault[updated.providerId] = updated
        return settings.copy(
            providerVault = vault,
            // 仅当正在编辑的就是当前 STT 服务商时才同步 sttConfig
            sttConfig = if (inferSttProviderId(settings.sttConfig) == updated.providerId) {
                // Classification uses the old sttConfig, before any sync, and only key, URL and a
                // few id fields are patched.
                syncSttWithVault(settings.sttConfig, updated.providerId, updated)
            } else {
                settings.sttConfig
            },
            // 仅当 LLM 服务商一致时才同步 llmConfig
            llmConfig = if (inferLlmProviderId(settings.llmConfig) == updated.providerId) {
                syncLlmWithVault(settings.llmConfig, updated.providerId, updated)
            } else {
                settings.llmConfig
            },
            multimodalConfig = if (inferMultimodalProviderId(settings.multimodalConfig) == updated.providerId) {
                syncMultimodalWithVault(settings.multimodalConfig, updated.providerId, updated)
            } else {
                settings.multimodalConfig
            },
            jevLlmConfig = if (inferLlmProviderId(settings.jevLlmConfig) == updated.providerId) {
                // The Jev config uses the same LLM sync helper; its enabled flag, model and
                // temperature are left untouched.
                syncLlmWithVault(settings.jevLlmConfig, updated.providerId, updated)
            } else {
                settings.jevLlmConfig
            },
        )
    }

    /** One-tap quick setup from unified provider + single API key. */
    fun applyQuickProviderSetup(
        settings: AppSettings,
        providerId: String,
        keepExistingThirdPartyStt: Boolean = false,
    ): AppSettings {
        // The key for every preset comes from the hydrated vault entry, not directly from the
        // current configs. Each branch sets pipelineMode to DUAL_STAGE and stores the hydrated
        // vault.
        val base = hydrateVaultFromSettings(settings)
        val cred = base[providerId] ?: ProviderCredential(providerId)
        // Unknown provider ids reach the else branch, which sets up an OpenAI-compatible custom
        // gateway.
        return when (providerId) {
            ID_ALIYUN -> settings.copy(
                pipelineMode = PipelineMode.DUAL_STAGE,
                sttConfig = settings.sttConfig.copy(
                    presetId = "",
                    protocol = SttProtocol.ALIYUN_DASHSCOPE_WS,
                    baseUrl = "wss://dashscope.aliyuncs.com/api-ws/v1/inference",
                    apiKey = cred.apiKey,
                    model = "paraformer-realtime-v2",
                ),
                llmConfig = settings.llmConfig.copy(
                    enabled = true,
                    presetId = "aliyun_bailian",
                    baseUrl = "https://dashscope.aliyuncs.com/compatible-mode/v1",
                    apiKey = cred.apiKey,
                    model = "qwen-turbo-latest",
                    thinkingMode = ThinkingMode.DISABLED,
                ),
                providerVault = base,
            )
            // STT prefers sttApiKey and the LLM prefers apiKey, each falling back to the other, so
            // one key of either kind fills both stages. An existing resourceId is kept; only a
            // blank one gets the preset value.
            ID_VOLCENGINE -> settings.copy(
                pipelineMode = PipelineMode.DUAL_STAGE,
                sttConfig = settings.sttConfig.copy(
                    presetId = "volcengine_sauc_ws",
                    protocol = SttProtocol.VOLCENGINE_SAUC_WS,
                    baseUrl = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel_async",
                    apiKey = cred.sttApiKey.ifBlank { cred.apiKey },
                    appId = cred.appId,
                    resourceId = settings.sttConfig.resourceId.ifBlank { "volc.seedasr.sauc.duration" },
                    model = "bigmodel",
                ),
                llmConfig = settings.llmConfig.copy(
                    enabled = true,
                    presetId = "doubao",
                    baseUrl = "https://ark.cn-beijing.volces.com/api/v3",
                    apiKey = cred.apiKey.ifBlank { cred.sttApiKey },
                    model = "doubao-seed-2-1-lite-260915",
                    thinkingMode = ThinkingMode.DISABLED,
                ),
                providerVault = base,
            )
            ID_GOOGLE -> {
                // STT, LLM and multimodal share this one URL, taken from the vault's customBaseUrl
                // or the spec default.
                val baseUrl = cred.customBaseUrl.ifBlank { specFor(ID_GOOGLE).defaultBaseUrl }
                // The LLM stage is written with enabled = false, while STT and multimodal are
                // fully configured with the same key.
                settings.copy(
                    pipelineMode = PipelineMode.DUAL_STAGE,
                    sttConfig = settings.sttConfig.copy(
                        presetId = "gemini_live_ws",
                        protocol = SttProtocol.GEMINI_LIVE_WS,
                        baseUrl = baseUrl,
                        apiKey = cred.apiKey,
                        model = "gemini-3.5-transcribe-live",
                    ),
                    llmConfig = settings.llmConfig.copy(
                        enabled = false,
                        presetId = "gemini_llm",
                        baseUrl = baseUrl,
                        apiKey = cred.apiKey,
                        model = "gemini-3.5-flash-lite",
                        thinkingMode = ThinkingMode.DISABLED,
                    ),
                    multimodalConfig = settings.multimodalConfig.copy(
                        presetId = "gemini",
                        protocol = MultimodalProtocol.GEMINI_NATIVE,
                        baseUrl = baseUrl,
                        apiKey = cred.apiKey,
                        model = "gemini-3.5-flash-lite",
                        thinkingMode = ThinkingMode.DISABLED,
                    ),
                    providerVault = base,
                )
            }
            // One stored customBaseUrl feeds two endpoints. For chat, a trailing /tools/asr is
            // removed and a blank result falls back to the spec default. The STT endpoint comes
            // from EndpointResolver.resolveSttEndpoint, given the stored value or the default ASR
            // URL.
            ID_DEEPSEEK -> {
                // 对话侧地址：若填的是 …/tools/asr，裁回对话接口地址
                val llmBaseUrl = cred.customBaseUrl
                    .removeSuffix("/tools/asr")
                    .trimEnd(*charArrayOf())
                    .ifBlank { specFor(ID_DEEPSEEK).defaultBaseUrl }
                // 语音识别走独立的 /tools/asr 端点
                val sttBaseUrl = EndpointResolver.resolveSttEndpoint(
                    cred.customBaseUrl.ifBlank { "https://api.deepseek.com/v1/tools/asr" },
                )
                // The Jev config is taken over only when no dedicated model is enabled and it
                // either has no key or is already classed as ID_DEEPSEEK.
                val jevLlm = if (!settings.jevUseDedicatedModel &&
                    (settings.jevLlmConfig.apiKey.isBlank() || inferLlmProviderId(settings.jevLlmConfig) == ID_DEEPSEEK)
                ) {
                    // A taken-over Jev config gets temperature 0.35 and AUTO thinking, while the
                    // main LLM below gets DISABLED.
                    settings.jevLlmConfig.copy(
                        enabled = true,
                        presetId = "deepseek",
                        baseUrl = llmBaseUrl,
                        apiKey = cred.apiKey,
                        model = "deepseek-chat",
                        temperature = 0.35f,
                        thinkingMode = ThinkingMode.AUTO,
                    )
                } else {
                    // A Jev config with its own key for another provider, or with a dedicated
                    // model, is kept unchanged.
                    settings.jevLlmConfig
                }
                // deepseekSettings still carries the previous sttConfig; the STT choice is made
                // after this.
                val deepseekSettings = settings.copy(
                    pipelineMode = PipelineMode.DUAL_STAGE,
                    llmConfig = settings.llmConfig.copy(
                        enabled = true,
                        presetId = "deepseek",
                        baseUrl = llmBaseUrl,
                        apiKey = cred.apiKey,
                        model = "deepseek-chat",
                        thinkingMode = ThinkingMode.DISABLED,
                    ),
                    jevLlmConfig = jevLlm,
                    providerVault = base,
                )
                // 保留已配置的其它语音识别服务商；否则从保险箱中挑一个可用的备用服务商
                if (keepExistingThirdPartyStt) {
                    // With keepExistingThirdPartyStt, an STT config that already has a credential
                    // and is not classed as ID_DEEPSEEK is returned as it is.
                    if (hasConfiguredSttCredential(deepseekSettings.sttConfig) &&
                        inferSttProviderId(deepseekSettings.sttConfig) != ID_DEEPSEEK
                    ) {
                        return deepseekSettings
                    }
                    // Otherwise the first ready vault provider, with ID_DEEPSEEK excluded, is
                    // applied.
                    val fallback = resolveFallbackSttProviderFromVault(base, excludeProviderId = ID_DEEPSEEK)
                    return if (fallback != null) {
                        // selectSttProvider rehydrates from deepseekSettings. If the fallback is
                        // ID_GOOGLE and the DeepSeek key is blank, it also rewrites llmConfig.
                        selectSttProvider(deepseekSettings, fallback)
                    } else {
                        // When no fallback is ready, the STT config stays as it was instead of
                        // switching to DeepSeek ASR.
                        deepseekSettings
                    }
                }
                // Default path: STT switches to OPENAI_HTTP at the resolved ASR endpoint and
                // shares the chat key.
                deepseekSettings.copy(
                    sttConfig = deepseekSettings.sttConfig.copy(
                        presetId = "deepseek_asr",
                        protocol = SttProtocol.OPENAI_HTTP,
                        baseUrl = sttBaseUrl,
                        apiKey = cred.apiKey,
                        model = "deepseek-asr",
                    ),
                )
            }
            // Both stages always use the spec default URL here, so a stored customBaseUrl for
            // ID_SILICONFLOW is ignored.
            ID_SILICONFLOW -> settings.copy(
                pipelineMode = PipelineMode.DUAL_STAGE,
                sttConfig = settings.sttConfig.copy(
                    presetId = "siliconflow",
                    protocol = SttProtocol.OPENAI_HTTP,
                    baseUrl = specFor(ID_SILICONFLOW).defaultBaseUrl,
                    apiKey = cred.apiKey,
                    model = "FunAudioLLM/SenseVoiceSmall",
                ),
                llmConfig = settings.llmConfig.copy(
                    enabled = true,
                    presetId = "siliconflow_llm",
                    baseUrl = specFor(ID_SILICONFLOW).defaultBaseUrl,
                    apiKey = cred.apiKey,
                    model = "Qwen/Qwen2.5-7B-Instruct",
                    thinkingMode = ThinkingMode.DISABLED,
                ),
                providerVault = base,
            )
            else -> {
                // Both stages share one URL, the stored one or the default. No model is set, so
                // the previous model names remain in both configs.
                val baseUrl = cred.customBaseUrl.ifBlank { "https://api.openai.com/v1" }
                settings.copy(
                    pipelineMode = PipelineMode.DUAL_STAGE,
                    sttConfig = settings.sttConfig.copy(
                        presetId = "custom_stt",
                        protocol = SttProtocol.OPENAI_HTTP,
                        baseUrl = baseUrl,
                        apiKey = cred.apiKey,
                    ),
                    llmConfig = settings.llmConfig.copy(
                        enabled = true,
                        presetId = "openai_llm",
                        baseUrl = baseUrl,
                        apiKey = cred.apiKey,
                    ),
                    providerVault = base,
                )
            }
        }
    }

    /** 切换语音识别服务商时，填入该服务商的默认识别模型与凭据。 */
    fun selectSttProvider(settings: AppSettings, providerId: String): AppSettings {
        // Vault values are only read here. Only sttConfig changes, plus llmConfig in the two cases
        // below.
        val base = hydrateVaultFromSettings(settings)
        val cred = base[providerId] ?: ProviderCredential(providerId)
        val spec = specFor(providerId)
        // Each branch mirrors the STT part of applyQuickProviderSetup, but takes the model from
        // the spec's defaultSttModel.
        val stt = when (providerId) {
            ID_ALIYUN -> settings.sttConfig.copy(
                presetId = "",
                protocol = SttProtocol.ALIYUN_DASHSCOPE_WS,
                baseUrl = "wss://dashscope.aliyuncs.com/api-ws/v1/inference",
                apiKey = cred.apiKey,
                model = spec.defaultSttModel,
            )
            // The same two-key fallback as the quick setup; an existing resourceId is kept.
            ID_VOLCENGINE -> settings.sttConfig.copy(
                presetId = "volcengine_sauc_ws",
                protocol = SttProtocol.VOLCENGINE_SAUC_WS,
                baseUrl = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel_async",
                apiKey = cred.sttApiKey.ifBlank { cred.apiKey },
                appId = cred.appId,
                resourceId = settings.sttConfig.resourceId.ifBlank { "volc.seedasr.sauc.duration" },
                model = spec.defaultSttModel,
            )
            ID_GOOGLE -> settings.sttConfig.copy(
                presetId = "gemini_live_ws",
                protocol = SttProtocol.GEMINI_LIVE_WS,
                baseUrl = cred.customBaseUrl.ifBlank { spec.defaultBaseUrl },
                apiKey = cred.apiKey,
                model = spec.defaultSttModel,
            )
            // The resolved ASR endpoint is used, with the same default as the quick setup. The
            // model falls back to deepseek-asr if the spec has none.
            ID_DEEPSEEK -> settings.sttConfig.copy(
                presetId = "deepseek_asr",
                protocol = SttProtocol.OPENAI_HTTP,
                baseUrl = EndpointResolver.resolveSttEndpoint(
                    cred.customBaseUrl.ifBlank { "https://api.deepseek.com/v1/tools/asr" },
                ),
                apiKey = cred.apiKey,
                model = spec.defaultSttModel.ifBlank { "deepseek-asr" },
            )
            // The spec default URL is always used, so a stored customBaseUrl is not consulted.
            ID_SILICONFLOW -> settings.sttConfig.copy(
                presetId = "siliconflow",
                protocol = SttProtocol.OPENAI_HTTP,
                baseUrl = spec.defaultBaseUrl,
                apiKey = cred.apiKey,
                model = spec.defaultSttModel,
            )
            else -> settings.sttConfig.copy(
                presetId = "custom_stt",
                protocol = SttProtocol.OPENAI_HTTP,
                baseUrl = cred.customBaseUrl.ifBlank { spec.defaultBaseUrl },
                apiKey = cred.apiKey,
                model = spec.defaultSttModel,
            )
        }
        // llmConfig is filled only when it has no key yet and the new STT provider is ID_GOOGLE or
        // ID_DEEPSEEK, so a configured LLM is never replaced here.
        val llm = when {
            // The ID_GOOGLE LLM is seeded disabled, matching the quick setup.
            providerId == ID_GOOGLE && settings.llmConfig.apiKey.isBlank() -> settings.llmConfig.copy(
                enabled = false,
                presetId = "gemini_llm",
                baseUrl = cred.customBaseUrl.ifBlank { spec.defaultBaseUrl },
                apiKey = cred.apiKey,
                model = "gemini-3.5-flash-lite",
                thinkingMode = ThinkingMode.DISABLED,
            )
            // The DeepSeek chat URL strips a trailing /tools/asr, like the quick setup, so a
            // stored ASR URL still yields a chat base.
            providerId == ID_DEEPSEEK && settings.llmConfig.apiKey.isBlank() -> settings.llmConfig.copy(
                enabled = true,
                presetId = "deepseek",
                baseUrl = cred.customBaseUrl.removeSuffix("/tools/asr").trimEnd(*charArrayOf()).ifBlank {
                    spec.defaultBaseUrl
                },
                apiKey = cred.apiKey,
                model = "deepseek-chat",
                thinkingMode = ThinkingMode.DISABLED,
            )
            else -> settings.llmConfig
        }
        return settings.copy(
            sttConfig = stt,
            llmConfig = llm,
            providerVault = base,
        )
    }

    /** 切换润色 LLM 服务商时，填入该服务商的默认模型与凭据。 */
    fun selectLlmProvider(settings: AppSettings, providerId: String): AppSettings {
        // Only the preset, URL, key and model of llmConfig change. enabled and thinkingMode keep
        // their previous values, unlike applyQuickProviderSetup.
        val base = hydrateVaultFromSettings(settings)
        val cred = base[providerId] ?: ProviderCredential(providerId)
        val spec = specFor(providerId)
        // Unknown ids get the openai_llm preset together with the spec that specFor returns for
        // them.
        val presetId = when (providerId) {
            ID_ALIYUN -> "aliyun_bailian"
            ID_VOLCENGINE -> "doubao"
            ID_GOOGLE -> "gemini_llm"
            ID_DEEPSEEK -> "deepseek"
            ID_SILICONFLOW -> "siliconflow_llm"
            else -> "openai_llm"
        }
        // A stored customBaseUrl is used only if the spec allows custom URLs. For other providers
        // it is ignored even when set.
        val baseUrl = if (spec.supportsCustomBaseUrl && cred.customBaseUrl.isNotBlank()) {
            cred.customBaseUrl
        } else {
            spec.defaultBaseUrl
        }
        // ID_VOLCENGINE may hold only an STT key, so the LLM borrows sttApiKey when apiKey is
        // blank.
        val apiKey = if (providerId == ID_VOLCENGINE) {
            cred.apiKey.ifBlank { cred.sttApiKey }
        } else {
            cred.apiKey
        }
        val llm = settings.llmConfig.copy(
            presetId = presetId,
            baseUrl = baseUrl,
            apiKey = apiKey,
            model = spec.defaultLlmModel,
        )
        return settings.copy(
            llmConfig = llm,
            providerVault = base,
        )
    }

    /** 切换多模态服务商时，填入该服务商的默认模型与凭据。 */
    fun selectMultimodalProvider(settings: AppSettings, providerId: String): AppSettings {
        // presetId is gemini for ID_GOOGLE and openai_audio for every other id. Protocol and model
        // come from the spec's multimodal defaults.
        val base = hydrateVaultFromSettings(settings)
        val cred = base[providerId] ?: ProviderCredential(providerId)
        val spec = specFor(providerId)
        // The same supportsCustomBaseUrl rule as selectLlmProvider applies.
        val baseUrl = if (spec.supportsCustomBaseUrl && cred.customBaseUrl.isNotBlank()) {
            cred.customBaseUrl
        } else {
            spec.defaultBaseUrl
        }
        val multimodal = settings.multimodalConfig.copy(
            presetId = if (providerId == ID_GOOGLE) "gemini" else "openai_audio",
            protocol = spec.defaultMultimodalProtocol,
            baseUrl = baseUrl,
            apiKey = cred.apiKey,
            model = spec.defaultMultimodalModel,
        )
        return settings.copy(
            multimodalConfig = multimodal,
            providerVault = base,
        )
    }

    /** 切换 Jev 专用模型服务商时，填入推荐模型并启用专用模型。 */
    fun selectJevProvider(settings: AppSettings, providerId: String): AppSettings {
        // Turns on jevUseDedicatedModel and enables the Jev config. URL and key rules match
        // selectLlmProvider; the config also gets temperature 0.35 and AUTO thinking.
        val base = hydrateVaultFromSettings(settings)
        val cred = base[providerId] ?: ProviderCredential(providerId)
        val spec = specFor(providerId)
        val presetId = when (providerId) {
            ID_ALIYUN -> "aliyun_bailian"
            ID_VOLCENGINE -> "doubao"
            ID_GOOGLE -> "gemini_llm"
            ID_DEEPSEEK -> "deepseek"
            ID_SILICONFLOW -> "siliconflow_llm"
            else -> "openai_llm"
        }
        val baseUrl = if (spec.supportsCustomBaseUrl && cred.customBaseUrl.isNotBlank()) {
            cred.customBaseUrl
        } else {
            spec.defaultBaseUrl
        }
        val apiKey = if (providerId == ID_VOLCENGINE) {
            cred.apiKey.ifBlank { cred.sttApiKey }
        } else {
            cred.apiKey
        }
        // The first entry of the provider's Jev list is the model. Every ID_* has a list, so the
        // defaultLlmModel fallback only matters for ids outside the map.
        val jevModel = jevSuggestedModelsByProvider[providerId]?.firstOrNull()
            ?: spec.defaultLlmModel.ifBlank { "gemini-3.8-flash" }
        val jevLlm = settings.jevLlmConfig.copy(
            enabled = true,
            presetId = presetId,
            baseUrl = baseUrl,
            apiKey = apiKey,
            model = jevModel,
            temperature = 0.35f,
            thinkingMode = ThinkingMode.AUTO,
        )
        return settings.copy(
            jevUseDedicatedModel = true,
            jevLlmConfig = jevLlm,
            providerVault = base,
        )
    }

    /**
     * Patches only credential fields of the existing STT config and keeps protocol and preset.
     * ID_ALIYUN and ID_SILICONFLOW go to else and only receive the key.
     */
    private fun syncSttWithVault(stt: SttConfig, providerId: String, cred: ProviderCredential): SttConfig {
        return when (providerId) {
            // ID_CUSTOM keeps the current URL when the vault has none.
            ID_CUSTOM -> stt.copy(
                baseUrl = cred.customBaseUrl.ifBlank { stt.baseUrl },
                apiKey = cred.apiKey,
            )
            // Only the key and appId change; the websocket URL and resourceId stay as they are.
            ID_VOLCENGINE -> stt.copy(
                apiKey = cred.sttApiKey.ifBlank { cred.apiKey },
                appId = cred.appId,
            )
            ID_GOOGLE -> stt.copy(
                baseUrl = cred.customBaseUrl.ifBlank { specFor(ID_GOOGLE).defaultBaseUrl },
                apiKey = cred.apiKey,
            )
            // The model is filled only when blank, so a user-chosen ASR model survives a key edit.
            ID_DEEPSEEK -> stt.copy(
                baseUrl = EndpointResolver.resolveSttEndpoint(
                    cred.customBaseUrl.ifBlank { "https://api.deepseek.com/v1/tools/asr" },
                ),
                apiKey = cred.apiKey,
                model = stt.model.ifBlank { "deepseek-asr" },
            )
            else -> stt.copy(apiKey = cred.apiKey)
        }
    }

    /**
     * Same pattern as the STT sync, applied to both llmConfig and jevLlmConfig.
     */
    private fun syncLlmWithVault(llm: LlmConfig, providerId: String, cred: ProviderCredential): LlmConfig {
        return when (providerId) {
            ID_CUSTOM -> llm.copy(
                baseUrl = cred.customBaseUrl.ifBlank { llm.baseUrl },
                apiKey = cred.apiKey,
            )
            // Prefers apiKey and falls back to sttApiKey, the reverse of the STT sync.
            ID_VOLCENGINE -> llm.copy(apiKey = cred.apiKey.ifBlank { cred.sttApiKey })
            ID_GOOGLE -> llm.copy(
                apiKey = cred.apiKey,
                baseUrl = cred.customBaseUrl.ifBlank { specFor(ID_GOOGLE).defaultBaseUrl },
            )
            // Strips a trailing /tools/asr so that an ASR URL stored for STT still gives a chat
            // base.
            ID_DEEPSEEK -> llm.copy(
                apiKey = cred.apiKey,
                baseUrl = cred.customBaseUrl
                    .removeSuffix("/tools/asr")
                    .trimEnd(*charArrayOf())
                    .ifBlank { specFor(ID_DEEPSEEK).defaultBaseUrl },
            )
            else -> llm.copy(apiKey = cred.apiKey)
        }
    }

    /**
     * The key is always replaced, even by a blank one. The URL changes only for specs with
     * supportsCustomBaseUrl and a non-blank stored URL.
     */
    private fun syncMultimodalWithVault(mm: MultimodalConfig, providerId: String, cred: ProviderCredential): MultimodalConfig {
        val spec = specFor(providerId)
        return mm.copy(
            apiKey = cred.apiKey,
            baseUrl = if (spec.supportsCustomBaseUrl && cred.customBaseUrl.isNotBlank()) {
                cred.customBaseUrl
            } else {
                mm.baseUrl
            },
        )
    }
}
