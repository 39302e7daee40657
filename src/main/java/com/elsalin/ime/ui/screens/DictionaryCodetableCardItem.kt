/*
 * Renders the codetable management card for the active schema. The wrapper reads two State holders
 * and forwards their current values to the card. The card keeps its expand flags and one shared
 * feedback message, then hands most of them to a section object whose Content() draws the tools.
 * The quick-symbols editor sits in its own subsection below and reports into the same feedback
 * message.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.elsalin.core.ime.profile.SchemaProfile
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.ime.engine.RimeDeploymentState

/**
 * Reading settings.value and rimeDeployState.value here ties recomposition of this item to changes
 * in either state.
 */
@Composable
internal fun LazyItemScope.DictionaryCodetableCardItem(
    repository: AppRepository,
    activeProfile: SchemaProfile,
    isCodetableMode: Boolean,
    settings: State<AppSettings>,
    rimeDeployState: State<RimeDeploymentState>
) {
    CodetableAdvancedManagementCard(
        repository, settings.value,
        activeProfile, rimeDeployState.value, isCodetableMode
    )
}

/**
 * The codetable tools of the active schema (presets, phrases, sub-dictionaries, pin/block rules, quick symbols)
 * behind one expandable card, with a shared feedback line.
 */
@Composable
internal fun CodetableAdvancedManagementCard(
    repository: AppRepository,
    settings: AppSettings,
    activeProfile: SchemaProfile,
    deployState: RimeDeploymentState,
    isCodetableMode: Boolean,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Taken from the app-wide singleton, so every card works on the same data manager as the rest
    // of the app.
    val manager = com.elsalin.ime.TypeFreeApp.instance.rimeDataManager
    // Collected as State and passed on unread, so the section can react when the metadata version
    // changes.
    val metadataVersion = manager.metadataVersion.collectAsState()
    // Saved across configuration changes. isCodetableMode only sets the value on first
    // composition, so a later change of mode does not reopen or close the card.
    val expanded = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(isCodetableMode) }
    // The inner flags use plain remember, so they reset to collapsed after a configuration change,
    // unlike the outer flag.
    val presetsExpanded = remember { mutableStateOf(false) }
    val phrasesExpanded = remember { mutableStateOf(false) }
    val subDictsExpanded = remember { mutableStateOf(false) }
    val shadowExpanded = remember { mutableStateOf(false) }
    val quickSymbolsExpanded = remember { mutableStateOf(false) }
    // Null means no message. The Boolean is the success flag and the String is the text to show.
    val feedbackMessage = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    SettingsGroupCard {
        LocalizedExpandableSubsection(
            title = com.elsalin.ime.i18n.tr("码表高级管理", "Codetable management", "碼表進階管理"),
            subtitle = activeProfile.displayName.ifBlank { activeProfile.schemaId },
            expanded = expanded.value,
            onToggle = { expanded.value = !expanded.value },
        ) {
            // The row gets the holder itself, not only the unpacked success flag and text.
            feedbackMessage.value?.let { (ok, text) -> CodetableFeedbackRow(ok, text, feedbackMessage) }
            // The tool section fades in and out with the outer flag. The quick-symbols block below
            // uses a plain if instead, so it appears without animation.
            androidx.compose.animation.AnimatedVisibility(visible = expanded.value) {
                with(
                    LocalizedCodetableAdvancedManagementCardSection(
                        context = context,
                        manager = manager,
                        schemaId = activeProfile.schemaId,
                        repository = repository,
                        deployState = deployState,
                        isDeploying = deployState is RimeDeploymentState.Deploying,
                        metadataVersion = metadataVersion,
                        presetsExpanded = presetsExpanded,
                        phrasesExpanded = phrasesExpanded,
                        subDictsExpanded = subDictsExpanded,
                        shadowExpanded = shadowExpanded,
                        feedbackMessage = feedbackMessage,
                    ),
                ) { Content() }
            }
            // The quick-symbols flag is kept here and not handed to the section object, so this
            // subsection is built apart from Content().
            if (expanded.value) {
                LocalizedExpandableSubsection(
                    title = com.elsalin.ime.i18n.tr("快符映射 (quick_symbols.yaml)", "Quick Symbols (quick_symbols.yaml)", "快符映射 (quick_symbols.yaml)"),
                    subtitle = activeProfile.schemaId,
                    expanded = quickSymbolsExpanded.value,
                    onToggle = { quickSymbolsExpanded.value = !quickSymbolsExpanded.value },
                ) {
                    // Writes into the same holder as the section, so a newer message from either
                    // place replaces the one shown.
                    QuickSymbolsEditorSection(context, manager, activeProfile.schemaId) { ok, msg -> feedbackMessage.value = ok to msg }
                }
            }
        }
    }
}
