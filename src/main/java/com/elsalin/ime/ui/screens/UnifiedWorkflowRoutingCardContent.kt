/*
 * Two overloads of a Compose card body that decide which model serves a writing role, and neither
 * keeps any state of its own. The first renders the stage-2 polish, writing and translation model.
 * It has a header with an enable switch, a row of provider chips, and then either a picker for
 * installed on-device models or a field for a remote model name. The second renders the dedicated
 * Jev model toggle and shows an animated provider section below it while the toggle is on. Every
 * edit goes out through a callback, so a change appears only after the caller passes back updated
 * settings.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.ProviderCredential
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.localai.LocalInferenceEngineRegistry
import androidx.compose.animation.AnimatedVisibility

/**
 * isLocalSlmSelected picks the lower half of the card: the on-device model panel when true, the
 * remote model-name field when false.
 */
@Composable
internal fun UnifiedWorkflowRoutingCardContent(
    isLocalSlmSelected: Boolean,
    activeLlmPid: String,
    vault: Map<String, ProviderCredential>,
    registrySnapshot: LocalModelRegistrySnapshot,
    installedSlmModels: List<LocalModelDescriptor>,
    onSelectLocalSlm: () -> Unit,
    onSelectLlmProvider: (String) -> Unit,
    settings: AppSettings,
    onSelectLocalSlmModel: (String) -> Unit,
    onQuickDownloadLocalModel: (String) -> Unit,
    onOpenOfflineModels: () -> Unit,
    onUpdateLlm: (LlmConfig) -> Unit,
    fetchingSlot: ModelCapabilitySlot?,
    modelFetchErrors: Map<ModelCapabilitySlot, String?>,
    onFetchModels: (ModelCapabilitySlot) -> Unit
) {
    // The outer column stacks the header, the chip row and the chosen section, with 10.dp between
    // each.
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // SpaceBetween keeps the switch at the right edge, and CenterVertically lines it up with
        // the middle of the two-line text block.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // weight(1f) gives this text column the width the switch leaves free, so a long title
            // or subtitle wraps rather than crowding the switch.
            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                Text(tr("🧠 二阶段语义润色 & 写作快译模型", "🧠 Stage-2 Polish, Writing & Translation LLM", "🧠 二階段語義潤飾 & 寫作快譯模型"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // The branches are checked in order, so an enabled LLM wins even under Gemini
                // Live. For example, enabled=false with protocol GEMINI_LIVE_WS gives the second
                // message, and any other protocol gives the third.
                val subtitle = when {
                    settings.llmConfig.enabled -> tr("日常口述也会经过该模型按应用语气深度润色", "Dictation transcripts are polished by this model using your app-aware tone style", "日常口述也會經過該模型按應用語氣深度潤飾")
                    settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS -> tr("日常口述由 Gemini Live 单阶直出；帮我写/快译自动用下方模型", "Dictation outputs directly from Gemini Live; Help Write & Translate use the model below", "日常口述由 Gemini Live 單階直出；幫我寫/快譯自動用下方模型")
                    else -> tr("日常口述直出原始识别词；仅帮我写/编辑/快译调用下方模型", "Dictation outputs raw speech transcripts; only Help Write, Edit & Translate call the model below", "日常口述直出原始識別詞；僅幫我寫/編輯/快譯呼叫下方模型")
                }
                Text(text = subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // The switch sends a copy of llmConfig with only enabled changed. Because checked
            // reads settings, it flips only once the caller stores that copy.
            Switch(checked = settings.llmConfig.enabled, onCheckedChange = { onUpdateLlm(settings.llmConfig.copy(enabled = it)) })
        }

        // remember has no keys, so the provider list is filtered once and reused for as long as
        // this card stays composed.
        val llmProviders = remember { UnifiedProviderCatalog.providers.filter { it.supportsLlm } }
        // "local_offline" stands in as the active id, so the local chip is highlighted whenever
        // local mode is selected. The chip is shown if the engine is available or any model is
        // installed, while hasLocalModels depends only on installed models.
        RoleProviderChipsRow(
            providers = llmProviders,
            activeProviderId = if (isLocalSlmSelected) "local_offline" else activeLlmPid,
            vault = vault,
            showLocalChip = registrySnapshot.slmEngineAvailable || installedSlmModels.isNotEmpty(),
            hasLocalModels = installedSlmModels.isNotEmpty(),
            onSelectLocal = onSelectLocalSlm,
            onSelectProvider = onSelectLlmProvider
        )

        if (isLocalSlmSelected) {
            // If the registry has no downloadable source for this id, downloadSuggestionId becomes
            // null, so the panel gets no quick-download target.
            val hasDownloadableSlmSource = LocalInferenceEngineRegistry.hasDownloadableSlmSource("slm_core_0_8b")
            // The panel lists only installed models and takes its selection from offlineConfig
            // rather than llmConfig.
            LocalRoleModelSelectorPanel(
                title = tr("已就绪的端侧净写模型", "Installed Local Text Models", "已就緒的端側淨寫模型"),
                models = installedSlmModels,
                selectedModelId = settings.offlineConfig.selectedSlmModelId,
                emptyTitle = tr("尚未下载本机净写模型", "No Local Text Model Downloaded", "尚未下載本機淨寫模型"),
                emptyDesc = tr("推荐轻巧净写版（0.8B，官方底座 + 12MB 精调权重）", "0.8B Compact Clean-Write recommended (base GGUF + 12 MB fine-tuned weights)", "推薦輕巧淨寫版（0.8B，官方底座 + 12MB 精調權重）"),
                downloadSuggestionId = if (hasDownloadableSlmSource) "slm_core_0_8b" else null,
                downloadBtnText = tr("一键下载 0.8B", "Get 0.8B", "一鍵下載 0.8B"),
                onSelectModel = onSelectLocalSlmModel,
                onQuickDownload = onQuickDownloadLocalModel,
                onOpenOfflineModels = onOpenOfflineModels
            )
        } else {
            // Suggestions are looked up by the active provider id first. Only when the catalog has
            // no entry for that id are they derived from llmConfig.presetId instead.
            val suggestedModels = UnifiedProviderCatalog.llmSuggestedModelsByProvider[activeLlmPid] ?: ApiConfigBackupHelper.llmModelSuggestions(settings.llmConfig.presetId)
            // Typing a model name sends a copy of llmConfig with only model changed. The spinner
            // shows only when fetchingSlot is LLM, so a fetch for another slot leaves this field
            // idle. A missing map key yields a null error.
            ProviderModelFieldSection(
                model = settings.llmConfig.model,
                onModelChange = { onUpdateLlm(settings.llmConfig.copy(model = it)) },
                modelLabel = tr("润色 / 写作 / 翻译模型 (Model)", "Polish / Writing / Translation Model", "潤飾 / 寫作 / 翻譯模型 (Model)"),
                modelPlaceholder = "gemini-3.5-flash-lite",
                modelSuggestions = suggestedModels,
                isModelFetching = fetchingSlot == ModelCapabilitySlot.LLM,
                modelFetchError = modelFetchErrors[ModelCapabilitySlot.LLM],
                onFetchModels = { onFetchModels(ModelCapabilitySlot.LLM) }
            )
        }
    }
}

/**
 * Jev 军师专用模型面板：
 * - 开关控制是否为 Jev 单独指定模型
 * - 开启后展开服务商与模型配置内容
 */
@Composable
internal fun UnifiedWorkflowRoutingCardContent(
    settings: AppSettings,
    onToggleJevDedicated: (Boolean) -> Unit,
    activeJevPid: String,
    vault: Map<String, ProviderCredential>,
    onSelectJevProvider: (String) -> Unit,
    onUpdateJev: (LlmConfig) -> Unit,
    fetchingSlot: ModelCapabilitySlot?,
    modelFetchErrors: Map<ModelCapabilitySlot, String>,
    onFetchModels: (ModelCapabilitySlot) -> Unit
) {
    // The outer column stacks the header row above the collapsible section, with 10.dp between
    // them.
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The header uses the same layout as the polish card's header, so both toggles line up at
        // the right edge.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all width the switch does not need, so long titles
            // wrap instead of pushing the switch off the row.
            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                // The title stays the same in both states, and only the subtitle below it changes
                // with the flag.
                Text(tr("✦ Jev 军师专用模型（高情商/多模态独立路由）", "✦ Dedicated Jev Copilot Model (EQ & Vision)", "✦ Jev 軍師專用模型（高情商/多模態獨立路由）"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // The subtitle text is chosen by the same flag as the switch, so it always
                // describes the current mode; tr receives three localized variants of each
                // message.
                Text(if (settings.jevUseDedicatedModel) tr("已开启：点按『✦ 军师』时固定调用下方高智商模型（日常语音仍走极速通道）", "Enabled: Tapping ✦ Copilot routes to the flagship model below while keeping dictation on your fast lane", "已開啟：點按『✦ 軍師』時固定呼叫下方高智商模型（日常語音仍走極速通道）") else tr("默认关闭：跟随当前润色或多模态模型；开启后可单独指定旗舰模型做局势深算", "Off by default: Follows your Polish or Multimodal model; enable to assign a dedicated flagship model for strategic replies", "預設關閉：跟隨目前潤飾或多模態模型；開啟後可單獨指定旗艦模型做局勢深算"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // checked comes straight from settings, so the switch stays where it is until the
            // caller applies the new value.
            Switch(checked = settings.jevUseDedicatedModel, onCheckedChange = onToggleJevDedicated)
        }
        // When the flag is false, the section animates out and leaves the composition; turning it
        // on animates it back in.
        AnimatedVisibility(visible = settings.jevUseDedicatedModel) {
            // Everything except the flag is passed through unchanged to JevRoutingSectionContent.
            JevRoutingSectionContent(
                activeJevPid = activeJevPid,
                vault = vault,
                onSelectJevProvider = onSelectJevProvider,
                settings = settings,
                onUpdateJev = onUpdateJev,
                fetchingSlot = fetchingSlot,
                modelFetchErrors = modelFetchErrors,
                onFetchModels = onFetchModels
            )(this)
        }
    }
}
