/*
 * Builds the Voice & AI tab. Each composition it reads the settings flow, the local model registry
 * snapshot and the Pro snapshot, and on first composition only it reads the device RAM tier.
 * Per-screen UI state lives in remembered MutableStates that are handed down to the child panes,
 * which fill them in. A three-button header picks the sub-tab. The styles pane sits outside the
 * scrolling column, and the offline models screen replaces the column's content whenever its flag
 * is set. Edits go through repository.updateSettings or updateOfflineConfig, so the settings flow
 * emits again and recomposes the screen. The consent, memory, model-picker and paywall dialogs are
 * drawn after the main column, each shown while its state is true or non-null.
 */
package com.elsalin.ime.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.DiscoveredModelItem
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.ModelProbeResult
import com.elsalin.ime.data.MultimodalProtocol
import com.elsalin.ime.data.ProviderCredential
import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.localai.DeviceRamTierResolver
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.network.PipelineExecutionResult
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.pro.ProPaywallSheet
import com.elsalin.ime.ui.AppDestinations
import kotlinx.coroutines.launch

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
    // Context is used for the RAM snapshot, for clipboard reads and writes, and by runApiTest.
    val context = LocalContext.current
    val appLang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    // The State object is kept as well as its value because StylesAndAppRulesPane,
    // OfflineModelsScreen, ApiSettingsScreenBody and runApiTest receive it, so they can read the
    // newest settings rather than this composition's copy.
    val settingsState = repository.settings.collectAsState()
    val settings = settingsState.value
    // The registry comes from the app singleton, and its snapshot flow is collected so install
    // changes recompose the screen.
    val registry = TypeFreeApp.instance.localModelRegistry
    val registrySnapshot = registry.snapshot.collectAsState().value
    // This value is not remembered, so it is resolved again from settings on every recomposition.
    val proSnapshot = ProEntitlementManager.resolveSnapshot(settings)
    // With no remember key, the memory snapshot is taken once per lifetime of this composable, and
    // a RAM change while it is shown is not seen.
    val ramTier = remember { DeviceRamTierResolver.resolveRamTierFromBytes(DeviceRamTierResolver.snapshotMemory(context).totalRamBytes) }

    // While true, the offline models screen covers whichever sub-tab is selected, including the
    // styles tab. Every header button sets it back to false before switching.
    val showOfflineModelsScreen = remember { mutableStateOf(false) }
    // A request from Home or the setup card opens the model list once.
    LaunchedEffect(openOfflineModels) {
        // The flag is set before the request is consumed. Consuming lets the caller reset
        // openOfflineModels to false, so the effect's key changes and a later request can open the
        // list again.
        if (openOfflineModels) {
            showOfflineModelsScreen.value = true
            onConsumeOpenOfflineModels()
        }
    }
    // Holds the paywall source name and the action to run on purchase. Setting it non-null shows
    // ProPaywallSheet at the bottom of this function, and dismissing the sheet clears it.
    val proGateTrigger = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val showChatContextDisclosureDialog = remember { mutableStateOf(false) }
    val showJevMemoryDialog = remember { mutableStateOf(false) }

    // API sub-tab state.
    val selectedVaultProviderId = remember { mutableStateOf(UnifiedProviderCatalog.inferLlmProviderId(settings.llmConfig)) }
    // Shared with ApiSettingsScreenBody. It names the slot whose model list is being fetched, or
    // null when no fetch is running.
    val fetchingSlot = remember { mutableStateOf<ModelCapabilitySlot?>(null) }
    // Fetch error text keyed by slot, so an error on one slot does not replace the error of
    // another.
    val modelFetchErrors = remember { mutableStateOf<Map<ModelCapabilitySlot, String>>(emptyMap()) }
    // Set by runApiTest. When non-null, the test card shows its finalOutput, its metrics and a
    // button that copies its diagnosticLog.
    val testSuccessResult = remember { mutableStateOf<PipelineExecutionResult?>(null) }
    // Shown in the error colour in the test card whenever it is non-null, independently of
    // testSuccessResult.
    val testErrorMessage = remember { mutableStateOf<String?>(null) }
    // One list shared by all slots. The picker dialog lists whatever was stored last, whichever
    // slot it is opened for.
    val discoveredModels = remember { mutableStateOf<List<DiscoveredModelItem>>(emptyList()) }
    // A non-null value opens the model picker for that slot. Choosing a row or pressing Close
    // resets it to null.
    val pickerDialogSlot = remember { mutableStateOf<ModelCapabilitySlot?>(null) }
    // Disables the test button while it is true, so the button cannot launch a second run during a
    // test.
    val isTestingApi = remember { mutableStateOf(false) }
    // Handed to runApiTest along with copiedDiagLog.
    val copiedTestResult = remember { mutableStateOf(false) }
    // Set to true when the diagnostic log is copied, which switches the label drawn by
    // CopiedLogLabel.
    val copiedDiagLog = remember { mutableStateOf(false) }
    // The default sample text for the live test. It lasts only as long as this composable stays in
    // composition.
    val testInput = remember { mutableStateOf("the quick brown fox jumps") }

    // The header row stays fixed, and the content below it changes with the sub-tab and the
    // offline-models flag.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each label's index is sent as the sub-tab id and compared with selectedSubTab, so
            // the order of this list must match the AppDestinations.SUBTAB_VOICE_* values.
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
            // The pane receives the settings State rather than a plain value, like the other
            // panes.
            StylesAndAppRulesPane(repository = repository, settingsState = settingsState)
        } else Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // This branch wins over every sub-tab. Its onBack only clears the flag, which returns
            // to the sub-tab that was selected before.
            if (showOfflineModelsScreen.value) {
                OfflineModelsScreen(
                    repository, settingsState, registry, registrySnapshot, ramTier, proSnapshot, appLang, context, scope,
                    onBack = { showOfflineModelsScreen.value = false },
                )
            } else {
                // SUBTAB_VOICE_API has its own branch. Every other index, including any unexpected
                // value, falls through to the copilot and privacy content.
                when (selectedSubTab) {
                    // The call builds a body object and invokes it at once with the trailing ().
                    // It receives this ColumnScope and writes into the shared state holders
                    // declared above.
                    AppDestinations.SUBTAB_VOICE_API -> { ApiSettingsScreenBody(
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
                        // Key vault of the provider picked on the routing card; every edit is saved at once.
                        val vault = UnifiedProviderCatalog.hydrateVaultFromSettings(settings)
                        // The id "local_offline" switches the vault card to its offline form, and
                        // every other id shows that provider's credential.
                        val vaultId = selectedVaultProviderId.value
                        // Only installed models are offered. The card's boolean argument is true
                        // when at least one ASR or SLM model is installed.
                        val installedAsr = OfflineModelCatalog.asrModels.filter { registrySnapshot.isInstalled(it.id) }
                        val installedSlm = OfflineModelCatalog.slmModels.filter { registrySnapshot.isInstalled(it.id) }
                        SettingsGroupCard {
                            // When the vault has no entry for the id, an empty
                            // ProviderCredential(vaultId) is shown. The paste callback yields an
                            // empty string when there is no clipboard service, no clip or no text.
                            UnifiedProviderVaultCardContent(
                                vaultId == "local_offline", settings.offlineConfig, installedAsr, installedSlm, registrySnapshot, appLang,
                                installedAsr.isNotEmpty() || installedSlm.isNotEmpty(),
                                isPureOfflineLocked = settings.offlineConfig.mode == OfflineMode.OFFLINE_ONLY,
                                onUnlockPureOffline = { repository.updateOfflineConfig { it.copy(mode = OfflineMode.HYBRID) } },
                                onActivatePureOffline = { repository.updateOfflineConfig { it.copy(mode = OfflineMode.OFFLINE_ONLY) } },
                                onOpenOfflineModels = { showOfflineModelsScreen.value = true },
                                selectedSpec = UnifiedProviderCatalog.specFor(vaultId),
                                selectedCred = vault[vaultId] ?: ProviderCredential(vaultId),
                                onUpdateCredential = { cred -> repository.updateSettings { UnifiedProviderCatalog.updateProviderCredential(it, cred) } },
                                onPasteClipboard = { (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()?.trim().orEmpty() },
                                activePrimaryProviderId = UnifiedProviderCatalog.inferSttProviderId(settings.sttConfig),
                                isLlmEnabled = settings.llmConfig.enabled,
                                activeLlmProviderId = UnifiedProviderCatalog.inferLlmProviderId(settings.llmConfig),
                                hasConfiguredStt = UnifiedProviderCatalog.hasConfiguredSttCredential(settings.sttConfig),
                                vault = vault,
                                onApplyQuickSetup = { id, keep -> repository.updateSettings { UnifiedProviderCatalog.applyQuickProviderSetup(it, id, keep) } },
                                isSelectedReady = UnifiedProviderCatalog.isCredentialReady(vaultId, vault[vaultId]),
                            )
                        }
                        // API live test: a sample transform through the chosen providers, with its result and diagnostics.
                        SettingsGroupCard {
                            // The field edits only local state, and runApiTest reads the same
                            // State when it runs.
                            OutlinedTextField(value = testInput.value, onValueChange = { testInput.value = it }, modifier = Modifier.fillMaxWidth())
                            // The run is launched in the screen's coroutine scope, so leaving the
                            // screen cancels it. runApiTest receives the state holders it updates.
                            Button(enabled = !isTestingApi.value, onClick = {
                                scope.launch { runApiTest(repository, context, engine, appLang, isTestingApi, testErrorMessage, testSuccessResult, copiedTestResult, copiedDiagLog, settingsState, testInput) }
                            }) { Text(if (isTestingApi.value) tr("测试中…", "Testing…", "測試中…") else tr("运行 API 实测", "Run API test", "執行 API 實測")) }
                            // This is shown next to a success result if both are set, and
                            // runApiTest decides which one it clears.
                            testErrorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                            testSuccessResult.value?.let { res ->
                                Text(res.finalOutput)
                                LocalMetricsText(res)
                                // The diagnostic log is copied under the clip label "api_test",
                                // and copiedDiagLog stays true until something resets it.
                                TextButton(onClick = { writeToClipboard(context, "api_test", res.diagnosticLog); copiedDiagLog.value = true }) { CopiedLogLabel(copiedDiagLog.value) }
                            }
                        }
                    }
                    else -> {
                        // The selected model ids are looked up in the catalog for display, whether
                        // or not the models are installed.
                        val offline = settings.offlineConfig
                        val asrModel = OfflineModelCatalog.findById(offline.selectedAsrModelId)
                        val slmModel = OfflineModelCatalog.findById(offline.selectedSlmModelId)
                        SettingsGroupCard {
                            // A slot counts as effective only when it is switched on and its
                            // selected model is installed. A selected but missing model makes it
                            // not effective.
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
                        // Keyed on the memory dialog flag, so the snapshot over StatsTimeRange.ALL
                        // is computed again when that dialog opens or closes, picking up memory
                        // edits. Otherwise it is reused across recompositions.
                        val insights = remember(showJevMemoryDialog.value) { repository.computeInsightsSnapshot(com.elsalin.ime.data.stats.StatsTimeRange.ALL) }
                        SettingsGroupCard {
                            // Like ApiSettingsScreenBody, this builds an object and invokes it,
                            // here with this ColumnScope. It can set proGateTrigger, the consent
                            // flag and the memory flag declared above.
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
                            // Leaves this tab through the callback, and the tab itself keeps no
                            // state about it.
                            TextButton(onClick = onNavigateToInsights) {
                                Text(tr("查看我的风格洞察", "See my style insights", "查看我的風格洞察"))
                            }
                        }
                    }
                }
            }
        }
    }

    // Reading the chat asks once for consent; agreeing saves it and turns the reading on.
    if (showChatContextDisclosureDialog.value) {
        // Dismissing or choosing "not now" only closes the dialog. Only the confirm button stores
        // consent, and it turns reading on in the same settings update.
        AlertDialog(
            onDismissRequest = { showChatContextDisclosureDialog.value = false },
            text = { PrivacyNoteText() },
            confirmButton = {
                TextButton(onClick = {
                    repository.updateSettings { it.copy(chatContextDisclosureAccepted = true, chatContextReplyEnabled = true) }
                    showChatContextDisclosureDialog.value = false
                }) { AgreeAndEnableLabel() }
            },
            dismissButton = { TextButton(onClick = { showChatContextDisclosureDialog.value = false }) { NotNowLabel() } },
        )
    }
    // Closing this dialog flips the flag, which is also the key that refreshes the insights counts
    // on the copilot card.
    if (showJevMemoryDialog.value) {
        JevMemoryManagementDialog(repository = repository, onDismiss = { showJevMemoryDialog.value = false })
    }
    // A fetched model list opens the picker for its slot; tapping a row takes that model.
    pickerDialogSlot.value?.let { slot ->
        val probeResults = remember(slot) { mutableStateOf<Map<String, ModelProbeResult>>(emptyMap()) }
        // The probe results and in-flight ids are remembered per slot, so opening the picker for
        // another slot starts with empty maps.
        val probingIds = remember(slot) { mutableStateOf<Set<String>>(emptySet()) }
        // The when is exhaustive over the four slots. It takes the endpoint, key and currently
        // chosen model from that slot's own config.
        val (baseUrl, apiKey, current) = when (slot) {
            ModelCapabilitySlot.STT -> Triple(settings.sttConfig.baseUrl, settings.sttConfig.apiKey, settings.sttConfig.model)
            ModelCapabilitySlot.LLM -> Triple(settings.llmConfig.baseUrl, settings.llmConfig.apiKey, settings.llmConfig.model)
            ModelCapabilitySlot.MULTIMODAL -> Triple(settings.multimodalConfig.baseUrl, settings.multimodalConfig.apiKey, settings.multimodalConfig.model)
            ModelCapabilitySlot.JEV_COPILOT -> Triple(settings.jevLlmConfig.baseUrl, settings.jevLlmConfig.apiKey, settings.jevLlmConfig.model)
        }
        // Only the multimodal slot uses its own protocol and thinking mode. The other slots use
        // OPENAI_AUDIO_CHAT and the LLM config's thinking mode.
        val multimodal = slot == ModelCapabilitySlot.MULTIMODAL
        // Dismissing outside the dialog and pressing Close both just clear pickerDialogSlot,
        // without changing settings.
        AlertDialog(
            onDismissRequest = { pickerDialogSlot.value = null },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Every discovered model becomes one tappable row, whichever slot the list was
                    // fetched for.
                    discoveredModels.value.forEach { item ->
                        Box(Modifier.clickable {
                            // Only the model field of the slot's config is replaced with item.id,
                            // and the base URL and key stay as they are.
                            repository.updateSettings {
                                when (slot) {
                                    ModelCapabilitySlot.STT -> it.copy(sttConfig = it.sttConfig.copy(model = item.id))
                                    ModelCapabilitySlot.LLM -> it.copy(llmConfig = it.llmConfig.copy(model = item.id))
                                    ModelCapabilitySlot.MULTIMODAL -> it.copy(multimodalConfig = it.multimodalConfig.copy(model = item.id))
                                    ModelCapabilitySlot.JEV_COPILOT -> it.copy(jevLlmConfig = it.jevLlmConfig.copy(model = item.id))
                                }
                            }
                            // Cleared after the settings update is requested, so one tap both
                            // saves the model and closes the picker.
                            pickerDialogSlot.value = null
                        }) {
                            // The row gets the shared probe maps and the scope so it can start a
                            // probe and record the result. item.id == current marks the model
                            // already in use.
                            ProviderModelPickerItemRow(
                                probeResults.value[item.id], item.id in probingIds.value, probingIds, scope, engine, slot, baseUrl, apiKey,
                                if (multimodal) settings.multimodalConfig.protocol else MultimodalProtocol.OPENAI_AUDIO_CHAT,
                                if (multimodal) settings.multimodalConfig.thinkingMode else settings.llmConfig.thinkingMode,
                                probeResults, item, item.id == current, appLang,
                            )()
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { pickerDialogSlot.value = null }) { Text(tr("关闭", "Close", "關閉")) } },
        )
    }
    // A gated action asks for Pro first; the action itself runs only when Pro is granted later.
    proGateTrigger.value?.let { (feature, action) ->
        ProPaywallSheet(repository = repository, source = feature, onPurchase = action, onDismiss = { proGateTrigger.value = null })
    }
}
