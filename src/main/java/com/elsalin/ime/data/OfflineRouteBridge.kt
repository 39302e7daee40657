/*
 * Turns app settings into the offline route planner's input, and gives plan, readiness and badge
 * lookups built on it. buildRouteInput is the one place that assembles a RouteInput. resolvePlan,
 * resolveReadiness and formatBadgeForDictate all go through it, and the last two fix the task to
 * DICTATE. Cloud availability is worked out again on every call: a blank key in a stage config is
 * first filled from the provider vault or a sibling config, then each stage is checked for a base
 * URL plus a key or a local endpoint. The filled copies only feed these flags and are never
 * returned.
 */
package com.elsalin.ime.data

import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.CloudAvailability
import com.elsalin.core.offline.CloudPipelineHint
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.OfflineRoutePlanner
import com.elsalin.core.offline.ReadinessState
import com.elsalin.core.offline.RouteBadge
import com.elsalin.core.offline.RouteInput
import com.elsalin.core.offline.RoutePlan
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.network.EndpointResolver

/**
 * Holds no state, so each call depends only on its arguments.
 */
object OfflineRouteBridge {

    /**
     * Defaults assume the network is up, the field is not secure, the registry snapshot is empty
     * and incognito follows the manual setting.
     */
    fun buildRouteInput(
        task: AiTask,
        settings: AppSettings,
        registrySnapshot: LocalModelRegistrySnapshot = LocalModelRegistrySnapshot(),
        isNetworkAvailable: Boolean = true,
        isSecureField: Boolean = false,
        isIncognito: Boolean = settings.manualIncognitoMode,
        isThermalThrottled: Boolean = false
    ): RouteInput {
        val cloudAvailability = projectCloudAvailability(settings)
        
        return RouteInput(
            task = task,
            offline = settings.offlineConfig.toCoreData(),
            registry = registrySnapshot,
            cloud = cloudAvailability,
            isNetworkAvailable = isNetworkAvailable,
            isSecureField = isSecureField,
            isIncognito = isIncognito,
            isThermalThrottled = isThermalThrottled,
            liveWriteSettingEnabled = settings.liveWriteToEditor
        )
    }

    /**
     * Forwards every argument unchanged, so a plan and the input it came from always agree.
     */
    fun resolvePlan(
        task: AiTask,
        settings: AppSettings,
        registrySnapshot: LocalModelRegistrySnapshot = LocalModelRegistrySnapshot(),
        isNetworkAvailable: Boolean = true,
        isSecureField: Boolean = false,
        isIncognito: Boolean = settings.manualIncognitoMode,
        isThermalThrottled: Boolean = false
    ): RoutePlan {
        val routeInput = buildRouteInput(
            task = task,
            settings = settings,
            registrySnapshot = registrySnapshot,
            isNetworkAvailable = isNetworkAvailable,
            isSecureField = isSecureField,
            isIncognito = isIncognito,
            isThermalThrottled = isThermalThrottled
        )
        return OfflineRoutePlanner.resolveRoute(routeInput)
    }

    /**
     * Readiness is always judged for DICTATE, with the secure-field and thermal flags left at
     * false.
     */
    fun resolveReadiness(
        settings: AppSettings,
        registrySnapshot: LocalModelRegistrySnapshot = LocalModelRegistrySnapshot(),
        isNetworkAvailable: Boolean = true
    ): ReadinessState {
        val routeInput = buildRouteInput(
            task = AiTask.DICTATE,
            settings = settings,
            registrySnapshot = registrySnapshot,
            isNetworkAvailable = isNetworkAvailable,
            isIncognito = settings.manualIncognitoMode
        )
        return OfflineRoutePlanner.resolveReadiness(routeInput)
    }

    fun formatBadgeForDictate(
        settings: AppSettings,
        registrySnapshot: LocalModelRegistrySnapshot = LocalModelRegistrySnapshot(),
        isNetworkAvailable: Boolean = true
    ): RouteBadge {
        // The badge comes from a full plan, so it follows the same routing rules as resolvePlan.
        return resolvePlan(AiTask.DICTATE, settings, registrySnapshot, isNetworkAvailable).badge
    }

    internal fun projectCloudAvailability(settings: AppSettings): CloudAvailability {
        // Both whens are exhaustive expressions, so a new PipelineMode or MultimodalProtocol value
        // will not compile until it is mapped here.
        val hint = when (settings.pipelineMode) {
            PipelineMode.DUAL_STAGE -> CloudPipelineHint.DUAL_STAGE
            PipelineMode.MULTIMODAL_DIRECT -> when (settings.multimodalConfig.protocol) {
                MultimodalProtocol.GEMINI_NATIVE -> CloudPipelineHint.MULTIMODAL_GEMINI
                MultimodalProtocol.OPENAI_AUDIO_CHAT -> CloudPipelineHint.MULTIMODAL_OPENAI_AUDIO
            }
        }

        val effectiveStt = resolveEffectiveSttConfig(settings)
        // HTTP STT needs a base URL plus a key or a local endpoint, while the websocket protocols
        // only need a key and their URL is not checked.
        val hasCloudStt = when (effectiveStt.protocol) {
            SttProtocol.OPENAI_HTTP -> effectiveStt.baseUrl.isNotBlank() &&
                (effectiveStt.apiKey.isNotBlank() || AiPipelineEngine.isLocalEndpoint(effectiveStt.baseUrl))
            SttProtocol.ALIYUN_DASHSCOPE_WS, SttProtocol.VOLCENGINE_SAUC_WS, SttProtocol.GEMINI_LIVE_WS ->
                effectiveStt.apiKey.isNotBlank()
        }

        // Live write is reported only for a configured websocket STT, never for OPENAI_HTTP.
        val hasCloudWs = hasCloudStt && effectiveStt.protocol != SttProtocol.OPENAI_HTTP

        val effectiveLlm = resolveEffectiveLlmConfig(settings)
        // Uses the effective config, so a key borrowed from the vault, STT or multimodal settings
        // counts as a configured LLM.
        val hasCloudLlm = effectiveLlm.baseUrl.isNotBlank() &&
            (effectiveLlm.apiKey.isNotBlank() || AiPipelineEngine.isLocalEndpoint(effectiveLlm.baseUrl))

        // Multimodal is checked on the raw settings, with no key borrowing.
        val hasCloudMultimodal = settings.multimodalConfig.baseUrl.isNotBlank() &&
            (settings.multimodalConfig.apiKey.isNotBlank() || AiPipelineEngine.isLocalEndpoint(settings.multimodalConfig.baseUrl))

        val effectiveJevLlm = resolveEffectiveJevLlmConfig(settings)
        // False whenever the dedicated model is off, because the resolver then returns null.
        val hasDedicatedJevCloud = effectiveJevLlm != null &&
            effectiveJevLlm.baseUrl.isNotBlank() &&
            (effectiveJevLlm.apiKey.isNotBlank() || AiPipelineEngine.isLocalEndpoint(effectiveJevLlm.baseUrl))

        val jevCloudVision = computeCloudJevVisionCapable(settings, effectiveLlm, effectiveJevLlm, hasCloudLlm, hasCloudMultimodal, hasDedicatedJevCloud)

        return CloudAvailability(
            pipelineHint = hint,
            hasCloudStt = hasCloudStt,
            cloudSttSupportsLiveWrite = hasCloudWs,
            hasCloudLlm = hasCloudLlm,
            llmPolishEnabled = settings.llmConfig.enabled,
            hasCloudMultimodal = hasCloudMultimodal,
            hasDedicatedJevCloud = hasDedicatedJevCloud,
            jevCanUseVision = jevCloudVision
        )
    }

    // Fills a missing DeepSeek ASR key from the vault or from a DeepSeek LLM config.
    private fun resolveEffectiveSttConfig(settings: AppSettings): SttConfig {
        val stt = settings.sttConfig
        // A key that is already set, or a local endpoint, skips all borrowing.
        if (stt.apiKey.isNotBlank() || AiPipelineEngine.isLocalEndpoint(stt.baseUrl)) return stt
        if (stt.presetId == "deepseek_asr" || stt.presetId == "deepseek" || 
            EndpointResolver.isDeepSeekAsrEndpoint(stt.baseUrl)) {
            
            val vaultKey = (settings.providerVault.get("deepseek")?.apiKey ?: "")
            // The LLM key is reused only when its provider is inferred as deepseek.
            val syncedKey = if (UnifiedProviderCatalog.inferLlmProviderId(settings.llmConfig) == "deepseek") {
                settings.llmConfig.apiKey
            } else ""
            
            // The vault key wins, and the LLM key is used only when the vault key is blank.
            val resolvedKey = vaultKey.ifBlank { syncedKey }
            if (resolvedKey.isNotBlank()) {
                // Only blank URL and model fields get defaults, so a custom endpoint is kept.
                return stt.copy(
                    baseUrl = stt.baseUrl.ifBlank { "https://api.deepseek.com/v1/tools/asr" },
                    apiKey = resolvedKey,
                    model = stt.model.ifBlank { "deepseek-asr" }
                )
            }
        }
        // With no key found the config comes back unchanged, and hasCloudStt stays false for it.
        return stt
    }

    // Without an LLM key, borrows a DeepSeek key first, then a Gemini key, from other settings.
    private fun resolveEffectiveLlmConfig(settings: AppSettings): LlmConfig {
        val llm = settings.llmConfig
        if (llm.apiKey.isNotBlank() || AiPipelineEngine.isLocalEndpoint(llm.baseUrl)) return llm

        val vaultDsKey = settings.providerVault.get("deepseek")?.apiKey ?: ""
        // The STT key is taken first, but only when STT points at the DeepSeek ASR endpoint. The
        // vault key is used only when the LLM preset or host is DeepSeek.
        val effectiveDsKey = when {
            EndpointResolver.isDeepSeekAsrEndpoint(settings.sttConfig.baseUrl) &&
                settings.sttConfig.apiKey.isNotBlank() -> settings.sttConfig.apiKey
            (llm.presetId == "deepseek" || EndpointResolver.isOfficialDeepSeekHost(llm.baseUrl)) &&
                vaultDsKey.isNotBlank() -> vaultDsKey
            else -> ""
        }
        if (effectiveDsKey.isNotBlank()) {
            val dsCred = settings.providerVault.get("deepseek")
            // URL order is vault custom URL, then the LLM's own URL, then the default. The
            // /tools/asr suffix is stripped from either of the first two, so a URL ending in
            // /v1/tools/asr becomes one ending in /v1.
            val dsFallbackUrl = (dsCred?.customBaseUrl?.takeIf { it.isNotBlank() }
                ?: llm.baseUrl.takeIf { it.isNotBlank() })
                ?.removeSuffix("/tools/asr")
                ?: "https://api.deepseek.com/v1"
            return llm.copy(
                presetId = "deepseek",
                baseUrl = dsFallbackUrl,
                apiKey = effectiveDsKey,
                model = llm.model.ifBlank { "deepseek-chat" }
            )
        }

        val vaultGeminiKey = settings.providerVault.get("google_gemini")?.apiKey ?: ""
        // Gemini key order here is live-websocket STT, then native multimodal, then vault, which
        // differs from the order in resolveGeminiKeyForVision.
        val effectiveGeminiKey = when {
            settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS &&
                settings.sttConfig.apiKey.isNotBlank() -> settings.sttConfig.apiKey
            settings.multimodalConfig.protocol == MultimodalProtocol.GEMINI_NATIVE &&
                settings.multimodalConfig.apiKey.isNotBlank() -> settings.multimodalConfig.apiKey
            vaultGeminiKey.isNotBlank() -> vaultGeminiKey
            else -> ""
        }
        if (effectiveGeminiKey.isNotBlank()) {
            val geminiCred = settings.providerVault.get("google_gemini")
            val geminiUrl = geminiCred?.customBaseUrl?.takeIf { it.isNotBlank() }
                ?: settings.sttConfig.baseUrl.takeIf {
                    settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS &&
                        it.isNotBlank() && !it.startsWith("wss://", ignoreCase = true)
                }
                ?: "https://generativelanguage.googleapis.com/v1beta"
            // The model is overwritten even when one is set, and thinking is turned off.
            return llm.copy(
                presetId = "gemini_llm",
                baseUrl = geminiUrl,
                apiKey = effectiveGeminiKey,
                model = "gemini-3.5-flash-lite",
                thinkingMode = ThinkingMode.DISABLED
            )
        }

        // With nothing to borrow, hasCloudLlm can still be true only when the URL is a local
        // endpoint.
        return llm
    }

    private fun resolveEffectiveJevLlmConfig(settings: AppSettings): LlmConfig? {
        // Null tells later steps to fall back to the pipeline-mode rules.
        if (!settings.jevUseDedicatedModel) return null
        val jev = settings.jevLlmConfig
        if (jev.apiKey.isNotBlank() || AiPipelineEngine.isLocalEndpoint(jev.baseUrl)) return jev
        val providerId = UnifiedProviderCatalog.inferLlmProviderId(jev)
        // Credentials come from a vault hydrated from all settings, not only from
        // settings.providerVault.
        val vault = UnifiedProviderCatalog.hydrateVaultFromSettings(settings)
        val cred = vault.get(providerId)
        // volcengine falls back to the vault entry's STT key, and google_gemini falls back to
        // Gemini keys in other configs. With no vault entry the key is blank.
        val resolvedKey = when (providerId) {
            "volcengine" -> cred?.apiKey?.ifBlank { cred.sttApiKey } ?: ""
            "google_gemini" -> cred?.apiKey?.ifBlank { resolveGeminiKeyForVision(settings) } ?: ""
            else -> cred?.apiKey ?: ""
        }
        // A copy is returned even when the key stays blank, and hasDedicatedJevCloud then depends
        // on the URL being local.
        return jev.copy(
            apiKey = resolvedKey,
            baseUrl = jev.baseUrl.ifBlank {
                cred?.customBaseUrl?.takeIf { it.isNotBlank() }
                    ?: UnifiedProviderCatalog.specFor(providerId).defaultBaseUrl
            }
        )
    }

    /**
     * Prefers the native multimodal key, then the live-websocket STT key, then the vault key, and
     * returns blank when none is set.
     */
    private fun resolveGeminiKeyForVision(settings: AppSettings): String {
        val vaultGeminiKey = settings.providerVault.get("google_gemini")?.apiKey ?: ""
        return when {
            settings.multimodalConfig.protocol == MultimodalProtocol.GEMINI_NATIVE &&
                settings.multimodalConfig.apiKey.isNotBlank() -> settings.multimodalConfig.apiKey
            settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS &&
                settings.sttConfig.apiKey.isNotBlank() -> settings.sttConfig.apiKey
            vaultGeminiKey.isNotBlank() -> vaultGeminiKey
            else -> ""
        }
    }

    private fun computeCloudJevVisionCapable(
        settings: AppSettings,
        effectiveLlm: LlmConfig,
        effectiveJev: LlmConfig?,
        hasCloudLlm: Boolean,
        hasCloudMultimodal: Boolean,
        hasDedicatedJevCloud: Boolean
    ): Boolean {
        // With screenshots off, vision is never reported, whatever the configs hold.
        if (!settings.chatContextSendScreenshot) return false
        val geminiKey = resolveGeminiKeyForVision(settings)
        val geminiKeyBlank = geminiKey.isBlank()
        // A dedicated model, when enabled, decides alone and pipeline mode is ignored.
        return if (effectiveJev != null) {
            if (!hasDedicatedJevCloud) return false
            // True for a Gemini native URL, or for any model not known to be text-only.
            EndpointResolver.isGeminiNativeHttpUrl(effectiveJev.baseUrl) ||
                !AiPipelineEngine.isKnownPureTextModel(effectiveJev.model)
        } else when (settings.pipelineMode) {
            PipelineMode.DUAL_STAGE -> {
                // Any Gemini key lets the check pass and makes the result true. For example, with
                // no configured LLM but a vault Gemini key, the result is true.
                if (!hasCloudLlm && geminiKeyBlank) return false
                EndpointResolver.isGeminiNativeHttpUrl(effectiveLlm.baseUrl) ||
                    !geminiKeyBlank ||
                    !AiPipelineEngine.isKnownPureTextModel(effectiveLlm.model)
            }
            PipelineMode.MULTIMODAL_DIRECT -> {
                // A Gemini key alone passes this check, but for GEMINI_NATIVE the result still
                // needs hasCloudMultimodal. With multimodal unconfigured and a vault Gemini key,
                // the result is false.
                if (!hasCloudMultimodal && geminiKeyBlank) return false
                when (settings.multimodalConfig.protocol) {
                    MultimodalProtocol.GEMINI_NATIVE -> hasCloudMultimodal
                    MultimodalProtocol.OPENAI_AUDIO_CHAT ->
                        !geminiKeyBlank ||
                            !AiPipelineEngine.isKnownPureTextModel(settings.multimodalConfig.model)
                }
            }
        }
    }
}
