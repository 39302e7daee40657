package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.DiscoveredModelItem
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.localai.DeviceRamTierResolver
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.network.PipelineExecutionResult
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.pro.ProPaywallSheet
import com.elsalin.ime.ui.AppDestinations

/**
 * Voice & AI tab: copilot and privacy with the offline entry, tone styles and app rules, and the
 * API providers, one sub-tab each (AppDestinations.SUBTAB_VOICE_*).
 */
@Composable
fun VoiceAiStudioScreen(
    repository: AppRepository,
    engine: AiPipelineEngine,
    selectedSubTab: Int,
    openOfflineModels: Boolean,
    onConsumeOpenOfflineModels: () -> Unit,
    onNavigateToInsights: () -> Unit,
    onSubTabSelected: (Int) -> Unit,
) {
    val context = LocalContext.current
    val appLang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    val settingsState = repository.settings.collectAsState()
    val settings = settingsState.value
    val registry = TypeFreeApp.instance.localModelRegistry
    val registrySnapshot = registry.snapshot.collectAsState().value
    val proSnapshot = ProEntitlementManager.resolveSnapshot(settings)
    val ramTier = remember { DeviceRamTierResolver.resolveRamTierFromBytes(DeviceRamTierResolver.snapshotMemory(context).totalRamBytes) }

    val showOfflineModelsScreen = remember { mutableStateOf(false) }
    // A request from Home or the setup card opens the model list once.
    LaunchedEffect(openOfflineModels) {
        if (openOfflineModels) {
            showOfflineModelsScreen.value = true
            onConsumeOpenOfflineModels()
        }
    }
    val proGateTrigger = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val showChatContextDisclosureDialog = remember { mutableStateOf(false) }
    val showJevMemoryDialog = remember { mutableStateOf(false) }

    // Offline model list state.
    val activeOperatingModelId = remember { mutableStateOf<String?>(null) }
    val proLockedModelName = remember { mutableStateOf<String?>(null) }
    val firstReadyPrompt = remember { mutableStateOf<FirstModelReadyPrompt?>(null) }
    val importedSlmReadyPrompt = remember { mutableStateOf<ImportedSlmReadyPrompt?>(null) }
    val diskInsufficientMsg = remember { mutableStateOf<String?>(null) }
    val deleteOldConfirm = remember { mutableStateOf<PendingDeleteOldConfirm?>(null) }
    val slmImportDialog = remember { mutableStateOf<LocalSlmImportDialogState?>(null) }
    val uninstallConfirmModel = remember { mutableStateOf<LocalModelDescriptor?>(null) }

    // API sub-tab state.
    val selectedVaultProviderId = remember { mutableStateOf(UnifiedProviderCatalog.inferLlmProviderId(settings.llmConfig)) }
    val fetchingSlot = remember { mutableStateOf<ModelCapabilitySlot?>(null) }
    val modelFetchErrors = remember { mutableStateOf<Map<ModelCapabilitySlot, String>>(emptyMap()) }
    val testSuccessResult = remember { mutableStateOf<PipelineExecutionResult?>(null) }
    val testErrorMessage = remember { mutableStateOf<String?>(null) }
    val discoveredModels = remember { mutableStateOf<List<DiscoveredModelItem>>(emptyList()) }
    val pickerDialogSlot = remember { mutableStateOf<ModelCapabilitySlot?>(null) }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            listOf(
                tr("军师与隐私", "Copilot & privacy", "軍師與隱私"),
                tr("风格与应用", "Styles & apps", "風格與應用"),
                tr("接口", "API", "介面"),
            ).forEachIndexed { index, label ->
                SegmentedTabButton(
                    label = label,
                    selected = selectedSubTab == index,
                    onClick = {
                        showOfflineModelsScreen.value = false
                        onSubTabSelected(index)
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // The style library is a lazy list of its own, so it is not put inside the scrolling column.
        if (!showOfflineModelsScreen.value && selectedSubTab == AppDestinations.SUBTAB_VOICE_AI_STYLE) {
            StylesAndAppRulesPane(repository = repository, settingsState = settingsState)
        } else Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (showOfflineModelsScreen.value) {
                TextButton(onClick = { showOfflineModelsScreen.value = false }) {
                    Text(tr("‹ 返回", "‹ Back", "‹ 返回"))
                }
                OfflineModelsScreenContent(
                    offlineConfig = settings.offlineConfig,
                    repository = repository,
                    coroutineScope = scope,
                    registrySnapshot = registrySnapshot,
                    ramTier = ramTier,
                    proSnapshot = proSnapshot,
                    appLang = appLang,
                    registry = registry,
                    context = context,
                    activeOperatingModelId = activeOperatingModelId,
                    proLockedModelName = proLockedModelName,
                    firstReadyPrompt = firstReadyPrompt,
                    importedSlmReadyPrompt = importedSlmReadyPrompt,
                    diskInsufficientMsg = diskInsufficientMsg,
                    deleteOldConfirm = deleteOldConfirm,
                    slmImportDialog = slmImportDialog,
                    uninstallConfirmModel = uninstallConfirmModel,
                )(this)
            } else {
                when (selectedSubTab) {
                    AppDestinations.SUBTAB_VOICE_API -> ApiSettingsScreenBody(
                        dictatePlan = engine.resolveRoutePlan(AiTask.DICTATE, settings),
                        registrySnapshot = registrySnapshot,
                        hydratedVault = UnifiedProviderCatalog.hydrateVaultFromSettings(settings),
                        repository = repository,
                        selectedVaultProviderId = selectedVaultProviderId,
                        columnScope = this,
                        context = context,
                        appLang = appLang,
                        showOfflineModelsScreen = showOfflineModelsScreen,
                        settingsState = settingsState,
                        coroutineScope = scope,
                        aiEngine = engine,
                        fetchingSlot = fetchingSlot,
                        modelFetchErrors = modelFetchErrors,
                        testSuccessResult = testSuccessResult,
                        testErrorMessage = testErrorMessage,
                        discoveredModels = discoveredModels,
                        pickerDialogSlot = pickerDialogSlot,
                    )()
                    else -> {
                        val offline = settings.offlineConfig
                        val asrModel = OfflineModelCatalog.findById(offline.selectedAsrModelId)
                        val slmModel = OfflineModelCatalog.findById(offline.selectedSlmModelId)
                        SettingsGroupCard {
                            OfflineLayer0EntryCardContent(
                                offline = offline,
                                onSelectMode = { mode -> repository.updateOfflineConfig { it.copy(mode = mode) } },
                                settings = settings,
                                onOpenOfflineModels = { showOfflineModelsScreen.value = true },
                                asrModel = asrModel,
                                slmModel = slmModel,
                                asrEffective = offline.asrSlotOn && registrySnapshot.isInstalled(offline.selectedAsrModelId),
                                registrySnapshot = registrySnapshot,
                                slmEffective = offline.slmSlotOn && registrySnapshot.isInstalled(offline.selectedSlmModelId),
                                appLang = appLang,
                                onEnableLlmPolish = {
                                    repository.updateOfflineConfig { it.copy(slmSlotOn = true) }
                                },
                            )
                        }
                        val insights = remember { repository.computeInsightsSnapshot(com.elsalin.ime.data.stats.StatsTimeRange.ALL) }
                        SettingsGroupCard {
                            AiCopilotAndPrivacyCardContent(
                                proSnapshot = proSnapshot,
                                settings = settings,
                                appLang = appLang,
                                repository = repository,
                                proGateTrigger = proGateTrigger,
                                onJumpToApiSubTab = { onSubTabSelected(AppDestinations.SUBTAB_VOICE_API) },
                                showChatContextDisclosureDialog = showChatContextDisclosureDialog,
                                jevRoutePlan = engine.resolveRoutePlan(AiTask.JEV_COPILOT, settings),
                                registrySnapshot = registrySnapshot,
                                activeDnaCount = insights.jevDnaItems.count { it.isActive },
                                jevSessionCount = insights.jevSessionCount,
                                showJevMemoryDialog = showJevMemoryDialog,
                            )(this)
                            TextButton(onClick = onNavigateToInsights) {
                                Text(tr("查看我的风格洞察", "See my style insights", "查看我的風格洞察"))
                            }
                        }
                    }
                }
            }
        }
    }

    if (showJevMemoryDialog.value) {
        JevMemoryManagementDialog(repository = repository, onDismiss = { showJevMemoryDialog.value = false })
    }
    // A gated action asks for Pro first; the action itself runs only when Pro is granted later.
    proGateTrigger.value?.let { (feature, action) ->
        ProPaywallSheet(repository = repository, source = feature, onPurchase = action, onDismiss = { proGateTrigger.value = null })
    }
}
