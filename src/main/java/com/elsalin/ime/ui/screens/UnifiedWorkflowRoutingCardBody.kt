/*
 * Builds the settings card body for single-pass multimodal audio dictation: a title, an optional
 * on-device takeover notice, an explanation, provider chips and a model field. The route plan
 * decides whether the notice appears, and the notice names each local model. Provider choice and
 * model edits go up through callbacks. The card keeps no state of its own beyond remembered
 * lambdas and a filtered provider list. The model field reads fetch progress and errors keyed by
 * the MULTIMODAL slot, so fetches for other slots do not show their progress or errors here.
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
import androidx.compose.ui.unit.sp

import com.elsalin.core.offline.AsrRoute
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.core.offline.RoutePlan
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.MultimodalConfig
import com.elsalin.ime.data.ProviderCredential
import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * Needs settings and activeMmPid to agree with each other: chips highlight activeMmPid, while
 * model edits copy settings.multimodalConfig.
 */
@Composable
internal fun UnifiedWorkflowRoutingCardBody(
    dictatePlan: RoutePlan,
    activeMmPid: String,
    vault: Map<String, ProviderCredential>,
    onSelectMultimodalProvider: (String) -> Unit,
    settings: AppSettings,
    onUpdateMultimodal: (MultimodalConfig) -> Unit,
    fetchingSlot: ModelCapabilitySlot?,
    modelFetchErrors: Map<ModelCapabilitySlot, String>,
    onFetchModels: (ModelCapabilitySlot) -> Unit,
    appLang: AppLang,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(tr("🎙️ 多模态音频一步直出", "🎙️ Single-Pass Multimodal Audio", "🎙️ 多模態音訊一步直出"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // Indicator shown while on-device models take over ASR and/or polishing
        if (dictatePlan.asr is AsrRoute.Local || dictatePlan.text is TextRoute.Local) {
            // This is null when ASR is not routed locally. A model id that OfflineModelCatalog
            // cannot find is shown as its raw id, not a display name.
            val asrModelName = (dictatePlan.asr as? AsrRoute.Local)?.let { local ->
                OfflineModelCatalog.findById(local.modelId)?.let { offlineModelDisplayName(it, appLang) } ?: local.modelId
            }
            val polishModelName = (dictatePlan.text as? TextRoute.Local)?.let { local ->
                OfflineModelCatalog.findById(local.modelId)?.let { offlineModelDisplayName(it, appLang) } ?: local.modelId
            }

            // listOfNotNull drops whichever stage is not local. With only local ASR the English
            // text is just "ASR (name)". With both stages local it becomes "ASR (a) & Polish (b)",
            // and the joiner is translated as well.
            val takeoverDesc = listOfNotNull(
                asrModelName?.let { tr("听音（$it）", "ASR ($it)", "聽音（$it）") },
                polishModelName?.let { tr("润色（$it）", "Polish ($it)", "潤飾（$it）") },
            ).joinToString(tr(" 与 ", " & ", " 與 "))

            // The same emerald is used at 10% alpha for the fill and 42% for the border, so the
            // notice stands out without hiding the text.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = TypeFreeEmerald.copy(alpha = 0.10f),
                border = BorderStroke(1.dp, TypeFreeEmerald.copy(alpha = 0.42f)),
            ) {
                Text(
                    text = tr(
                        "📱 本机离线接管中：当前由本机接管 $takeoverDesc；关闭离线开关即自动恢复下方多模态云端配置（绝不清空密钥）。",
                        "📱 Local Takeover Active: $takeoverDesc currently runs on device. Turning off offline mode restores the multimodal cloud setup below (keys are never erased).",
                        "📱 本機離線接管中：目前由本機接管 $takeoverDesc；關閉離線開關即自動恢復下方多模態雲端設定（絕不清空金鑰）。",
                    ),
                    modifier = Modifier.padding(10.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelSmall,
                    lineHeight = 16.sp,
                )
            }
        }

        Text(
            tr(
                "录音结束后单次请求直接完成听音理解、语气适配与翻译（如需边说边出字，可在上方切换「实时流式」）。",
                "Processes audio, tone styling, and translation in a single request after recording ends (switch to \"Live / Dual-Stage\" above for real-time streaming).",
                "錄音結束後單次請求直接完成聽音理解、語氣適配與翻譯（如需邊說邊出字，可在上方切換「即時串流」）。",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, lineHeight = 16.sp,
        )

        // Without remember keys, the filter runs once and the list is kept across recompositions.
        val multimodalProviders = remember { UnifiedProviderCatalog.providers.filter { it.supportsMultimodal } }
        RoleProviderChipsRow(
            providers = multimodalProviders,
            activeProviderId = activeMmPid,
            vault = vault,
            onSelectProvider = onSelectMultimodalProvider,
        )

        // A per-provider entry for activeMmPid takes priority. Only when that map has no entry are
        // the suggestions built from the stored preset id and protocol.
        val suggestedModels = UnifiedProviderCatalog.multimodalSuggestedModelsByProvider[activeMmPid]
            ?: ApiConfigBackupHelper.multimodalModelSuggestions(
                settings.multimodalConfig.presetId,
                settings.multimodalConfig.protocol,
            )
        // onModelChange is keyed on settings so it copies the current multimodalConfig. A lambda
        // kept from older settings would write stale fields back along with the new model. The
        // fetch lambda always asks for the MULTIMODAL slot, and fetching shows only when
        // fetchingSlot is exactly that slot.
        ProviderModelFieldSection(
            model = settings.multimodalConfig.model,
            onModelChange = remember(onUpdateMultimodal, settings) {
                { m -> onUpdateMultimodal(settings.multimodalConfig.copy(model = m)) }
            },
            modelLabel = tr("多模态音频模型 (Model)", "Multimodal Audio Model", "多模態音訊模型 (Model)"),
            modelPlaceholder = "gemini-3.5-flash-lite",
            modelSuggestions = suggestedModels,
            isModelFetching = fetchingSlot == ModelCapabilitySlot.MULTIMODAL,
            modelFetchError = modelFetchErrors[ModelCapabilitySlot.MULTIMODAL],
            onFetchModels = remember(onFetchModels) { { onFetchModels(ModelCapabilitySlot.MULTIMODAL) } },
        )
    }
}
