/*
 * Builds the Jev copilot routing controls from the shared settings state: provider chips, a model
 * ID field with suggestions, and a thinking mode selector. Edits never change settings directly;
 * each goes out through onUpdateJev as a copy of settings.jevLlmConfig with one field replaced,
 * and the caller must feed the new settings back in.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.ProviderCredential
import com.elsalin.ime.data.ThinkingMode
import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.i18n.tr

// Body of the animated Jev copilot section: provider chips, model field and thinking mode selector.
internal class JevRoutingSectionContent(
    private val activeJevPid: String,
    private val vault: Map<String, ProviderCredential>,
    private val onSelectJevProvider: (String) -> Unit,
    private val settings: AppSettings,
    private val onUpdateJev: (LlmConfig) -> Unit,
    private val fetchingSlot: ModelCapabilitySlot?,
    private val modelFetchErrors: Map<ModelCapabilitySlot, String>,
    private val onFetchModels: (ModelCapabilitySlot) -> Unit
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope
    ) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keyed on nothing, so the LLM-capable provider list is filtered once and kept for as
            // long as this call stays in the composition.
            val llmProviders = remember { UnifiedProviderCatalog.providers.filter { it.supportsLlm } }
            RoleProviderChipsRow(llmProviders, activeJevPid, vault) { onSelectJevProvider(it) }
            val llmSuggestions = UnifiedProviderCatalog.jevSuggestedModelsByProvider[activeJevPid]
            // Suggestions fall back in order: Jev-specific models for the active provider, then
            // general LLM models for that provider, then the helper's list for the current
            // presetId.
            val jevModelSuggestions = llmSuggestions ?: (UnifiedProviderCatalog.llmSuggestedModelsByProvider[activeJevPid] ?: ApiConfigBackupHelper.llmModelSuggestions(settings.jevLlmConfig.presetId))
            // Keyed on settings so the lambda copies the latest jevLlmConfig; a stale capture
            // would overwrite newer edits with old field values.
            val onModelChange = remember(onUpdateJev, settings) { { nextModel: String -> onUpdateJev(settings.jevLlmConfig.copy(model = nextModel)) } }
            // The busy state shows only while the JEV_COPILOT slot is being fetched, and the error
            // is null when that slot has no entry.
            ProviderModelFieldSection(settings.jevLlmConfig.model, onModelChange, tr("Jev 军师专用模型 (Model)", "Jev Copilot Model ID", "Jev 軍師專用模型 (Model)"), "gemini-3.8-flash / deepseek-chat", jevModelSuggestions, fetchingSlot == ModelCapabilitySlot.JEV_COPILOT, modelFetchErrors[ModelCapabilitySlot.JEV_COPILOT], remember(onFetchModels) { { onFetchModels(ModelCapabilitySlot.JEV_COPILOT) } })
            val onThinkingModeChange = remember(onUpdateJev, settings) { { mode: ThinkingMode -> onUpdateJev(settings.jevLlmConfig.copy(thinkingMode = mode)) } }
            ThinkingModeSelectorSection(settings.jevLlmConfig.thinkingMode, onThinkingModeChange)
        }
    }
}
