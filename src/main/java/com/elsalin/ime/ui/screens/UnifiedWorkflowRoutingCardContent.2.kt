/*
 * Renders a settings card whose switch decides whether Jev gets a dedicated model, with a subtitle
 * that changes with that choice. The card holds no state of its own: the switch and the expanding
 * section both read settings.jevUseDedicatedModel, and a toggle only reports the new value through
 * onToggleJevDedicated. The card visibly changes only after the caller updates settings and
 * recomposes with them.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.ProviderCredential
import com.elsalin.ime.i18n.tr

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
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all width the switch does not need, so long titles
            // wrap instead of pushing the switch off the row.
            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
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
            // Everything except the flag is passed through unchanged to JevDedicatedModelContent.
            JevDedicatedModelContent(
                activeJevPid = activeJevPid,
                vault = vault,
                onSelectJevProvider = onSelectJevProvider,
                settings = settings,
                onUpdateJev = onUpdateJev,
                fetchingSlot = fetchingSlot,
                modelFetchErrors = modelFetchErrors,
                onFetchModels = onFetchModels
            )
        }
    }
}
