/*
 * Renders the speech-to-text part of the settings screen as a stateless composable. It reads every
 * value from its parameters and sends every change out through callbacks, so the caller owns the
 * settings and recomposes this with new values. A provider chip row switches between the on-device
 * engine and cloud STT providers. The local branch lists installed models, while the cloud branch
 * shows a protocol-specific notice and a model editor. Each model edit copies settings.sttConfig
 * with only the model replaced and passes the copy to onUpdateStt.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.ProviderCredential
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * isLocalAsrSelected picks the whole lower branch. activeSttPid still drives the chip highlight
 * and the suggestion lookup in the cloud branch.
 */
@Composable
internal fun SpeechEngineSettingsContent(
    isLocalAsrSelected: Boolean,
    activeSttPid: String,
    vault: Map<String, ProviderCredential>,
    installedAsrModels: List<LocalModelDescriptor>,
    onSelectLocalAsr: () -> Unit,
    onSelectSttProvider: (String) -> Unit,
    settings: AppSettings,
    onSelectLocalAsrModel: (String) -> Unit,
    onQuickDownloadLocalModel: (String) -> Unit,
    onOpenOfflineModels: () -> Unit,
    onUpdateStt: (SttConfig) -> Unit,
    fetchingSlot: ModelCapabilitySlot?,
    modelFetchErrors: Map<ModelCapabilitySlot, String>,
    onFetchModels: (ModelCapabilitySlot) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = tr("👂 听音转写引擎（边说边传 / 声学热词）", "👂 Speech Engine (Live Stream / Hotwords)", "👂 聽音轉寫引擎（邊說邊傳 / 聲學熱詞）"),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall
        )
        // The filtered provider list is computed once for this call site and reused on every
        // recomposition, because remember has no keys.
        val sttProviders = remember {
            com.elsalin.ime.data.UnifiedProviderCatalog.providers.filter { it.supportsStt }
        }
        
        // The local engine is shown as the "local_offline" chip while it is selected
        RoleProviderChipsRow(
            providers = sttProviders,
            activeProviderId = if (isLocalAsrSelected) "local_offline" else activeSttPid,
            vault = vault,
            showLocalChip = true,
            hasLocalModels = installedAsrModels.isNotEmpty(),
            onSelectLocal = onSelectLocalAsr,
            onSelectProvider = onSelectSttProvider
        )

        // In the local branch the cloud notices and model fields are not shown, so sttConfig is
        // not edited from here. The installed-model list and selectedAsrModelId come from
        // offlineConfig instead.
        if (isLocalAsrSelected) {
            LocalRoleModelSelectorPanel(
                title = tr("已下载的本机听音模型", "Installed Local ASR Models", "已下載的本機聽音模型"),
                models = installedAsrModels,
                selectedModelId = settings.offlineConfig.selectedAsrModelId,
                emptyTitle = tr("尚未下载本机听音模型", "No Local ASR Model Downloaded", "尚未下載本機聽音模型"),
                emptyDesc = tr("推荐 SenseVoiceSmall（226MB，0.24s 极速中英混说）", "SenseVoiceSmall recommended (~163 MB, 0.24s fast multilingual ASR)", "推薦 SenseVoiceSmall（226MB，0.24s 極速中英混說）"),
                downloadSuggestionId = "asr_sensevoice_small",
                downloadBtnText = tr("一键下载", "Download", "一鍵下載"),
                onSelectModel = onSelectLocalAsrModel,
                onQuickDownload = onQuickDownloadLocalModel,
                onOpenOfflineModels = onOpenOfflineModels
            )
        } else {
            // The Gemini Live check comes first in the else-if chain. With protocol
            // GEMINI_LIVE_WS, the DeepSeek notice is skipped even when activeSttPid is "deepseek".
            if (settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = TypeFreeEmerald.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, TypeFreeEmerald.copy(alpha = 0.42f))
                ) {
                    Text(
                        text = tr("Gemini Live 直接监听音频并注入，不经过本机 ASR 转写模型，也无需填写 API Key", "Gemini Live streams audio directly; no local ASR model or API key is required", "Gemini Live 直接監聽音訊並注入，不經過本機 ASR 轉寫模型，且無需填寫 API Key"),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        color = TypeFreeEmerald,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            } else if (activeSttPid == "deepseek" || com.elsalin.ime.network.EndpointResolver.isDeepSeekAsrEndpoint(settings.sttConfig.baseUrl)) {
                // This notice shows when either the provider id is "deepseek" or EndpointResolver
                // recognises sttConfig.baseUrl. A config whose URL matches therefore gets the
                // notice under any provider id.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = TypeFreeEmerald.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, TypeFreeEmerald.copy(alpha = 0.42f))
                ) {
                    Text(
                        text = tr("DeepSeek 提供大语言模型，当前无公开 ASR 语音转写接口。建议在此选择 OpenAI Whisper、Volcano ASR 或 DashScope 提供语音转写。", "DeepSeek provides LLMs and currently has no public ASR endpoint. Use OpenAI Whisper, Volcano ASR, or DashScope for transcription.", "DeepSeek 提供大語言模型，當前無公開 ASR 語音轉寫介面。建議在此選擇 OpenAI Whisper、Volcano ASR 或 DashScope 提供語音轉寫。"),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        color = TypeFreeEmerald,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Suggestions come first from the catalog's per-provider map keyed by activeSttPid.
            // Only when that id has no entry does it fall back to the list for the current preset
            // and protocol.
            val sttSuggested = com.elsalin.ime.data.UnifiedProviderCatalog.sttSuggestedModelsByProvider[activeSttPid]
                ?: ApiConfigBackupHelper.sttModelSuggestions(settings.sttConfig.presetId, settings.sttConfig.protocol)
                
            // Only OPENAI_HTTP gets the editor with remote model fetching. Every other protocol,
            // GEMINI_LIVE_WS included, gets a plain text field plus suggestion chips.
            if (settings.sttConfig.protocol == SttProtocol.OPENAI_HTTP) {
                ProviderModelFieldSection(
                    model = settings.sttConfig.model,
                    onModelChange = remember(onUpdateStt, settings) { { value -> onUpdateStt(settings.sttConfig.copy(model = value)) } },
                    modelLabel = tr("听音模型名称 (Model)", "Speech Model ID (Model)", "聽音模型名稱 (Model)"),
                    modelPlaceholder = "FunAudioLLM/SenseVoiceSmall",
                    modelSuggestions = sttSuggested,
                    isModelFetching = fetchingSlot == ModelCapabilitySlot.STT,
                    modelFetchError = modelFetchErrors[ModelCapabilitySlot.STT],
                    onFetchModels = remember(onFetchModels) { { onFetchModels(ModelCapabilitySlot.STT) } }
                )
            } else {
                SyncedOutlinedField(
                    value = settings.sttConfig.model,
                    onValueChange = remember(onUpdateStt, settings) { { value -> onUpdateStt(settings.sttConfig.copy(model = value)) } },
                    label = tr("流式听音模型 (Model)", "Streaming Speech Model (Model)", "串流聽音模型 (Model)"),
                    placeholder = sttSuggested.firstOrNull().orEmpty()
                )
                // A chip tap writes the model the same way typing does, so the field above shows
                // the chosen value on the next recomposition. activeModel marks the chip whose
                // text equals the current model.
                QuickModelChipsRow(
                    models = sttSuggested,
                    activeModel = settings.sttConfig.model,
                    onChipClick = remember(onUpdateStt, settings) { { model -> onUpdateStt(settings.sttConfig.copy(model = model)) } }
                )
            }
        }
    }
}
