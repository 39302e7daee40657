/*
 * Converts between AppSettings and JSON text for settings export, clipboard import and full
 * backups. It also fills in endpoint, model and credential defaults when a provider preset is
 * picked. Export serializes the settings with prettyGson and can replace non-blank API keys with
 * REDACTED_SECRET. It then adds an encrypted memory archive and data sections: history, daily
 * stats, predictions and pinned clipboard items. Import runs the other way: unwrapCodeFence strips
 * a fence, parseAndMergeConfigJson checks the root and lays each recognised key over the existing
 * settings, importBackupWithJevMemory decrypts the archive, and importFullBackupJson parses the
 * data sections and merges them through AppRepository. Missing or unrecognised values keep the
 * local value throughout.
 */
package com.elsalin.ime.ui.screens

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.PendingOfflineRestore
import com.elsalin.ime.data.ApiPreset
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.AppToneRule
import com.elsalin.ime.data.CandidateFontScale
import com.elsalin.ime.data.ClipboardEntry
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.data.DictionarySource
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.HapticPreset
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.HistoryRetention
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.KeyboardHeightMode
import com.elsalin.ime.data.KeycapBadgeMode
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.MultimodalConfig
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.OfflineModelConfig
import com.elsalin.ime.data.OneHandedMode
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.ProviderCredential
import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.data.ThemePreference
import com.elsalin.ime.data.ThinkingMode
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.data.stats.BigramBackupItem
import com.elsalin.ime.data.stats.DailyStatsRecord
import com.elsalin.ime.data.stats.FullBackupMergeSummary
import com.elsalin.ime.data.stats.FullBackupOptions
import com.elsalin.ime.data.stats.PredictionBackupArchive
import com.elsalin.ime.data.stats.TrigramBackupItem
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.jev.memory.AndroidKeystoreSaltProvider
import com.elsalin.ime.ime.jev.memory.EncryptedJevMemoryArchive
import com.elsalin.ime.ime.jev.memory.JevMemoryImportSummary
import com.elsalin.ime.ime.jev.memory.JevMemoryRepository
import com.elsalin.ime.network.EndpointResolver
import com.elsalin.ime.pro.ProEntitlementManager
import java.util.UUID

/**
 * Stateless singleton: the only shared state is the immutable prettyGson instance and the constant
 * key set, so any thread can call these functions; each call builds its own JsonObject trees.
 */
object ApiConfigBackupHelper {

    /** 备份 JSON 格式版本 */
    const val BACKUP_FORMAT_VERSION = 2

    /** 剪贴板快捷导入的大小上限（字节） */
    const val CLIPBOARD_SAFE_MAX_BYTES = 350_000

    /**
     * One pretty-printing Gson serves settings export, toJsonTree for the archive and data
     * sections, and fromJson for the archive on import, so every output has the same field naming
     * and indentation.
     */
    private val prettyGson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * This placeholder is used in both directions: exportSettingsJson writes it in place of
     * non-blank keys, and resolveImportedSecret and the license merge treat it as "no value
     * supplied", so a redacted export never overwrites real local secrets when imported.
     */
    const val REDACTED_SECRET = "***REDACTED***"

    /**
     * Builds a new SttConfig from the preset's id, base URL and default model, while keeping the
     * user's appId, apiKey and other fields of current that the copy call leaves untouched.
     */
    fun applyPresetToStt(current: SttConfig, preset: ApiPreset): SttConfig {
        // A preset with no STT protocol is treated as the plain OpenAI-style HTTP protocol.
        val protocol = preset.sttProtocol ?: SttProtocol.OPENAI_HTTP
        // Resource id priority is: the preset's own non-blank value, then a fixed default only for
        // VOLCENGINE_SAUC_WS when the user has none, else the current value. Example: preset
        // resource blank, protocol VOLCENGINE_SAUC_WS, current blank gives the fixed default; the
        // same preset with current "abc" keeps "abc".
        val resource = when {
            preset.defaultResourceId.isNotBlank() -> preset.defaultResourceId
            protocol == SttProtocol.VOLCENGINE_SAUC_WS && current.resourceId.isBlank() ->
                "volc.seedasr.sauc.duration"
            else -> current.resourceId
        }
        // The appId is written back unchanged so that switching presets never clears an app id the
        // user entered.
        return current.copy(
            presetId = preset.id,
            protocol = protocol,
            baseUrl = preset.baseUrl,
            appId = current.appId,
            resourceId = resource,
            model = preset.defaultModel
        )
    }

    /**
     * Only presetId, baseUrl and model change; apiKey, enabled, temperature and thinking mode
     * carry over from current, so the user may need to supply a different key for the new
     * endpoint.
     */
    fun applyPresetToLlm(current: LlmConfig, preset: ApiPreset): LlmConfig {
        return current.copy(
            presetId = preset.id,
            baseUrl = preset.baseUrl,
            model = preset.defaultModel
        )
    }

    /**
     * Unlike the LLM variant, the protocol also switches, but only when the preset declares one;
     * otherwise the current protocol is kept.
     */
    fun applyPresetToMultimodal(current: MultimodalConfig, preset: ApiPreset): MultimodalConfig {
        return current.copy(
            presetId = preset.id,
            protocol = preset.protocol ?: current.protocol,
            baseUrl = preset.baseUrl,
            model = preset.defaultModel
        )
    }

    /**
     * Derives an LLM config from the STT settings so one key can serve both. The when branches are
     * checked in order and the first match wins, so protocol and preset checks take precedence
     * over the plain hostname checks further down. Example: an STT config with protocol
     * GEMINI_LIVE_WS lands in the first branch even if its base URL matches a later hostname.
     */
    fun reuseSttCredentialsForLlm(stt: SttConfig, llm: LlmConfig): LlmConfig {
        // The raw trimmed base keeps its original case because it is copied into the LLM baseUrl
        // in several branches; the lowercased copies are used only for substring matching.
        val sttRaw = stt.baseUrl.trim()
        val sttBase = sttRaw.lowercase()
        val llmBase = llm.baseUrl.trim().lowercase()
        return when {
            // Gemini 语音：沿用 STT 的 base 与密钥切到 Gemini LLM，但不自动启用
            stt.protocol == SttProtocol.GEMINI_LIVE_WS || "googleapis.com" in sttBase ->
                llm.copy(
                    enabled = false,
                    presetId = "gemini_llm",
                    baseUrl = sttRaw.ifBlank { "https://generativelanguage.googleapis.com/v1beta" },
                    apiKey = stt.apiKey.trim(),
                    model = "gemini-3.5-flash-lite",
                )
            // Matches either DeepSeek preset id or an endpoint the resolver recognises as the ASR
            // one. The chat base comes from the ASR URL with the /tools/asr suffix and trailing
            // slashes removed, so ".../v1/tools/asr" becomes ".../v1". A blank STT key falls back
            // to the existing LLM key rather than clearing it.
            stt.presetId == "deepseek_asr" || stt.presetId == "deepseek" ||
                EndpointResolver.isDeepSeekAsrEndpoint(sttRaw) ->
                llm.copy(
                    enabled = true,
                    presetId = "deepseek",
                    // ASR 端点去掉 /tools/asr 即为 chat base
                    baseUrl = sttRaw.removeSuffix("/tools/asr").trimEnd('/')
                        .ifBlank { "https://api.deepseek.com/v1" },
                    apiKey = stt.apiKey.trim().ifBlank { llm.apiKey },
                    model = if ("deepseek.com" in llmBase || llm.presetId == "deepseek") {
                        // When the LLM already points at a deepseek.com base or uses the
                        // "deepseek" preset, the user's model choice is kept (blank becomes
                        // "deepseek-chat"); any other LLM gets "deepseek-chat" so a foreign model
                        // name is not sent to this endpoint.
                        llm.model.ifBlank { "deepseek-chat" }
                    } else {
                        "deepseek-chat"
                    },
                )
            // The base URL is always replaced with the fixed compatible-mode endpoint, regardless
            // of the STT base. The STT key is copied even when blank. The user's model survives
            // only if the LLM was already on a dashscope host and had a non-blank model.
            stt.protocol == SttProtocol.ALIYUN_DASHSCOPE_WS || "dashscope.aliyuncs.com" in sttBase ->
                llm.copy(
                    enabled = true,
                    presetId = "aliyun_bailian",
                    baseUrl = "https://dashscope.aliyuncs.com/compatible-mode/v1",
                    apiKey = stt.apiKey.trim(),
                    model = if ("dashscope.aliyuncs.com" in llmBase && llm.model.isNotBlank())
                        llm.model else "qwen-turbo-latest",
                )
            // Any WebSocket STT base reaches this branch, not only VOLCENGINE_SAUC_WS. Only when
            // the host matches one of the two volcano domains do the preset, base and default
            // model switch. For other ws/wss hosts just the key changes, because a WebSocket URL
            // cannot serve as an HTTP chat base.
            stt.protocol == SttProtocol.VOLCENGINE_SAUC_WS || sttBase.startsWith("ws://") || sttBase.startsWith("wss://") -> {
                val volcano = "bytedance.com" in sttBase || "volces.com" in sttBase
                llm.copy(
                    enabled = true,
                    presetId = if (volcano) "doubao" else llm.presetId,
                    baseUrl = if (volcano) {
                        "https://ark.cn-beijing.volces.com/api/v3"
                    } else llm.baseUrl,
                    apiKey = stt.apiKey.trim().ifBlank { llm.apiKey },
                    model = if (volcano && "volces.com" !in llmBase) {
                        "doubao-seed-2-1-lite-260915"
                    } else llm.model,
                )
            }
            "siliconflow.cn" in sttBase && "siliconflow.cn" !in llmBase ->
                llm.copy(
                    enabled = true,
                    presetId = "siliconflow_llm",
                    baseUrl = sttRaw,
                    apiKey = stt.apiKey.trim(),
                    model = "Qwen/Qwen2.5-7B-Instruct",
                )
            "groq.com" in sttBase && "groq.com" !in llmBase ->
                llm.copy(
                    enabled = true,
                    presetId = "groq_llm",
                    baseUrl = sttRaw,
                    apiKey = stt.apiKey.trim(),
                    model = "llama-3.3-70b-versatile",
                )
            "api.openai.com" in sttBase && "api.openai.com" !in llmBase ->
                llm.copy(
                    enabled = true,
                    presetId = "openai_llm",
                    baseUrl = sttRaw,
                    apiKey = stt.apiKey.trim(),
                    model = "gpt-4o-mini",
                )
            else ->
                llm.copy(
                    enabled = true,
                    baseUrl = sttRaw,
                    apiKey = stt.apiKey.trim(),
                )
        }
    }

    /**
     * Returns the models offered for an STT preset. Protocol and preset checks come first, so a
     * WebSocket protocol decides the list even when presetId names an HTTP preset; unknown presets
     * get a mixed fallback list.
     */
    fun sttModelSuggestions(presetId: String, protocol: SttProtocol = SttProtocol.OPENAI_HTTP): List<String> {
        return when {
            // Both the protocol enum and the preset id are accepted, so a config whose protocol
            // was imported without a matching presetId still gets the correct suggestions.
            protocol == SttProtocol.GEMINI_LIVE_WS || presetId == "gemini_live_ws" ->
                listOf("gemini-3.5-transcribe-live")
            protocol == SttProtocol.ALIYUN_DASHSCOPE_WS || presetId == "aliyun_asr_ws" ->
                listOf("paraformer-realtime-v2", "fun-asr-realtime", "paraformer-realtime-8k-v2")
            protocol == SttProtocol.VOLCENGINE_SAUC_WS || presetId == "volcengine_sauc_ws" ->
                listOf("bigmodel")
            presetId == "openai" ->
                listOf("gpt-4o-mini-transcribe", "gpt-4o-transcribe", "whisper-1")
            presetId == "groq" ->
                listOf("whisper-large-v3-turbo", "whisper-large-v3")
            presetId == "deepseek" || presetId == "deepseek_asr" ->
                listOf("deepseek-asr")
            presetId == "siliconflow" ->
                listOf("FunAudioLLM/SenseVoiceSmall", "TeleAI/TeleSpeechASR")
            else -> listOf(
                "whisper-1",
                "FunAudioLLM/SenseVoiceSmall",
                "whisper-large-v3-turbo",
                "TeleAI/TeleSpeechASR"
            )
        }
    }

    /**
     * Plain lookup by LLM preset id. The first entry of each list matches the default model that
     * reuseSttCredentialsForLlm assigns for that preset; for example, "deepseek" starts with
     * "deepseek-chat".
     */
    fun llmModelSuggestions(presetId: String): List<String> {
        return when (presetId) {
            "siliconflow_llm" -> listOf(
                "Qwen/Qwen3-8B",
                "Qwen/Qwen2.5-7B-Instruct",
                "Qwen/Qwen2.5-32B-Instruct",
                "deepseek-ai/DeepSeek-V3"
            )
            "groq_llm" -> listOf("llama-3.3-70b-versatile", "llama-3.1-8b-instant")
            "aliyun_bailian" -> listOf("qwen-turbo-latest", "qwen-plus-latest", "qwen3-8b")
            "deepseek" -> listOf("deepseek-chat", "deepseek-reasoner")
            "doubao" -> listOf("doubao-seed-2-1-lite-260915", "doubao-seed-2-1-turbo-260628", "doubao-seed-1-6-flash-250828")
            "gemini_llm" -> listOf("gemini-3.5-flash-lite", "gemini-3.6-flash", "gemini-2.5-flash")
            "zhipu" -> listOf("glm-4-flash", "glm-4-air", "glm-4-plus")
            "ollama" -> listOf("qwen2.5:7b", "qwen2.5:14b", "llama3.2:3b")
            else -> listOf("gemini-3.5-flash-lite", "doubao-seed-2-1-lite-260915", "qwen-turbo-latest", "deepseek-chat")
        }
    }

    /**
     * The native protocol or either Gemini preset id selects the short model names; the fallback
     * list uses "vendor/model" names, the form an aggregator-style OpenAI-compatible endpoint
     * expects.
     */
    fun multimodalModelSuggestions(presetId: String, protocol: MultimodalProtocol): List<String> {
        return when {
            presetId == "gemini" || presetId == "newapi_gemini" || protocol == MultimodalProtocol.GEMINI_NATIVE ->
                listOf("gemini-3.5-flash-lite", "gemini-3.6-flash", "gemini-2.5-flash")
            presetId == "openai_audio" ->
                listOf("gpt-4o-mini-audio-preview", "gpt-4o-audio-preview")
            else ->
                listOf("google/gemini-3.5-flash-lite", "google/gemini-2.5-flash", "gpt-4o-mini-audio-preview")
        }
    }

    /**
     * Builds the URL shown to the user without exposing the key. The when covers both
     * MultimodalProtocol values, so adding a protocol forces a new branch here.
     */
    fun previewMultimodalEndpoint(config: MultimodalConfig): String {
        return when (config.protocol) {
            MultimodalProtocol.GEMINI_NATIVE -> {
                // A placeholder word is shown when no key is set and "***" when one exists, so the
                // preview tells the user whether a key is present without revealing it.
                val maskedKey = if (config.apiKey.isBlank()) "YOUR_API_KEY" else "***"
                EndpointResolver.resolveGeminiEndpoint(config.baseUrl, config.model, maskedKey)
            }
            MultimodalProtocol.OPENAI_AUDIO_CHAT ->
                EndpointResolver.resolveChatEndpoint(config.baseUrl)
        }
    }

    /**
     * With includeSecrets the settings object is serialized as is; otherwise every API key in the
     * four config slots and in each vault credential is masked. Fields not listed here, such as
     * appId, customBaseUrl and proLicenseCertificate, are written unchanged.
     */
    fun exportSettingsJson(settings: AppSettings, includeSecrets: Boolean = true): String {
        val payload = if (includeSecrets) {
            settings
        } else {
            // A blank key is exported as an empty string, and resolveImportedSecret treats "" as a
            // real value, so importing it clears the local key. Only non-blank keys become the
            // placeholder that leaves the local key in place.
            settings.copy(
                sttConfig = settings.sttConfig.copy(
                    apiKey = if (settings.sttConfig.apiKey.isBlank()) "" else REDACTED_SECRET
                ),
                llmConfig = settings.llmConfig.copy(
                    apiKey = if (settings.llmConfig.apiKey.isBlank()) "" else REDACTED_SECRET
                ),
                jevLlmConfig = settings.jevLlmConfig.copy(
                    apiKey = if (settings.jevLlmConfig.apiKey.isBlank()) "" else REDACTED_SECRET
                ),
                multimodalConfig = settings.multimodalConfig.copy(
                    apiKey = if (settings.multimodalConfig.apiKey.isBlank()) "" else REDACTED_SECRET
                ),
                providerVault = settings.providerVault.mapValues { (_, credential) ->
                    credential.copy(
                        apiKey = if (credential.apiKey.isBlank()) "" else REDACTED_SECRET,
                        sttApiKey = if (credential.sttApiKey.isBlank()) "" else REDACTED_SECRET,
                    )
                }
            )
        }
        // The resulting JSON has the settings' own field names at the root; mergeKnownConfig reads
        // them back by those names, so renaming a settings field breaks import of older exports.
        return prettyGson.toJson(payload)
    }

    /**
     * Lets a caller find out beforehand whether importBackupWithJevMemory will need a passphrase,
     * by checking for an object under "jevMemoryArchive" after the code fence is stripped.
     */
    fun hasEncryptedJevMemoryArchive(rawJson: String): Boolean {
        val json = unwrapCodeFence(rawJson)
        if (json.isBlank()) return false
        // Malformed JSON, a non-object root or a non-object archive value all yield false rather
        // than an exception.
        return runCatching {
            val root = JsonParser.parseString(json)
            root.isJsonObject && root.asJsonObject.get("jevMemoryArchive")?.isJsonObject == true
        }.getOrDefault(false)
    }

    /** 一键备份：可附带加密的军师记忆载荷（需备份密码） */
    fun exportBackupWithJevMemory(
        settings: AppSettings,
        includeSecrets: Boolean = true,
        memoryRepository: JevMemoryRepository? = null,
        memoryPassphrase: CharArray? = null,
        wipePassphraseAfterUse: Boolean = true,
    ): String {
        // The settings JSON is built first and then parsed back into a tree, so the archive can be
        // added as a sibling key without changing exportSettingsJson.
        val baseJson = exportSettingsJson(settings, includeSecrets)
        // The archive is only attached when secrets are included and both a repository and a
        // passphrase are given; a redacted export never carries memory data.
        if (!includeSecrets || memoryRepository == null || memoryPassphrase == null) return baseJson
        // An empty passphrase is handled like a missing one and yields the plain settings export.
        if (memoryPassphrase.isEmpty()) return baseJson
        // Parsing our own Gson output always yields an object, so asJsonObject here does not fail.
        val root = JsonParser.parseString(baseJson).asJsonObject
        // The wipe flag is passed through to the repository, so whether the caller's CharArray is
        // cleared after use depends on wipePassphraseAfterUse.
        val archive = memoryRepository.exportEncryptedArchive(
            memoryPassphrase,
            wipePassphraseAfterUse,
        )
        // The archive is stored under the same key that hasEncryptedJevMemoryArchive and
        // importBackupWithJevMemory look for.
        root.add("jevMemoryArchive", prettyGson.toJsonTree(archive))
        return prettyGson.toJson(root)
    }

    /** 完整备份导入结果 */
    data class FullBackupImportOutcome(
        val settings: AppSettings,
        val memorySummary: JevMemoryImportSummary? = null,
        val mergeSummary: FullBackupMergeSummary = FullBackupMergeSummary(),
    )

    /**
     * Imports settings first and then, if present, the encrypted memory archive. Any settings
     * failure is returned at once, so memory is never imported alongside invalid settings. The
     * archive step can fail on its own: then the whole result is a failure even though settings
     * were parsed, and the caller gets no merged settings.
     */
    fun importBackupWithJevMemory(
        rawJson: String,
        existingSettings: AppSettings = AppSettings(),
        memoryRepository: JevMemoryRepository? = null,
        memoryPassphrase: CharArray? = null,
        adoptSaltProvider: AndroidKeystoreSaltProvider? = null,
        skipMemoryIfNoPassphrase: Boolean = false,
        wipePassphraseAfterUse: Boolean = true,
    ): Result<FullBackupImportOutcome> {
        /**
         * This call already validated that the fenced text is a JSON object, which is why the
         * second parse on the same cleaned text below has no error handling.
         */
        val settingsResult = parseAndMergeConfigJson(rawJson, existingSettings)
        val settings = settingsResult.getOrElse { return Result.failure(it) }
        /**
         * The raw JSON is parsed again because parseAndMergeConfigJson returns only settings, not
         * the tree it built.
         */
        val root = JsonParser.parseString(unwrapCodeFence(rawJson)).asJsonObject
        val archiveElement = root.get("jevMemoryArchive")
        /**
         * A missing, null or non-object archive counts as "no memory" and the import succeeds with
         * settings only.
         */
        if (archiveElement == null || archiveElement.isJsonNull || !archiveElement.isJsonObject) {
            return Result.success(FullBackupImportOutcome(settings = settings))
        }
        /**
         * Without a repository the archive is ignored and the settings are still imported.
         */
        if (memoryRepository == null) {
            return Result.success(FullBackupImportOutcome(settings = settings))
        }
        /**
         * A null or empty passphrase either skips memory quietly, when the caller allows it, or
         * fails with a message asking for the backup password.
         */
        if (memoryPassphrase == null || memoryPassphrase.isEmpty()) {
            if (skipMemoryIfNoPassphrase) return Result.success(FullBackupImportOutcome(settings = settings))
            // This failure discards the already merged settings; callers wanting settings without
            // memory must set skipMemoryIfNoPassphrase.
            return Result.failure(IllegalArgumentException("该备份包含加密的军师记忆，请输入备份密码解锁导入"))
        }
        /**
         * Gson errors while mapping the archive become a "payload format invalid" failure instead
         * of an exception.
         */
        val archive = runCatching {
            prettyGson.fromJson(archiveElement, EncryptedJevMemoryArchive::class.java)
        }.getOrNull() ?: return Result.failure(IllegalArgumentException("军师记忆载荷格式无效"))
        /**
         * The optional salt provider is wrapped into a callback that the repository calls with the
         * archive's salt; the repository result is then mapped so a successful memory import
         * carries both settings and the memory summary.
         */
        return memoryRepository.importEncryptedArchive(
            archive,
            memoryPassphrase,
            if (adoptSaltProvider != null) { newSalt -> adoptSaltProvider.adoptSalt(newSalt) } else null,
            wipePassphraseAfterUse,
        ).map { summary ->
            FullBackupImportOutcome(settings = settings, memorySummary = summary)
        }
    }

    /** 完整备份 JSON（v2）：配置 + 可选数据 */
    fun exportFullBackupJson(
        settings: AppSettings,
        options: FullBackupOptions = FullBackupOptions(),
        history: List<HistoryRecord> = emptyList(),
        dailyStats: List<DailyStatsRecord> = emptyList(),
        predictions: PredictionBackupArchive = PredictionBackupArchive(),
        pinnedClipboard: List<ClipboardEntry> = emptyList(),
        memoryRepository: JevMemoryRepository? = null,
        memoryPassphrase: CharArray? = null,
        wipePassphraseAfterUse: Boolean = true,
    ): String {
        // Builds on exportSettingsJson, so the full backup is a settings export plus extra root
        // keys; an older settings-only importer can still read it.
        val root = JsonParser.parseString(exportSettingsJson(settings, options.includeSecrets)).asJsonObject
        // The format version is written whether or not secrets are included, and it is also one of
        // KNOWN_CONFIG_KEYS.
        root.addProperty("backupFormatVersion", BACKUP_FORMAT_VERSION)
        // A backup without secrets contains only the settings and the version; memory, history,
        // stats, predictions and pinned clipboard items are all left out.
        if (!options.includeSecrets) return prettyGson.toJson(root)

        // Each data section is added only when its option is on and there is something to write,
        // so absent keys on import mean either "not selected" or "empty".
        if (options.includeJevMemory && memoryRepository != null &&
            memoryPassphrase != null && memoryPassphrase.isNotEmpty()
        ) {
            val archive = memoryRepository.exportEncryptedArchive(
                memoryPassphrase,
                wipePassphraseAfterUse,
            )
            root.add("jevMemoryArchive", prettyGson.toJsonTree(archive))
        }
        // History records go out with audioFilePath emptied, so no device file path enters the
        // backup; parseHistoryRecords likewise always sets it to "" on import.
        if (options.includeHistory && history.isNotEmpty()) {
            val stripped = history.map { record ->
                record.copy(audioFilePath = "")
            }
            root.add("historyRecords", prettyGson.toJsonTree(stripped))
        }
        // Daily stats are written as serialized by Gson; parseDailyStatsRecords reads the same
        // field names back.
        if (options.includeDailyStats && dailyStats.isNotEmpty()) {
            root.add("dailyStatsRecords", prettyGson.toJsonTree(dailyStats))
        }
        // The prediction archive is skipped when its isEmpty property reports no bigrams and
        // trigrams to save.
        if (options.includePredictions && !predictions.isEmpty) {
            root.add("predictionArchive", prettyGson.toJsonTree(predictions))
        }
        if (options.includePinnedClipboard) {
            // 只导出非空的置顶条目
            val pinned = pinnedClipboard.filter { it.isPinned && it.text.isNotBlank() }
            if (pinned.isNotEmpty()) {
                root.add("clipboardPinnedItems", prettyGson.toJsonTree(pinned))
            }
        }
        // Keys are added in a fixed order (version, archive, history, stats, predictions,
        // clipboard) after the settings fields; import finds them by name, so the order does not
        // matter when reading.
        return prettyGson.toJson(root)
    }

    /**
     * Full import: settings and memory through importBackupWithJevMemory, then the data sections.
     * The repository defaults supply the memory repository and, when it has the Keystore type, the
     * salt provider. Without a repository, nothing is merged and the summary just counts the
     * parsed items.
     */
    fun importFullBackupJson(
        rawJson: String,
        existingSettings: AppSettings = AppSettings(),
        repository: AppRepository? = null,
        memoryRepository: JevMemoryRepository? = repository?.jevMemoryRepository,
        memoryPassphrase: CharArray? = null,
        adoptSaltProvider: AndroidKeystoreSaltProvider? =
            repository?.jevMemorySaltProvider as? AndroidKeystoreSaltProvider,
        skipMemoryIfNoPassphrase: Boolean = false,
        wipePassphraseAfterUse: Boolean = true,
    ): Result<FullBackupImportOutcome> {
        // A failure in settings or memory stops the import before any history, stats, predictions
        // or clipboard data are merged.
        val base = importBackupWithJevMemory(
            rawJson = rawJson,
            existingSettings = existingSettings,
            memoryRepository = memoryRepository,
            memoryPassphrase = memoryPassphrase,
            adoptSaltProvider = adoptSaltProvider,
            skipMemoryIfNoPassphrase = skipMemoryIfNoPassphrase,
            wipePassphraseAfterUse = wipePassphraseAfterUse,
        ).getOrElse { return Result.failure(it) }

        // Only reached after the same text parsed successfully above, so the getOrElse that
        // returns the base result covers an unexpected parse error without losing the settings.
        val root = runCatching {
            JsonParser.parseString(unwrapCodeFence(rawJson)).asJsonObject
        }.getOrElse { return Result.success(base) }

        // All four sections are parsed before any merge, and each parser drops invalid entries; a
        // wrong type under a key gives an empty result rather than an error.
        val history = parseHistoryRecords(root)
        val dailyStats = parseDailyStatsRecords(root)
        val predictions = parsePredictionArchive(root)
        val pinned = parsePinnedClipboardItems(root)

        // Merges run in a fixed order (stats, history, predictions, pinned clipboard), and empty
        // sections skip their repository call and count as 0. Each returned count comes from the
        // repository, so it may be lower than the number of parsed items.
        val merge = if (repository != null) {
            // FullBackupMergeSummary is built positionally with history first, then stats,
            // bigrams, trigrams and pinned items, so the argument order below must follow that
            // constructor.
            val dailyMerged = if (dailyStats.isNotEmpty()) repository.mergeImportedDailyStats(dailyStats) else 0
            val historyMerged = if (history.isNotEmpty()) repository.mergeImportedHistory(history) else 0
            val (bi, tri) = if (!predictions.isEmpty) {
                repository.importAndMergePredictions(predictions)
            } else {
                0 to 0
            }
            val pinnedMerged = if (pinned.isNotEmpty()) {
                repository.mergeImportedPinnedClipboard(pinned)
            } else {
                0
            }
            FullBackupMergeSummary(
                historyMerged,
                dailyMerged,
                bi,
                tri,
                pinnedMerged,
            )
        } else {
            // Without a repository the summary reports parsed counts, e.g. 3 valid history entries
            // give 3 even though nothing was written.
            FullBackupMergeSummary(
                history.size,
                dailyStats.size,
                predictions.bigrams.size,
                predictions.trigrams.size,
                pinned.size,
            )
        }
        // The merge summary replaces the default one in the outcome, keeping the settings and
        // memory summary from the first step.
        return Result.success(base.copy(mergeSummary = merge))
    }

    /**
     * Rebuilds HistoryRecord values from loosely typed JSON. Entries without polished text are
     * dropped, and other missing fields get defaults: a random id, the current time, zeroed
     * durations and empty strings.
     */
    private fun parseHistoryRecords(root: JsonObject): List<HistoryRecord> {
        val arr = optArrayObjects(root, "historyRecords") ?: return emptyList()
        return arr.mapNotNull { o ->
            val polished = optString(o, "polishedText")?.trim().orEmpty()
            // A record whose polishedText is missing or only whitespace is discarded entirely,
            // because that text is the main content of a history entry.
            if (polished.isEmpty()) return@mapNotNull null
            // isSpeakToEdit defaults to false and also decides the fallback intent mode when
            // intentMode is missing or names no known VoiceIntentMode.
            val isSpeak = optBoolean(o, "isSpeakToEdit") ?: false
            // Example: intentMode "dictate" matches DICTATE ignoring case; an unknown "foo" with
            // isSpeakToEdit true falls back to SPEAK_TO_EDIT.
            val intentMode = optString(o, "intentMode")?.let { mode ->
                VoiceIntentMode.entries.find { it.name.equals(mode, ignoreCase = true) }
            } ?: if (isSpeak) VoiceIntentMode.SPEAK_TO_EDIT else VoiceIntentMode.DICTATE
            // Blank ids get a fresh UUID and non-positive timestamps become the import time, so
            // the merge step always sees a usable id and time.
            HistoryRecord(
                id = optString(o, "id")?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
                timestamp = optLong(o, "timestamp")?.takeIf { it > 0 } ?: System.currentTimeMillis(),
                targetAppName = optString(o, "targetAppName") ?: "未知应用",
                targetPackage = optString(o, "targetPackage") ?: "",
                styleName = optString(o, "styleName") ?: "智能润色",
                isSpeakToEdit = isSpeak,
                intentMode = intentMode,
                translateTargetLanguage = optString(o, "translateTargetLanguage") ?: "",
                originalSelectedText = optString(o, "originalSelectedText") ?: "",
                rawTranscript = optString(o, "rawTranscript") ?: "",
                polishedText = polished,
                // 时长不接受负值
                durationMs = (optLong(o, "durationMs") ?: 0L).coerceAtLeast(0),
                latencyMs = (optLong(o, "latencyMs") ?: 0L).coerceAtLeast(0),
                modeLabel = optString(o, "modeLabel") ?: "",
                audioFilePath = "",
                executionSource = optString(o, "executionSource") ?: "",
            )
        }
    }

    private fun parseDailyStatsRecords(root: JsonObject): List<DailyStatsRecord> {
        val arr = optArrayObjects(root, "dailyStatsRecords") ?: return emptyList()
        return arr.mapNotNull { o ->
            val dateKey = optLong(o, "dateKey")?.toInt() ?: return@mapNotNull null
            // A missing, non-numeric or non-positive dateKey drops the whole record, since the key
            // identifies the day being merged.
            if (dateKey <= 0) return@mapNotNull null
            // Every counter is clamped at 0 and missing ones become 0. cloudCachedTokens is
            // further capped at the prompt token count: prompt 100 with cached 150 gives 100;
            // prompt missing gives a cap of 0.
            DailyStatsRecord(
                dateKey = dateKey,
                cloudPromptTokens = (optLong(o, "cloudPromptTokens") ?: 0L).coerceAtLeast(0),
                cloudCachedTokens = (optLong(o, "cloudCachedTokens") ?: 0L).coerceIn(0, (optLong(o, "cloudPromptTokens") ?: 0L).coerceAtLeast(0)),
                voiceChars = (optLong(o, "voiceChars") ?: 0L).toInt().coerceAtLeast(0),
                voiceCount = (optLong(o, "voiceCount") ?: 0L).toInt().coerceAtLeast(0),
                voiceDurationMs = (optLong(o, "voiceDurationMs") ?: 0L).coerceAtLeast(0),
                voiceLatencySumMs = (optLong(o, "voiceLatencySumMs") ?: 0L).coerceAtLeast(0),
                voiceLatencyCount = (optLong(o, "voiceLatencyCount") ?: 0L).toInt().coerceAtLeast(0),
                helpWriteRawChars = (optLong(o, "helpWriteRawChars") ?: 0L).toInt().coerceAtLeast(0),
                helpWritePolishedChars = (optLong(o, "helpWritePolishedChars") ?: 0L).toInt().coerceAtLeast(0),
                helpWriteCount = (optLong(o, "helpWriteCount") ?: 0L).toInt().coerceAtLeast(0),
                keyChars = (optLong(o, "keyChars") ?: 0L).toInt().coerceAtLeast(0),
                keyCommits = (optLong(o, "keyCommits") ?: 0L).toInt().coerceAtLeast(0),
                offlineCount = (optLong(o, "offlineCount") ?: 0L).toInt().coerceAtLeast(0),
                cloudCount = (optLong(o, "cloudCount") ?: 0L).toInt().coerceAtLeast(0),
                snippetHits = (optLong(o, "snippetHits") ?: 0L).toInt().coerceAtLeast(0),
                snippetSavedChars = (optLong(o, "snippetSavedChars") ?: 0L).toInt().coerceAtLeast(0),
                predictionHits = (optLong(o, "predictionHits") ?: 0L).toInt().coerceAtLeast(0),
                predictionSavedKeys = (optLong(o, "predictionSavedKeys") ?: 0L).toInt().coerceAtLeast(0),
                jevAdopts = (optLong(o, "jevAdopts") ?: 0L).toInt().coerceAtLeast(0),
                hourlyVoiceChars = optIntList24(o, "hourlyVoiceChars"),
                hourlyKeyChars = optIntList24(o, "hourlyKeyChars"),
                schemeChars = optIntMap(o, "schemeChars"),
                intentCounts = optIntMap(o, "intentCounts"),
                appCounts = optIntMap(o, "appCounts"),
                styleCounts = optIntMap(o, "styleCounts"),
                cloudCompletionTokens = (optLong(o, "cloudCompletionTokens") ?: 0L).coerceAtLeast(0),
                cloudReasoningTokens = (optLong(o, "cloudReasoningTokens") ?: 0L).coerceAtLeast(0),
                cloudEstimatedTokenCalls = (optLong(o, "cloudEstimatedTokenCalls") ?: 0L).toInt().coerceAtLeast(0),
                cloudVoiceDurationMs = (optLong(o, "cloudVoiceDurationMs") ?: 0L).coerceAtLeast(0),
                offlineVoiceDurationMs = (optLong(o, "offlineVoiceDurationMs") ?: 0L).coerceAtLeast(0),
                tokenByModel = optLongMap(o, "tokenByModel"),
                tokenByFeature = optLongMap(o, "tokenByFeature"),
            )
        }
    }

    /**
     * A missing or non-object archive yields an empty PredictionBackupArchive, which
     * importFullBackupJson then skips through isEmpty.
     */
    private fun parsePredictionArchive(root: JsonObject): PredictionBackupArchive {
        val obj = optObject(root, "predictionArchive") ?: return PredictionBackupArchive()
        // Bigrams need both words after trimming; entries missing either are dropped.
        val bi = optArrayObjects(obj, "bigrams")?.mapNotNull { item ->
            val prev = optString(item, "prevWord")?.trim().orEmpty()
            val next = optString(item, "nextWord")?.trim().orEmpty()
            // A bigram whose two words are equal is discarded, so an entry like "好"→"好" never
            // returns from a backup.
            if (prev.isEmpty() || next.isEmpty() || prev == next) return@mapNotNull null
            BigramBackupItem(
                prevWord = prev,
                nextWord = next,
                // 计数至少为 1，时间戳不为负
                count = (optLong(item, "count") ?: 1L).toInt().coerceAtLeast(1),
                lastUsedMs = (optLong(item, "lastUsedMs") ?: 0L).coerceAtLeast(0),
            )
        } ?: emptyList()
        // Trigrams are filtered the same way: all three words must be non-empty and prevWord must
        // differ from nextWord; prevPrevWord may equal either.
        val tri = optArrayObjects(obj, "trigrams")?.mapNotNull { item ->
            val pp = optString(item, "prevPrevWord")?.trim().orEmpty()
            val prev = optString(item, "prevWord")?.trim().orEmpty()
            val next = optString(item, "nextWord")?.trim().orEmpty()
            // Missing counts default to 1 and are clamped to at least 1, so a stored n-gram always
            // counts as seen at least once.
            if (pp.isEmpty() || prev.isEmpty() || next.isEmpty()) return@mapNotNull null
            if (prev == next) return@mapNotNull null
            TrigramBackupItem(
                prevPrevWord = pp,
                prevWord = prev,
                nextWord = next,
                count = (optLong(item, "count") ?: 1L).toInt().coerceAtLeast(1),
                lastUsedMs = (optLong(item, "lastUsedMs") ?: 0L).coerceAtLeast(0),
            )
        } ?: emptyList()
        // The archive is rebuilt from the filtered lists only; fields the archive may have besides
        // bigrams and trigrams are not read.
        return PredictionBackupArchive(bigrams = bi, trigrams = tri)
    }

    /**
     * Restores pinned clipboard entries; every restored entry is forced to isPinned = true, since
     * only pinned items are exported.
     */
    private fun parsePinnedClipboardItems(root: JsonObject): List<ClipboardEntry> {
        val arr = optArrayObjects(root, "clipboardPinnedItems") ?: return emptyList()
        return arr.mapNotNull { o ->
            val text = optString(o, "text")?.trim().orEmpty()
            // Entries with blank text are dropped, matching the export filter that writes only
            // non-blank pinned items.
            if (text.isEmpty()) return@mapNotNull null
            // Blank ids get a UUID and non-positive timestamps the current time, as with history
            // records.
            ClipboardEntry(
                id = optString(o, "id")?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
                text = text,
                timestamp = optLong(o, "timestamp")?.takeIf { it > 0 } ?: System.currentTimeMillis(),
                isPinned = true,
            )
        }
    }

    /**
     * Accepts JSON pasted from a Markdown code block. Example: "```json\n{\"a\":1}\n```" becomes
     * "{\"a\":1}"; text not starting with three backticks is only trimmed.
     */
    fun unwrapCodeFence(raw: String): String {
        val trimmed = raw.trim()
        // Only text that starts with a fence is unwrapped; a fence in the middle of the text is
        // left alone.
        if (!trimmed.startsWith("```")) return trimmed
        // The "```json" and "```JSON" prefixes are tried before the bare fence, so the language
        // tag never stays in front of the JSON; other tags, such as "```Json", would remain.
        return trimmed
            .removePrefix("```json")
            .removePrefix("```JSON")
            .removePrefix("```")
            .trimStart()
            .removeSuffix("```")
            .trim()
    }

    /**
     * Validates pasted or file text and merges it into existingSettings. Failures come back as
     * IllegalArgumentException with a user-facing message rather than being thrown: empty text, a
     * non-object root, a syntax error, no recognised keys, or an error during merging.
     */
    fun parseAndMergeConfigJson(
        rawJson: String,
        existingSettings: AppSettings = AppSettings(),
    ): Result<AppSettings> {
        // All import paths clean the input the same way, so text accepted here is also accepted by
        // the later re-parse in importBackupWithJevMemory.
        val cleaned = unwrapCodeFence(rawJson)
        // Blank text, including a fence with nothing inside, fails with the "no importable text on
        // the clipboard" message.
        if (cleaned.isBlank()) {
            return Result.failure(IllegalArgumentException("剪贴板中没有可导入的配置文本"))
        }

        // The early return inside try leaves the function directly, so a JSON array or primitive
        // root is reported as a format error and not as a syntax error.
        val root = try {
            val element = JsonParser.parseString(cleaned)
            // An array root such as "[1,2]" parses fine but is rejected here, since all lookups
            // below need named keys.
            if (!element.isJsonObject) {
                return Result.failure(IllegalArgumentException("配置格式无效：根节点必须是 JSON 对象"))
            }
            element.asJsonObject
        } catch (error: Exception) {
            return Result.failure(
                IllegalArgumentException("JSON 语法解析失败：${error.message ?: "格式错误"}")
            )
        }

        // 至少含一个可识别的配置键才视为本应用配置
        if (KNOWN_CONFIG_KEYS.none { root.has(it) }) {
            // A valid object with unrelated keys, such as {"foo":1}, is rejected so that unrelated
            // JSON from the clipboard cannot reset nothing while looking like a successful import.
            return Result.failure(IllegalArgumentException("未识别到灵言 TypeFree 配置字段，请检查复制的 JSON 内容"))
        }

        // Exceptions inside the merge, for example from a Gson accessor or a repository helper,
        // are turned into a failure carrying their message.
        return try {
            Result.success(mergeKnownConfig(root, existingSettings))
        } catch (error: Exception) {
            Result.failure(IllegalArgumentException("导入配置时发生异常：${error.message}"))
        }
    }

    /**
     * Lays each recognised key over existingSettings. The rule throughout is that an absent,
     * wrongly typed or unknown value keeps the local value, and numbers are clamped to fixed
     * ranges. A few lists replace local data even when empty. After the overlay, vault credentials
     * are merged per provider and used to fill blank STT and LLM keys.
     */
    private fun mergeKnownConfig(root: JsonObject, existingSettings: AppSettings): AppSettings {
        val imports = root

        // The nested config objects merge field by field, so an import with only
        // {"sttConfig":{"model":"x"}} changes just the model and keeps the local key and URL.
        val importedSttConfig = optObject(imports, "sttConfig")?.let { stt ->
            val importedProtocol = optString(stt, "protocol")?.let { protocolName ->
                SttProtocol.entries.firstOrNull { it.name.equals(protocolName, ignoreCase = true) }
            }
            // presetId and baseUrl fall back to local values before the DeepSeek check, so a local
            // DeepSeek preset still triggers the normalisation below when the import has no
            // presetId.
            val sttPresetId = optString(stt, "presetId") ?: existingSettings.sttConfig.presetId
            val importedSttBase = optString(stt, "baseUrl")?.trim() ?: existingSettings.sttConfig.baseUrl
            // The import counts as DeepSeek ASR when either DeepSeek preset id is present or the
            // base URL is recognised as that ASR endpoint.
            val importedDeepSeekAsr =
                sttPresetId == "deepseek_asr" || sttPresetId == "deepseek" ||
                    EndpointResolver.isDeepSeekAsrEndpoint(importedSttBase)
            // DeepSeek ASR：规范化为 STT 端点
            val sttBaseUrl = if (importedDeepSeekAsr) {
                // A blank base is replaced with the default ASR URL before the resolver turns it
                // into the STT endpoint form.
                EndpointResolver.resolveSttEndpoint(importedSttBase.ifBlank { "https://api.deepseek.com/v1/tools/asr" })
            } else {
                importedSttBase
            }
            val importedSttModel = optString(stt, "model")?.trim() ?: existingSettings.sttConfig.model
            // For DeepSeek ASR, a blank model becomes "deepseek-asr". So does a model that was not
            // in the import and is still "FunAudioLLM/SenseVoiceSmall" from the local config. A
            // model given explicitly in the import is kept, even that one.
            val sttModel = when {
                !importedDeepSeekAsr -> importedSttModel
                importedSttModel.isBlank() ||
                    (!stt.has("model") && importedSttModel == "FunAudioLLM/SenseVoiceSmall") ->
                    "deepseek-asr"
                else -> importedSttModel
            }
            // When DeepSeek ASR was detected from the URL alone, with no presetId key in the
            // import, the preset id is set to "deepseek_asr" so later preset-based logic
            // recognises it.
            existingSettings.sttConfig.copy(
                presetId = if (importedDeepSeekAsr && !stt.has("presetId")) "deepseek_asr" else sttPresetId,
                protocol = importedProtocol ?: existingSettings.sttConfig.protocol,
                baseUrl = sttBaseUrl,
                model = sttModel,
                apiKey = resolveImportedSecret(optString(stt, "apiKey"), existingSettings.sttConfig.apiKey),
                appId = optString(stt, "appId")?.trim() ?: existingSettings.sttConfig.appId,
                resourceId = optString(stt, "resourceId")?.trim() ?: existingSettings.sttConfig.resourceId,
                language = optString(stt, "language") ?: existingSettings.sttConfig.language,
            )
        }

        // The main LLM slot: enabled, preset, URL, key, model, temperature and thinking mode each
        // merge separately; temperature is clamped, so 1.7 becomes 1.0 and -0.2 becomes 0.0.
        val importedLlmConfig = optObject(imports, "llmConfig")?.let { llm ->
            val importedThinkingMode = optString(llm, "thinkingMode")?.let { modeName ->
                ThinkingMode.entries.firstOrNull { it.name.equals(modeName, ignoreCase = true) }
            }
            // Fields of LlmConfig not listed here are kept from the local config.
            existingSettings.llmConfig.copy(
                enabled = optBoolean(llm, "enabled") ?: existingSettings.llmConfig.enabled,
                presetId = optString(llm, "presetId") ?: existingSettings.llmConfig.presetId,
                baseUrl = optString(llm, "baseUrl")?.trim() ?: existingSettings.llmConfig.baseUrl,
                apiKey = resolveImportedSecret(optString(llm, "apiKey"), existingSettings.llmConfig.apiKey),
                model = optString(llm, "model")?.trim() ?: existingSettings.llmConfig.model,
                temperature = (optFloat(llm, "temperature") ?: existingSettings.llmConfig.temperature).coerceIn(0f, 1f),
                thinkingMode = importedThinkingMode ?: existingSettings.llmConfig.thinkingMode,
            )
        }

        // Same pattern for the multimodal slot; the protocol and thinking mode names match
        // ignoring case and unknown names keep the local value.
        val importedMultimodalConfig = optObject(imports, "multimodalConfig")?.let { m ->
            val importedProtocol = optString(m, "protocol")?.let { p ->
                MultimodalProtocol.entries.firstOrNull { it.name.equals(p, ignoreCase = true) }
            }
            val importedThinking = optString(m, "thinkingMode")?.let { modeName ->
                ThinkingMode.entries.firstOrNull { it.name.equals(modeName, ignoreCase = true) }
            }
            existingSettings.multimodalConfig.copy(
                presetId = optString(m, "presetId") ?: existingSettings.multimodalConfig.presetId,
                protocol = importedProtocol ?: existingSettings.multimodalConfig.protocol,
                baseUrl = optString(m, "baseUrl")?.trim() ?: existingSettings.multimodalConfig.baseUrl,
                apiKey = resolveImportedSecret(optString(m, "apiKey"), existingSettings.multimodalConfig.apiKey),
                model = optString(m, "model")?.trim() ?: existingSettings.multimodalConfig.model,
                temperature = (optFloat(m, "temperature") ?: existingSettings.multimodalConfig.temperature).coerceIn(0f, 1f),
                thinkingMode = importedThinking ?: existingSettings.multimodalConfig.thinkingMode,
            )
        }

        // Handled like llmConfig but written to the separate jevLlmConfig slot, with the same 0..1
        // temperature clamp and secret handling.
        val importedJevLlmConfig = optObject(imports, "jevLlmConfig")?.let { llm ->
            val importedThinkingMode = optString(llm, "thinkingMode")?.let { modeName ->
                ThinkingMode.entries.firstOrNull { it.name.equals(modeName, ignoreCase = true) }
            }
            existingSettings.jevLlmConfig.copy(
                enabled = optBoolean(llm, "enabled") ?: existingSettings.jevLlmConfig.enabled,
                presetId = optString(llm, "presetId") ?: existingSettings.jevLlmConfig.presetId,
                baseUrl = optString(llm, "baseUrl")?.trim() ?: existingSettings.jevLlmConfig.baseUrl,
                apiKey = resolveImportedSecret(optString(llm, "apiKey"), existingSettings.jevLlmConfig.apiKey),
                model = optString(llm, "model")?.trim() ?: existingSettings.jevLlmConfig.model,
                temperature = (optFloat(llm, "temperature") ?: existingSettings.jevLlmConfig.temperature).coerceIn(0f, 1f),
                thinkingMode = importedThinkingMode ?: existingSettings.jevLlmConfig.thinkingMode,
            )
        }

        // Enum values are matched by name ignoring case; "auto" and "AUTO" select the same
        // constant, while an unknown name keeps the local mode.
        val importedPipelineMode = optString(imports, "pipelineMode")?.let { modeName ->
            PipelineMode.entries.firstOrNull { it.name.equals(modeName, ignoreCase = true) }
        } ?: existingSettings.pipelineMode

        // Theme and history retention use the same name matching as pipelineMode.
        val importedThemePreference = optString(imports, "themePreference")?.let { preferenceName ->
            ThemePreference.entries.firstOrNull { it.name.equals(preferenceName, ignoreCase = true) }
        } ?: existingSettings.themePreference
        val importedHistoryRetention = optString(imports, "historyRetention")?.let { retentionName ->
            HistoryRetention.entries.firstOrNull { it.name.equals(retentionName, ignoreCase = true) }
        } ?: existingSettings.historyRetention

        // Styles need a non-blank name and promptInstruction; the id falls back to the name. If
        // the array is missing or no entry is valid, the local styles are kept, and an empty local
        // list is replaced by the built-in defaults.
        val importedStyles = optArrayObjects(imports, "styles")?.mapNotNull { style ->
            val name = optString(style, "name")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val instruction =
                optString(style, "promptInstruction")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            ToneStyle(
                id = optString(style, "id")?.takeIf { it.isNotBlank() } ?: name,
                name = name,
                emoji = optString(style, "emoji")?.takeIf { it.isNotBlank() } ?: "✨",
                summary = optString(style, "summary") ?: "",
                promptInstruction = instruction,
                isBuiltIn = optBoolean(style, "isBuiltIn") ?: false,
            )
        }?.takeIf { it.isNotEmpty() } ?: existingSettings.styles.ifEmpty { DefaultPresets.defaultStyles() }

        // Rules need a non-blank packageName and styleId. An appRules array that is present
        // replaces the local rules even when it is empty or holds only invalid entries, unlike
        // styles.
        val importedRules = optArrayObjects(imports, "appRules")?.mapNotNull { r ->
            val packageName = optString(r, "packageName")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val styleId = optString(r, "styleId")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            AppToneRule(
                id = optString(r, "id")?.takeIf { it.isNotBlank() } ?: packageName,
                packageName = packageName,
                appName = optString(r, "appName") ?: packageName,
                styleId = styleId,
                enabled = optBoolean(r, "enabled") ?: true,
            )
        } ?: existingSettings.appRules

        // Dictionary entries need a non-blank term, which also serves as the fallback id. As with
        // appRules, a present array replaces the local dictionary completely, and unknown sources
        // become MANUAL.
        val importedDictionary = optArrayObjects(imports, "dictionary")?.mapNotNull { entry ->
            val term = optString(entry, "term")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            DictionaryEntry(
                id = optString(entry, "id")?.takeIf { it.isNotBlank() } ?: term,
                term = term,
                wrongVariants = optString(entry, "wrongVariants") ?: "",
                note = optString(entry, "note") ?: "",
                enabled = optBoolean(entry, "enabled") ?: true,
                source = optString(entry, "source")?.let { value ->
                    DictionarySource.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                } ?: DictionarySource.MANUAL,
                createdAt = optLong(entry, "createdAt") ?: System.currentTimeMillis(),
            )
        } ?: existingSettings.dictionary

        // Snippet content is read from "content" or else "expandedContent". The fallback id is the
        // first 12 characters of the content, and a present array replaces the local snippets.
        val importedSnippets = optArrayObjects(imports, "snippets")?.mapNotNull { item ->
            val content = (optString(item, "content") ?: optString(item, "expandedContent"))?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            SnippetEntry(
                id = optString(item, "id")?.takeIf { it.isNotBlank() } ?: content.take(12),
                title = optString(item, "title") ?: "短语",
                voiceTriggers = optString(item, "voiceTriggers") ?: "",
                flypyCode = optString(item, "flypyCode") ?: "",
                content = content,
                enabled = optBoolean(item, "enabled") ?: true,
            )
        } ?: existingSettings.snippets

        // Blank target names are dropped; a missing key or a list that ends up empty keeps the
        // local targets.
        val translationTargets = optStringArray(imports, "translationTargets")
            ?.filter { it.isNotBlank() }
            ?.takeIf { it.isNotEmpty() }
            ?: existingSettings.translationTargets
        val activeTranslateTarget = optString(imports, "activeTranslateTarget")
            ?.takeIf { it.isNotBlank() }
            ?: existingSettings.activeTranslateTarget

        // Emojis are trimmed, blanks removed, duplicates collapsed keeping first occurrence, and
        // the list capped at 24 entries. getAsJsonArray is used here instead of optStringArray, so
        // a recentEmojis value that is not an array is not covered by the null-on-wrong-type rule
        // of the other lookups.
        val importedRecentEmojis = imports.getAsJsonArray("recentEmojis")?.mapNotNull { el ->
            runCatching { el.asString }.getOrNull()?.trim()
        }?.filter { it.isNotEmpty() }?.distinct()?.take(24) ?: existingSettings.recentEmojis
        // Builds a map from base emoji to preferred variant; entries with a blank key or a value
        // that is not a non-blank string are skipped, and a present object replaces the local map.
        val importedSkinPrefs = optObject(imports, "emojiSkinTonePrefs")?.let { obj ->
            buildMap {
                obj.entrySet().forEach { (baseEmoji, value) ->
                    val preferred = runCatching { value.asString }.getOrNull()?.trim().orEmpty()
                    if (baseEmoji.isNotBlank() && preferred.isNotEmpty()) put(baseEmoji, preferred)
                }
            }
        } ?: existingSettings.emojiSkinTonePrefs

        // 缺键或无法识别时保留本机值
        val importedInputScheme = optString(imports, "inputScheme")?.let { name ->
            InputScheme.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
        } ?: existingSettings.inputScheme
        val importedDoublePinyinLayout =
            optString(imports, "doublePinyinLayout")?.let { name ->
                DoublePinyinLayout.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
            } ?: existingSettings.doublePinyinLayout
        val importedKeycapBadgeMode =
            optString(imports, "keycapBadgeMode")?.let { name ->
                KeycapBadgeMode.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
            } ?: existingSettings.keycapBadgeMode
        // Whether the key exists decides the source, not whether it parses: once present, whatever
        // optBoolean returns is used.
        val importedFixedCandidateOrder =
            if (imports.has("fixedCandidateOrder")) {
                optBoolean(imports, "fixedCandidateOrder")
            } else {
                existingSettings.fixedCandidateOrder
            }

        // 离线配置（缺键保留本机值）
        val importedOfflineConfig: Pair<OfflineModelConfig, PendingOfflineRestore?> = optObject(imports, "offlineConfig")?.let { obj ->
            val mode = optString(obj, "mode")
                ?.let { n -> OfflineMode.entries.firstOrNull { it.name.equals(n, true) } }
                ?: OfflineMode.OFF
            // The slot switches and model ids merge separately; blank model ids become null
            // instead of falling back to local values.
            val asr = optBoolean(obj, "asrSlotOn") ?: existingSettings.offlineConfig.asrSlotOn
            val slm = optBoolean(obj, "slmSlotOn") ?: existingSettings.offlineConfig.slmSlotOn
            val pa = optString(obj, "selectedAsrModelId")?.trim()?.takeIf { it.isNotEmpty() }
            val ps = optString(obj, "selectedSlmModelId")?.trim()?.takeIf { it.isNotEmpty() }
            // Schema versions below 1 are raised to 1; a missing version keeps the local one.
            val version = optLong(obj, "schemaVersion")?.toInt()?.coerceAtLeast(1)
                ?: existingSettings.offlineConfig.schemaVersion
            // 导入时离线模式一律关闭，原模式记为待恢复
            val pending = if (mode != OfflineMode.OFF) {
                PendingOfflineRestore(mode = mode, selectedAsrModelId = pa, selectedSlmModelId = ps)
            } else {
                null
            }
            // Offline mode is always stored as OFF. A non-OFF imported mode goes into
            // PendingOfflineRestore with its model ids so it can be re-enabled later; an object
            // with mode OFF or missing also clears any local pending restore.
            OfflineModelConfig(
                mode = OfflineMode.OFF,
                asrSlotOn = asr,
                slmSlotOn = slm,
                selectedAsrModelId = pa,
                selectedSlmModelId = ps,
                schemaVersion = version,
            ) to pending
        } ?: (existingSettings.offlineConfig to existingSettings.pendingOfflineRestore)

        // 试用期：安装时间取较早者，剩余次数取较小者
        val now = System.currentTimeMillis()
        // Only install times between a fixed lower bound and the current time are trusted; values
        // outside that window, including future times, are ignored.
        val importedTrialEpoch = optLong(imports, "firstInstallEpochMs")?.takeIf { it in (1_500_000_000_000L..now) }
        val localTrialEpoch = existingSettings.firstInstallEpochMs.takeIf { it in (1_500_000_000_000L..now) }
        // When both times are valid the earlier one wins. Example: local 1_700_000_000_000 and
        // imported 1_650_000_000_000 give 1_650_000_000_000; with only one valid, that one is
        // used, and with neither the local raw value stays.
        val mergedTrialEpoch = when {
            localTrialEpoch != null && importedTrialEpoch != null -> minOf(localTrialEpoch, importedTrialEpoch)
            else -> localTrialEpoch ?: importedTrialEpoch ?: existingSettings.firstInstallEpochMs
        }
        // Both counts are clamped to 0..30 and the smaller is kept: local 20 with imported 5 gives
        // 5, local 3 with imported 25 gives 3, so an import can never raise the remaining trial
        // count.
        val localTrialRemaining = existingSettings.proFreeTrialRemaining.coerceIn(0, 30)
        val importedTrialRemaining = optLong(imports, "proFreeTrialRemaining")?.toInt()?.coerceIn(0, 30)
        val mergedTrialRemaining =
            if (importedTrialRemaining != null) minOf(localTrialRemaining, importedTrialRemaining) else localTrialRemaining
        // The license is read as a string and trimmed; a missing key gives "", which keeps the
        // local certificate.
        val importedProLicense = optString(imports, "proLicenseCertificate").orEmpty().trim()
        // An imported certificate replaces the local one only if it is non-empty, is not the
        // redaction placeholder, and passes offline verification; anything else keeps the local
        // certificate.
        val mergedProLicense = if (importedProLicense.isNotEmpty() && importedProLicense != REDACTED_SECRET &&
            ProEntitlementManager.verifyOfflineCertificate(importedProLicense) != null
        ) {
            importedProLicense // 仅接受验签通过的证书
        } else {
            existingSettings.proLicenseCertificate
        }

        // hapticFeedback=false 强制关闭；只打开开关而无预设时，从关闭恢复为系统档
        val importedHapticFeedback = optBoolean(imports, "hapticFeedback")
        // Example: hapticFeedback false gives OFF whatever hapticPreset says; true with no preset
        // and a local OFF gives SYSTEM; true with no preset and local STRONG stays STRONG; a
        // preset name that matches always wins unless feedback is false.
        val importedHapticPreset = if (importedHapticFeedback == false) {
            HapticPreset.OFF
        } else {
            optString(imports, "hapticPreset")?.let { name ->
                HapticPreset.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
            } ?: if (importedHapticFeedback == true && existingSettings.hapticPreset == HapticPreset.OFF) {
                HapticPreset.SYSTEM
            } else {
                existingSettings.hapticPreset
            }
        }

        val importedKeyboardHeightMode =
            optString(imports, "keyboardHeightMode")?.let { name ->
                KeyboardHeightMode.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
            } ?: existingSettings.keyboardHeightMode
        // The lift level is clamped to 0..4 and is also passed into the bottom lift migration
        // below, so it must be computed before mergedSettings.
        val importedKeyboardLiftLevel = optLong(imports, "keyboardLiftLevel")
            ?.toInt()?.coerceIn(0, 4)
            ?: existingSettings.keyboardLiftLevel

        // Most scalar fields follow the same pattern: use the imported value if it has the right
        // JSON type, else the local one. Integer settings are clamped to their ranges; for example
        // keyboardHeightLevel 5 becomes 2 and keySoundVolume 150 becomes 100.
        val mergedSettings = existingSettings.copy(
            pipelineMode = importedPipelineMode,
            sttConfig = importedSttConfig ?: existingSettings.sttConfig,
            llmConfig = importedLlmConfig ?: existingSettings.llmConfig,
            multimodalConfig = importedMultimodalConfig ?: existingSettings.multimodalConfig,
            jevLlmConfig = importedJevLlmConfig ?: existingSettings.jevLlmConfig,
            snippets = importedSnippets,
            pauseMediaWhileRecording = optBoolean(imports, "pauseMediaWhileRecording")
                ?: existingSettings.pauseMediaWhileRecording,
            whisperModeEnabled = optBoolean(imports, "whisperModeEnabled")
                ?: existingSettings.whisperModeEnabled,
            equalEqualAskAiEnabled = optBoolean(imports, "equalEqualAskAiEnabled")
                ?: existingSettings.equalEqualAskAiEnabled,
            // ── 键盘 UI 偏好 ──
            qwertyShowNumberRow =
                optBoolean(imports, "qwertyShowNumberRow") ?: existingSettings.qwertyShowNumberRow,
            backspaceSwipeUpClearEnabled =
                optBoolean(imports, "backspaceSwipeUpClearEnabled") ?: existingSettings.backspaceSwipeUpClearEnabled,
            keyboardHeightLevel = optLong(imports, "keyboardHeightLevel")
                ?.toInt()?.coerceIn(-2, 2) ?: existingSettings.keyboardHeightLevel,
            keyboardHeightMode = importedKeyboardHeightMode,
            keyboardLiftLevel = importedKeyboardLiftLevel,
            keyboardBottomLiftDp = run {
                // Three cases decide the bottom lift in dp. A value of 0 or more is clamped to
                // 0..56, so 80 becomes 56. Without the two older keys, a negative value is
                // converted through the repository helper and a missing one keeps the local value.
                // If either older key is present and no usable dp is given, the helper is called
                // with -1.
                val importedDp = optLong(imports, "keyboardBottomLiftDp")?.toInt()
                // A non-negative dp is used directly even if keyboardHeightMode or
                // keyboardLiftLevel are also present in the import.
                if (importedDp != null && importedDp >= 0) {
                    importedDp.coerceIn(0, 56)
                } else if (!imports.has("keyboardLiftLevel") && !imports.has("keyboardHeightMode")) {
                    // 不含旧版键：负值按迁移表换算，缺键保留本机值
                    importedDp?.let {
                        // The converted value depends on the already merged height mode and lift
                        // level, which fall back to local values when the import lacks them.
                        AppRepository.resolveMigratedBottomLiftDp(
                            it,
                            importedKeyboardHeightMode,
                            importedKeyboardLiftLevel,
                        )
                    } ?: existingSettings.keyboardBottomLiftDp
                } else {
                    // 含旧版键（高度模式/抬升档位）：按迁移表换算
                    AppRepository.resolveMigratedBottomLiftDp(
                        -1,
                        importedKeyboardHeightMode,
                        importedKeyboardLiftLevel,
                    )
                }
            },
            candidateFontScale =
                optString(imports, "candidateFontScale")?.let { name ->
                    CandidateFontScale.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
                } ?: existingSettings.candidateFontScale,
            oneHandedMode =
                optString(imports, "oneHandedMode")?.let { name ->
                    OneHandedMode.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
                } ?: existingSettings.oneHandedMode,
            t9LeftHandedMirror =
                optBoolean(imports, "t9LeftHandedMirror") ?: existingSettings.t9LeftHandedMirror,
            spaceLongPressAction =
                optString(imports, "spaceLongPressAction")?.let { name ->
                    SpaceLongPressAction.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
                } ?: existingSettings.spaceLongPressAction,
            liveWriteToEditor =
                optBoolean(imports, "liveWriteToEditor") ?: existingSettings.liveWriteToEditor,
            inputScheme = importedInputScheme,
            doublePinyinLayout = importedDoublePinyinLayout,
            fixedCandidateOrder = importedFixedCandidateOrder,
            codetableFiveKeyBottomRow =
                optBoolean(imports, "codetableFiveKeyBottomRow") ?: existingSettings.codetableFiveKeyBottomRow,
            xiaoheDirectCommandsEnabled =
                optBoolean(imports, "xiaoheDirectCommandsEnabled") ?: existingSettings.xiaoheDirectCommandsEnabled,
            xiaoheReverseSplitEnabled =
                optBoolean(imports, "xiaoheReverseSplitEnabled") ?: existingSettings.xiaoheReverseSplitEnabled,
            xiaoheNaturalContinuationEnabled =
                optBoolean(imports, "xiaoheNaturalContinuationEnabled") ?: existingSettings.xiaoheNaturalContinuationEnabled,
            xiaoheNaturalContinuationLimit =
                optLong(imports, "xiaoheNaturalContinuationLimit")?.toInt()?.coerceIn(1, 8)
                    ?: existingSettings.xiaoheNaturalContinuationLimit,
            passiveCalculatorEnabled =
                optBoolean(imports, "passiveCalculatorEnabled") ?: existingSettings.passiveCalculatorEnabled,
            englishModeWordSuggestionEnabled =
                optBoolean(imports, "englishModeWordSuggestionEnabled") ?: existingSettings.englishModeWordSuggestionEnabled,
            englishAutoCap =
                optBoolean(imports, "englishAutoCap") ?: existingSettings.englishAutoCap,
            englishAutoCorrect =
                optBoolean(imports, "englishAutoCorrect") ?: existingSettings.englishAutoCorrect,
            phraseSuggestionL2Enabled =
                optBoolean(imports, "phraseSuggestionL2Enabled") ?: existingSettings.phraseSuggestionL2Enabled,
            customKeyGesturesJson =
                optString(imports, "customKeyGesturesJson") ?: existingSettings.customKeyGesturesJson,
            keycapBadgeMode = importedKeycapBadgeMode,
            predictionEnabled =
                optBoolean(imports, "predictionEnabled") ?: existingSettings.predictionEnabled,
            aiCompletionEnabled =
                optBoolean(imports, "aiCompletionEnabled") ?: existingSettings.aiCompletionEnabled,
            jevCopilotEnabled =
                optBoolean(imports, "jevCopilotEnabled") ?: existingSettings.jevCopilotEnabled,
            jevUseDedicatedModel =
                optBoolean(imports, "jevUseDedicatedModel") ?: existingSettings.jevUseDedicatedModel,
            chatContextSendScreenshot =
                optBoolean(imports, "chatContextSendScreenshot") ?: existingSettings.chatContextSendScreenshot,
            // 军师记忆：开关 + 标题提示随备份同步；密文档案由 importBackupWithJevMemory 单独处理（需备份密码）
            jevMemoryEnabled =
                optBoolean(imports, "jevMemoryEnabled") ?: existingSettings.jevMemoryEnabled,
            jevMaskTitleHintEnabled =
                optBoolean(imports, "jevMaskTitleHintEnabled") ?: existingSettings.jevMaskTitleHintEnabled,
            inputStatsEnabled =
                optBoolean(imports, "inputStatsEnabled") ?: existingSettings.inputStatsEnabled,
            themePreference = importedThemePreference,
            appLanguage =
                optString(imports, "appLanguage")?.let { AppStrings.normalizeAppLanguage(it) }
                    ?: existingSettings.appLanguage,
            appAwareToneEnabled =
                optBoolean(imports, "appAwareToneEnabled") ?: existingSettings.appAwareToneEnabled,
            selectedManualStyleId =
                optString(imports, "selectedManualStyleId")?.takeIf { it.isNotBlank() }
                    ?: existingSettings.selectedManualStyleId,
            hapticFeedback = importedHapticPreset != HapticPreset.OFF,
            hapticPreset = importedHapticPreset,
            hapticStrength = optLong(imports, "hapticStrength")?.toInt()?.coerceIn(10, 100)
                ?: existingSettings.hapticStrength,
            interactionSounds =
                optBoolean(imports, "interactionSounds") ?: existingSettings.interactionSounds,
            keySoundVolume = optLong(imports, "keySoundVolume")?.toInt()?.coerceIn(0, 100)
                ?: existingSettings.keySoundVolume,
            recentEmojis = importedRecentEmojis,
            emojiSkinTonePrefs = importedSkinPrefs,
            useSurroundingContext =
                optBoolean(imports, "useSurroundingContext") ?: existingSettings.useSurroundingContext,
            autoLearnDictionary =
                optBoolean(imports, "autoLearnDictionary") ?: existingSettings.autoLearnDictionary,
            historyRetention = importedHistoryRetention,
            bubbleEnabled =
                optBoolean(imports, "bubbleEnabled") ?: existingSettings.bubbleEnabled,
            translationTargets = translationTargets,
            activeTranslateTarget = activeTranslateTarget,
            styles = importedStyles,
            appRules = importedRules,
            dictionary = importedDictionary,
            offlineConfig = importedOfflineConfig.first,
            pendingOfflineRestore = importedOfflineConfig.second,
            firstInstallEpochMs = mergedTrialEpoch,
            proFreeTrialRemaining = mergedTrialRemaining,
            proLicenseCertificate = mergedProLicense,
        )

        // 按 provider 合并导入的 providerVault：脱敏占位视为未导入，保留本地 key
        val importedVault = optObject(imports, "providerVault")?.let { vObj ->
            val merged = existingSettings.providerVault.toMutableMap()
            // Each provider entry merges onto the existing credential, or onto a new empty one for
            // an unknown provider. Entries that are not objects are skipped, and local providers
            // missing from the import stay as they are.
            vObj.entrySet().forEach { (providerId, value) ->
                if (!value.isJsonObject) return@forEach
                val o = value.asJsonObject
                // Keys use resolveImportedSecret, so redacted values keep the local key, while
                // appId and customBaseUrl are trimmed and replace local values only when present
                // as strings.
                val base = merged[providerId]
                    ?: ProviderCredential(providerId = providerId)
                merged[providerId] = base.copy(
                    providerId = providerId,
                    apiKey = resolveImportedSecret(optString(o, "apiKey"), base.apiKey),
                    sttApiKey = resolveImportedSecret(optString(o, "sttApiKey"), base.sttApiKey),
                    appId = optString(o, "appId")?.trim() ?: base.appId,
                    customBaseUrl = optString(o, "customBaseUrl")?.trim() ?: base.customBaseUrl,
                )
            }
            merged
        } ?: existingSettings.providerVault

        // The merged vault is hydrated together with the merged slot configs, so credentials held
        // only in the STT or LLM slots can also appear in the vault; that depends on
        // UnifiedProviderCatalog.
        val hydrated = UnifiedProviderCatalog.hydrateVaultFromSettings(mergedSettings.copy(providerVault = importedVault))

        // 单槽密钥为空时，从合并后的 vault 按厂商回填
        val newStt = mergedSettings.sttConfig
        // Example: an import with a redacted or blank STT key but a vault entry holding the key
        // for the inferred provider gets that key copied into sttConfig; a non-blank STT key is
        // never overwritten.
        val patchedStt = if (newStt.apiKey.isBlank()) {
            hydrated[UnifiedProviderCatalog.inferSttProviderId(newStt)]
                ?.takeIf { it.apiKey.isNotBlank() }
                ?.let { newStt.copy(apiKey = it.apiKey) } ?: newStt
        } else newStt
        val newLlm = mergedSettings.llmConfig
        val patchedLlm = if (newLlm.apiKey.isBlank()) {
            hydrated[UnifiedProviderCatalog.inferLlmProviderId(newLlm)]
                ?.takeIf { it.apiKey.isNotBlank() }
                ?.let { newLlm.copy(apiKey = it.apiKey) } ?: newLlm
        } else newLlm

        // Only the STT and LLM slots are back-filled from the vault; the multimodal and jev LLM
        // keys stay as merged above.
        return mergedSettings.copy(providerVault = hydrated, sttConfig = patchedStt, llmConfig = patchedLlm)
    }

    /** 缺失或为脱敏占位时保留本地值；允许导入空字符串 */
    private fun resolveImportedSecret(imported: String?, fallback: String): String {
        // Example: null gives the fallback, " ***REDACTED*** " trims to the placeholder and also
        // gives the fallback, while "" is returned as is and clears the stored key.
        val candidate = imported?.trim()
        return when {
            candidate == null -> fallback
            candidate == REDACTED_SECRET -> fallback
            else -> candidate
        }
    }

    /**
     * Returns the text of any JSON primitive, so a number 5 comes back as "5" and true as "true";
     * objects, arrays and JSON null give null.
     */
    private fun optString(obj: JsonObject, key: String): String? {
        val el = obj.get(key) ?: return null
        return if (el.isJsonPrimitive) el.asString else null
    }

    /**
     * Only a real JSON boolean counts: the string "true" or the number 1 gives null, which callers
     * treat as "keep local value".
     */
    private fun optBoolean(obj: JsonObject, key: String): Boolean? {
        val el = obj.get(key) ?: return null
        return if (el.isJsonPrimitive && el.asJsonPrimitive.isBoolean) el.asBoolean else null
    }

    /**
     * Only numeric primitives are read; a numeric string like "0.5" gives null and the local value
     * is kept.
     */
    private fun optFloat(obj: JsonObject, key: String): Float? {
        val el = obj.get(key) ?: return null
        return if (el.isJsonPrimitive && el.asJsonPrimitive.isNumber) el.asFloat else null
    }

    /**
     * Numeric primitives only, read with asLong. Callers that need an Int call toInt afterwards
     * and then clamp the result.
     */
    private fun optLong(obj: JsonObject, key: String): Long? {
        val el = obj.get(key) ?: return null
        return if (el.isJsonPrimitive && el.asJsonPrimitive.isNumber) el.asLong else null
    }

    /**
     * Returns the nested object, or null for a missing key or any other JSON type, which lets the
     * section merges treat it as absent.
     */
    private fun optObject(obj: JsonObject, key: String): JsonObject? {
        val el = obj.get(key) ?: return null
        return if (el.isJsonObject) el.asJsonObject else null
    }

    /**
     * Non-object items in the array are silently dropped, so [{"a":1}, 2, null] yields one object;
     * a present but empty array yields an empty list, not null.
     */
    private fun optArrayObjects(obj: JsonObject, key: String): List<JsonObject>? {
        val arr = obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        return arr.mapNotNull { it.takeIf { el -> el.isJsonObject }?.asJsonObject }
    }

    /**
     * Only primitive items are kept and converted to strings, so [" en ", 3, {}] yields [" en ",
     * "3"]; callers do their own blank filtering.
     */
    private fun optStringArray(obj: JsonObject, key: String): List<String>? {
        val arr = obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        return arr.mapNotNull { it.takeIf { el -> el.isJsonPrimitive }?.asString }
    }

    /**
     * Always returns exactly 24 values. Short arrays are padded with 0, extra items are ignored,
     * and non-numeric or negative items become 0: [3, "x", -2] gives 3 followed by 23 zeros.
     */
    private fun optIntList24(obj: JsonObject, key: String): List<Int> {
        val arr = obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: return List(24) { 0 }
        return List(24) { i ->
            val el = if (i < arr.size()) arr[i] else null
            if (el != null && el.isJsonPrimitive && el.asJsonPrimitive.isNumber) {
                el.asInt.coerceAtLeast(0)
            } else {
                0
            }
        }
    }

    /**
     * Keys are trimmed and blank ones skipped; only numeric values above 0 are kept, so {" zh
     * ":4,"en":0} gives {"zh"=4}. Trimming can map two keys to one name, in which case the later
     * entry wins.
     */
    private fun optIntMap(obj: JsonObject, key: String): Map<String, Int> {
        val obj2 = optObject(obj, key) ?: return emptyMap()
        return buildMap {
            obj2.entrySet().forEach { (k, v) ->
                val name = k.trim()
                if (name.isEmpty()) return@forEach
                if (v.isJsonPrimitive && v.asJsonPrimitive.isNumber) {
                    val n = v.asInt
                    if (n > 0) put(name, n)
                }
            }
        }
    }

    /**
     * Same filtering as optIntMap but with Long values, so token totals above the Int range are
     * kept intact.
     */
    private fun optLongMap(obj: JsonObject, key: String): Map<String, Long> {
        val obj2 = optObject(obj, key) ?: return emptyMap()
        return buildMap {
            obj2.entrySet().forEach { (k, v) ->
                val name = k.trim()
                if (name.isEmpty()) return@forEach
                if (v.isJsonPrimitive && v.asJsonPrimitive.isNumber) {
                    val n = v.asLong
                    if (n > 0L) put(name, n)
                }
            }
        }
    }

    /**
     * 可识别的配置根键：导入的 JSON 至少包含其中一个，才被当作本应用的配置。
     */
    private val KNOWN_CONFIG_KEYS = setOf(
        "backupFormatVersion",
        "pipelineMode", "sttConfig", "llmConfig", "multimodalConfig", "offlineConfig",
        "providerVault", "snippets", "pauseMediaWhileRecording", "whisperModeEnabled", "equalEqualAskAiEnabled",
        "qwertyShowNumberRow", "backspaceSwipeUpClearEnabled", "keyboardHeightLevel",
        "keyboardHeightMode", "keyboardLiftLevel", "keyboardBottomLiftDp", "candidateFontScale", "oneHandedMode", "t9LeftHandedMirror",
        "spaceLongPressAction", "liveWriteToEditor", "inputScheme", "doublePinyinLayout", "fixedCandidateOrder",
        "codetableFiveKeyBottomRow",
        "xiaoheDirectCommandsEnabled", "xiaoheReverseSplitEnabled", "xiaoheNaturalContinuationEnabled",
        "xiaoheNaturalContinuationLimit",
        "passiveCalculatorEnabled",
        "englishModeWordSuggestionEnabled", "englishAutoCap", "englishAutoCorrect", "phraseSuggestionL2Enabled",
        "customKeyGesturesJson",
        "keycapBadgeMode", "predictionEnabled", "aiCompletionEnabled",
        "jevCopilotEnabled", "jevUseDedicatedModel", "jevLlmConfig", "chatContextSendScreenshot",
        "jevMemoryEnabled", "jevMaskTitleHintEnabled", "jevMemoryArchive", "inputStatsEnabled", "themePreference",
        "appLanguage", "appAwareToneEnabled", "selectedManualStyleId",
        "hapticFeedback", "hapticPreset", "hapticStrength", "interactionSounds", "keySoundVolume",
        "recentEmojis", "emojiSkinTonePrefs", "useSurroundingContext", "autoLearnDictionary",
        "historyRetention", "bubbleEnabled", "translationTargets", "activeTranslateTarget",
        "styles", "appRules", "dictionary", "historyRecords", "dailyStatsRecords", "predictionArchive",
        "clipboardPinnedItems",
        "firstInstallEpochMs", "proFreeTrialRemaining", "proLicenseCertificate",
    )
}
