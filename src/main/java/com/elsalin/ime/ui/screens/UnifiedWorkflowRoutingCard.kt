/*
 * Renders the routing card from the settings, route plan, registry snapshot and credential vault
 * it is given, and keeps no state of its own. The pipeline mode row comes first. Multimodal-direct
 * mode shows a single multimodal stage; any other mode shows a speech stage and a text stage. The
 * copilot section follows in every mode. Active provider ids are inferred from the stored configs
 * on each composition, and every edit is forwarded to a callback, so the caller owns all settings
 * writes.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.core.offline.RoutePlan
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.MultimodalConfig
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.ProviderCredential
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.i18n.LocalAppLanguage

/**
 * The API sub-tab's routing card: pipeline mode, then either speech + text stages or the
 * multimodal stage, then the copilot's own model. Every change goes out through the callbacks.
 */
@Composable
internal fun UnifiedWorkflowRoutingCard(
    settings: AppSettings,
    dictatePlan: RoutePlan,
    registrySnapshot: LocalModelRegistrySnapshot,
    hydratedVault: Map<String, ProviderCredential>,
    fetchingSlot: ModelCapabilitySlot?,
    modelFetchErrors: Map<ModelCapabilitySlot, String>,
    onPipelineModeChanged: (PipelineMode) -> Unit,
    onLocalAsrSelected: () -> Unit,
    onAsrModelSelected: (String) -> Unit,
    onLocalSlmSelected: () -> Unit,
    onSlmModelSelected: (String) -> Unit,
    onAsrModelDownloadRequested: (String) -> Unit,
    onShowOfflineModels: () -> Unit,
    onSttProviderSelected: (String) -> Unit,
    onLlmProviderSelected: (String) -> Unit,
    onMultimodalProviderSelected: (String) -> Unit,
    onSttEnabledChanged: (Boolean) -> Unit,
    onJevProviderSelected: (String) -> Unit,
    onSttConfigChanged: (SttConfig) -> Unit,
    onLlmConfigChanged: (LlmConfig) -> Unit,
    onMultimodalConfigChanged: (MultimodalConfig) -> Unit,
    onSecondaryLlmConfigChanged: (LlmConfig) -> Unit,
    onFetchModelsRequested: (ModelCapabilitySlot) -> Unit,
    onToggleJevDedicated: (Boolean) -> Unit,
) {
    // The language is read once and passed to the multimodal body explicitly.
    val appLang = LocalAppLanguage.current
    val offline = settings.offlineConfig
    // Any offline mode other than OFF counts as on. The local option shows as selected only when
    // its slot flag is also set.
    val localOn = offline.mode != OfflineMode.OFF
    SettingsGroupCard {
        // The call returns a composable lambda, which is invoked at once with the trailing
        // parentheses.
        WorkflowRoutingModeRow(settings, onPipelineModeChanged)()
        // Multimodal-direct replaces both the speech and text stages with one multimodal stage.
        // Its provider id comes from the multimodal config.
        if (settings.pipelineMode == PipelineMode.MULTIMODAL_DIRECT) {
            UnifiedWorkflowRoutingCardBody(
                dictatePlan = dictatePlan,
                activeMmPid = UnifiedProviderCatalog.inferMultimodalProviderId(settings.multimodalConfig),
                vault = hydratedVault,
                onSelectMultimodalProvider = onMultimodalProviderSelected,
                settings = settings,
                onUpdateMultimodal = onMultimodalConfigChanged,
                fetchingSlot = fetchingSlot,
                modelFetchErrors = modelFetchErrors,
                onFetchModels = onFetchModelsRequested,
                appLang = appLang,
            )
        } else {
            // Only ASR models from the catalog that the registry snapshot reports installed are
            // offered. The selection is local when offline mode is on and the ASR slot is enabled.
            SpeechEngineSettingsContent(
                isLocalAsrSelected = localOn && offline.asrSlotOn,
                activeSttPid = UnifiedProviderCatalog.inferSttProviderId(settings.sttConfig),
                vault = hydratedVault,
                installedAsrModels = OfflineModelCatalog.asrModels.filter { registrySnapshot.isInstalled(it.id) },
                onSelectLocalAsr = onLocalAsrSelected,
                onSelectSttProvider = onSttProviderSelected,
                settings = settings,
                onSelectLocalAsrModel = onAsrModelSelected,
                onQuickDownloadLocalModel = onAsrModelDownloadRequested,
                onOpenOfflineModels = onShowOfflineModels,
                onUpdateStt = onSttConfigChanged,
                fetchingSlot = fetchingSlot,
                modelFetchErrors = modelFetchErrors,
                onFetchModels = onFetchModelsRequested,
            )
            // The same faint divider separates each pair of sections.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f))
            // The text stage offers installed SLM models the same way, and the local choice needs
            // the SLM slot flag.
            UnifiedWorkflowRoutingCardContent(
                isLocalSlmSelected = localOn && offline.slmSlotOn,
                activeLlmPid = UnifiedProviderCatalog.inferLlmProviderId(settings.llmConfig),
                vault = hydratedVault,
                registrySnapshot = registrySnapshot,
                installedSlmModels = OfflineModelCatalog.slmModels.filter { registrySnapshot.isInstalled(it.id) },
                onSelectLocalSlm = onLocalSlmSelected,
                onSelectLlmProvider = onLlmProviderSelected,
                settings = settings,
                onSelectLocalSlmModel = onSlmModelSelected,
                onQuickDownloadLocalModel = onAsrModelDownloadRequested,
                onOpenOfflineModels = onShowOfflineModels,
                onUpdateLlm = onLlmConfigChanged,
                fetchingSlot = fetchingSlot,
                modelFetchErrors = modelFetchErrors,
                onFetchModels = onFetchModelsRequested,
            )
        }
        // This divider and the copilot section are drawn in both pipeline branches.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f))
        // The copilot's provider is inferred from its own jevLlmConfig, separate from the main LLM
        // config. Its edits go out through onSecondaryLlmConfigChanged and the dedicated-model
        // toggle.
        UnifiedWorkflowRoutingCardContent(
            settings = settings,
            onToggleJevDedicated = onToggleJevDedicated,
            activeJevPid = UnifiedProviderCatalog.inferLlmProviderId(settings.jevLlmConfig),
            vault = hydratedVault,
            onSelectJevProvider = onJevProviderSelected,
            onUpdateJev = onSecondaryLlmConfigChanged,
            fetchingSlot = fetchingSlot,
            modelFetchErrors = modelFetchErrors,
            onFetchModels = onFetchModelsRequested,
        )
    }
}
