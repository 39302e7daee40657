/*
 * Renders the unified routing card on the API settings screen and turns each card callback into a
 * write on the app repository or on the Compose state holders passed in. invoke reads the current
 * settings through settingsState and hands them, together with the dictation route plan, the
 * installed-model snapshot and the hydrated vault, to UnifiedWorkflowRoutingCard. Picking a local
 * ASR or SLM model lifts offline mode from OFF to HYBRID and turns that slot on. Picking a cloud
 * STT or LLM provider turns the matching local slot off, may lower the offline mode, then launches
 * a warmup. Model fetching runs in coroutineScope, marks fetchingSlot while busy, and fills either
 * discoveredModels with pickerDialogSlot or modelFetchErrors.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.getValue
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: every value it changes lives in a passed-in MutableState or in
 * repository, so whatever else reads those holders sees the same changes.
 */
internal class ApiSettingsScreenBody(
    private val dictatePlan: com.elsalin.core.offline.RoutePlan,
    private val registrySnapshot: com.elsalin.core.offline.LocalModelRegistrySnapshot,
    private val hydratedVault: Map<String, com.elsalin.ime.data.ProviderCredential>,
    private val repository: com.elsalin.ime.data.AppRepository,
    private val selectedVaultProviderId: androidx.compose.runtime.MutableState<String>,
    private val columnScope: androidx.compose.foundation.layout.ColumnScope,
    private val context: android.content.Context,
    private val appLang: com.elsalin.ime.i18n.AppLang,
    private val showOfflineModelsScreen: androidx.compose.runtime.MutableState<Boolean>,
    private val settingsState: androidx.compose.runtime.State<com.elsalin.ime.data.AppSettings>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val aiEngine: com.elsalin.ime.network.AiPipelineEngine,
    private val fetchingSlot: androidx.compose.runtime.MutableState<com.elsalin.ime.data.ModelCapabilitySlot?>,
    private val modelFetchErrors: androidx.compose.runtime.MutableState<Map<com.elsalin.ime.data.ModelCapabilitySlot, String>>,
    private val testSuccessResult: androidx.compose.runtime.MutableState<com.elsalin.ime.network.PipelineExecutionResult?>,
    private val testErrorMessage: androidx.compose.runtime.MutableState<String?>,
    private val discoveredModels: androidx.compose.runtime.MutableState<List<com.elsalin.ime.data.DiscoveredModelItem>>,
    private val pickerDialogSlot: androidx.compose.runtime.MutableState<com.elsalin.ime.data.ModelCapabilitySlot?>
) {
    // Composable call operator, so an instance is invoked like a function inside a Compose layout.
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        // Delegated read: each use of settings calls getValue on settingsState, so a change to the
        // stored settings recomposes this body.
        val settings by settingsState

        // Settings writes go through repository.updateSettings or updateOfflineConfig with copy
        // lambdas that receive the current value, so each write starts from the latest settings
        // rather than from the settings captured here.
        UnifiedWorkflowRoutingCard(
            settings = settings,
            dictatePlan = dictatePlan,
            registrySnapshot = registrySnapshot,
            hydratedVault = hydratedVault,
            fetchingSlot = fetchingSlot.value,
            modelFetchErrors = modelFetchErrors.value,
            onPipelineModeChanged = { mode ->
                repository.updateSettings { it.copy(pipelineMode = mode) }
                testSuccessResult.value = null
                testErrorMessage.value = null
            },
            onLocalAsrSelected = {
                selectedVaultProviderId.value = "local_offline"
                val bestInstalledAsr = com.elsalin.core.offline.OfflineModelCatalog.asrModels
                    .firstOrNull { registrySnapshot.isInstalled(it.id) }
                repository.updateOfflineConfig { cfg ->
                    cfg.copy(
                        mode = if (cfg.mode == com.elsalin.core.offline.OfflineMode.OFF) {
                            // Turning on local ASR while offline mode is OFF selects HYBRID, not
                            // OFFLINE_ONLY. For example, OFF becomes HYBRID, while OFFLINE_ONLY
                            // stays OFFLINE_ONLY.
                            com.elsalin.core.offline.OfflineMode.HYBRID
                        } else {
                            // Other modes are kept. The model id below keeps the saved choice
                            // while it is installed. Otherwise it takes the first installed ASR
                            // model in catalog order, and if none is installed it keeps the saved
                            // id. With nothing saved and nothing installed it stays null.
                            cfg.mode
                        },
                        asrSlotOn = true,
                        selectedAsrModelId = cfg.selectedAsrModelId
                            ?.takeIf { registrySnapshot.isInstalled(it) }
                            ?: bestInstalledAsr?.id
                            ?: cfg.selectedAsrModelId
                    )
                }
            },
            onAsrModelSelected = { modelId ->
                repository.updateOfflineConfig { cfg ->
                    cfg.copy(
                        mode = if (cfg.mode == com.elsalin.core.offline.OfflineMode.OFF) {
                            // An explicit ASR pick follows the same OFF-to-HYBRID rule but stores
                            // modelId as given, with no installed check.
                            com.elsalin.core.offline.OfflineMode.HYBRID
                        } else {
                            cfg.mode
                        },
                        asrSlotOn = true,
                        selectedAsrModelId = modelId
                    )
                }
            },
            onLocalSlmSelected = {
                selectedVaultProviderId.value = "local_offline"
                val bestInstalledSlm = com.elsalin.core.offline.OfflineModelCatalog.slmModels
                    .firstOrNull { registrySnapshot.isInstalled(it.id) }
                repository.updateSettings { cur ->
                    cur.copy(
                        llmConfig = cur.llmConfig.copy(enabled = true),
                        offlineConfig = cur.offlineConfig.copy(
                            mode = if (cur.offlineConfig.mode == com.elsalin.core.offline.OfflineMode.OFF) {
                                // This uses updateSettings rather than updateOfflineConfig because
                                // the same write must also set llmConfig.enabled to true, so a
                                // local SLM pick always switches polishing on.
                                com.elsalin.core.offline.OfflineMode.HYBRID
                            } else {
                                // The SLM id uses the same fallback as ASR: the saved id if
                                // installed, else the first installed SLM in catalog order, else
                                // the saved id.
                                cur.offlineConfig.mode
                            },
                            slmSlotOn = true,
                            selectedSlmModelId = cur.offlineConfig.selectedSlmModelId
                                ?.takeIf { registrySnapshot.isInstalled(it) }
                                ?: bestInstalledSlm?.id
                                ?: cur.offlineConfig.selectedSlmModelId
                        )
                    )
                }
            },
            onSlmModelSelected = { modelId ->
                repository.updateSettings { cur ->
                    cur.copy(
                        llmConfig = cur.llmConfig.copy(enabled = true),
                        offlineConfig = cur.offlineConfig.copy(
                            mode = if (cur.offlineConfig.mode == com.elsalin.core.offline.OfflineMode.OFF) {
                                // An explicit SLM pick stores modelId without an installed check
                                // and, like the local SLM choice, also enables llmConfig.
                                com.elsalin.core.offline.OfflineMode.HYBRID
                            } else {
                                cur.offlineConfig.mode
                            },
                            slmSlotOn = true,
                            selectedSlmModelId = modelId
                        )
                    )
                }
            },
            onAsrModelDownloadRequested = { modelId ->
                val queued = runCatching { com.elsalin.ime.localai.ModelDownloadWorker.enqueueDownload(context, modelId, false) }
                if (queued.getOrNull() != null) {
                    // The toast appears only when enqueueDownload returns a non-null value without
                    // throwing; a thrown exception is held by runCatching and dropped. The
                    // model-manager flag below is set in every case.
                    android.widget.Toast.makeText(
                        context,
                        com.elsalin.ime.i18n.AppStrings.pick(appLang, "已开始后台下载，正在打开模型管理查看进度…", "Background download started — opening model manager…", "已開始背景下載，正在開啟模型管理查看進度…"),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
                showOfflineModelsScreen.value = true
            },
            onShowOfflineModels = { showOfflineModelsScreen.value = true },

            onSttProviderSelected = { pId ->
                selectedVaultProviderId.value = pId
                val prevOfflineOnly = settingsState.value.offlineConfig.mode == com.elsalin.core.offline.OfflineMode.OFFLINE_ONLY
                val prevSlmSlotOn = settingsState.value.offlineConfig.slmSlotOn
                
                repository.updateSettings { cur ->
                    val updated = com.elsalin.ime.data.UnifiedProviderCatalog.selectSttProvider(cur, pId)
                    // 关闭本地听音槽：SLM 槽也关闭时离线模式关闭，纯离线降为端云混合
                    val nextMode = when {
                        // This is decided from cur at write time, not from prevSlmSlotOn. With
                        // slmSlotOn false, both HYBRID and OFFLINE_ONLY become OFF because the ASR
                        // slot is being switched off too.
                        !cur.offlineConfig.slmSlotOn -> com.elsalin.core.offline.OfflineMode.OFF
                        // With the SLM slot still on, OFFLINE_ONLY drops to HYBRID so the chosen
                        // cloud STT provider can be routed to; HYBRID is kept.
                        cur.offlineConfig.mode == com.elsalin.core.offline.OfflineMode.OFFLINE_ONLY -> com.elsalin.core.offline.OfflineMode.HYBRID
                        else -> cur.offlineConfig.mode
                    }
                    // offlineConfig is rebuilt from cur, not from updated, so any offlineConfig
                    // change made by selectSttProvider is replaced by this copy.
                    updated.copy(
                        offlineConfig = cur.offlineConfig.copy(
                            mode = nextMode,
                            asrSlotOn = false
                        )
                    )
                }
                // 按切换前 SLM 槽是否开启选择后台任务
                if (!prevSlmSlotOn) {
                    // prevSlmSlotOn is read before the write. When it was false, no local slot
                    // stays on after this change, and warmup is forced. If
                    // TypeFreeInputMethodService.instance is null, neither branch warms anything.
                    coroutineScope.launch {
                        com.elsalin.ime.ime.TypeFreeInputMethodService.instance?.triggerWarmup(force = true)
                    }
                } else {
                    coroutineScope.launch {
                        // The SLM slot was on before the switch, so warmup runs without force.
                        com.elsalin.ime.ime.TypeFreeInputMethodService.instance?.triggerWarmup(force = false)
                    }
                }
                // 原为纯离线模式时提示已解锁
                if (prevOfflineOnly) {
                    // prevOfflineOnly was captured before the write, so this toast reports leaving
                    // the offline lock based on the mode the user was in.
                    android.widget.Toast.makeText(
                        context,
                        com.elsalin.ime.i18n.AppStrings.pick(appLang, "已自动解除纯离线锁，切为端云混合/云端听音", "Unlocked Offline Lock — switched to Hybrid / Cloud ASR", "已自動解除純離線鎖，切為端雲混合/雲端聽音"),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            },
            onLlmProviderSelected = { pId ->
                selectedVaultProviderId.value = pId
                val prevOfflineOnly = settingsState.value.offlineConfig.mode == com.elsalin.core.offline.OfflineMode.OFFLINE_ONLY
                val prevAsrSlotOn = settingsState.value.offlineConfig.asrSlotOn
                
                repository.updateSettings { cur ->
                    val updated = com.elsalin.ime.data.UnifiedProviderCatalog.selectLlmProvider(cur, pId)
                    // This mirrors the STT branch with the slots swapped. For example, if the ASR
                    // slot is on and the mode is OFFLINE_ONLY, the result is HYBRID; if the ASR
                    // slot is off, the result is OFF.
                    val nextMode = when {
                        !cur.offlineConfig.asrSlotOn -> com.elsalin.core.offline.OfflineMode.OFF
                        cur.offlineConfig.mode == com.elsalin.core.offline.OfflineMode.OFFLINE_ONLY -> com.elsalin.core.offline.OfflineMode.HYBRID
                        else -> cur.offlineConfig.mode
                    }
                    // slmSlotOn is cleared, and as in the STT branch offlineConfig comes from cur,
                    // which overrides whatever selectLlmProvider set there.
                    updated.copy(
                        offlineConfig = cur.offlineConfig.copy(
                            mode = nextMode,
                            slmSlotOn = false
                        )
                    )
                }
                if (!prevAsrSlotOn) {
                    // prevAsrSlotOn was read before the write; if it was false, no local slot
                    // remains on, so warmup is forced.
                    coroutineScope.launch {
                        com.elsalin.ime.ime.TypeFreeInputMethodService.instance?.triggerWarmup(force = true)
                    }
                } else {
                    coroutineScope.launch {
                        // The ASR slot stays on, so warmup is not forced.
                        com.elsalin.ime.ime.TypeFreeInputMethodService.instance?.triggerWarmup(force = false)
                    }
                }
                if (prevOfflineOnly) {
                    // Shown only when the mode before the switch was OFFLINE_ONLY.
                    android.widget.Toast.makeText(
                        context,
                        com.elsalin.ime.i18n.AppStrings.pick(appLang, "已自动解除纯离线锁，切为端云混合润色", "Unlocked Offline Lock — switched to Hybrid Cloud Polish", "已自動解除純離線鎖，切為端雲混合潤色"),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            },
            onMultimodalProviderSelected = { pId ->
                selectedVaultProviderId.value = pId
                repository.updateSettings { cur -> com.elsalin.ime.data.UnifiedProviderCatalog.selectMultimodalProvider(cur, pId) }
            },
            // No setting holds an STT on/off switch, and the card never calls this.
            onSttEnabledChanged = { },
            onJevProviderSelected = { pId ->
                selectedVaultProviderId.value = pId
                repository.updateSettings { cur -> com.elsalin.ime.data.UnifiedProviderCatalog.selectJevProvider(cur, pId) }
            },
            onSttConfigChanged = { updated -> repository.updateSettings { it.copy(sttConfig = updated) } },
            onLlmConfigChanged = { updated -> repository.updateSettings { it.copy(llmConfig = updated) } },
            onMultimodalConfigChanged = { updated -> repository.updateSettings { it.copy(multimodalConfig = updated) } },
            onSecondaryLlmConfigChanged = { updated -> repository.updateSettings { it.copy(jevLlmConfig = updated) } },
            onToggleJevDedicated = { on -> repository.updateSettings { it.copy(jevUseDedicatedModel = on) } },
            onFetchModelsRequested = { slot ->
                fetchingSlot.value = slot
                modelFetchErrors.value = modelFetchErrors.value - slot
                coroutineScope.launch {
                    // runCatching covers both the settings read and the call. An exception thrown
                    // by fetchAvailableModels reaches the outer onFailure, while a returned failed
                    // Result reaches the inner one; both record an error for this slot only.
                    runCatching {
                        // Settings are read when the coroutine runs, not when the fetch was
                        // requested, so a config edit committed in between is used.
                        val current = settingsState.value
                        // Each slot maps to its own config's base URL and key; JEV_COPILOT reads
                        // from jevLlmConfig.
                        val (slotBaseUrl, slotApiKey) = when (slot) {
                            com.elsalin.ime.data.ModelCapabilitySlot.STT -> current.sttConfig.baseUrl to current.sttConfig.apiKey
                            com.elsalin.ime.data.ModelCapabilitySlot.LLM -> current.llmConfig.baseUrl to current.llmConfig.apiKey
                            com.elsalin.ime.data.ModelCapabilitySlot.MULTIMODAL -> current.multimodalConfig.baseUrl to current.multimodalConfig.apiKey
                            com.elsalin.ime.data.ModelCapabilitySlot.JEV_COPILOT -> current.jevLlmConfig.baseUrl to current.jevLlmConfig.apiKey
                        }
                        // Only MULTIMODAL passes its configured protocol; every other slot sends
                        // OPENAI_AUDIO_CHAT.
                        aiEngine.fetchAvailableModels(
                            slot = slot,
                            baseUrl = slotBaseUrl,
                            apiKey = slotApiKey,
                            protocol = if (slot == com.elsalin.ime.data.ModelCapabilitySlot.MULTIMODAL) current.multimodalConfig.protocol else com.elsalin.ime.data.MultimodalProtocol.OPENAI_AUDIO_CHAT,
                        )
                    }.onSuccess { result ->
                        result
                            .onSuccess { models ->
                                discoveredModels.value = models
                                // discoveredModels is replaced, not merged, on each success, so it
                                // holds only the latest fetched slot's list when pickerDialogSlot
                                // is set.
                                pickerDialogSlot.value = slot
                            }
                            .onFailure { e ->
                                modelFetchErrors.value = modelFetchErrors.value + (
                                    slot to (
                                        e.message
                                            ?: com.elsalin.ime.i18n.AppStrings.pick(appLang, "未知错误", "Unknown error", "未知錯誤")
                                        )
                                    )
                            }
                    }.onFailure { throwable ->
                        modelFetchErrors.value = modelFetchErrors.value + (
                            slot to (
                                throwable.message
                                    ?: com.elsalin.ime.i18n.AppStrings.pick(appLang, "请求失败", "Request failed", "請求失敗")
                                )
                            )
                    }
                    // Reached after success and after both kinds of failure, since each is caught
                    // above, so the busy marker is always cleared. Errors for other slots stay in
                    // the map, because only this slot's entry was removed before the request.
                    fetchingSlot.value = null
                }
            }
        )
    }
}
