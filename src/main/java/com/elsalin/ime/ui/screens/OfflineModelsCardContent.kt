package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.core.offline.OfflineMode
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.OfflineModelConfig
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald

import kotlinx.coroutines.CoroutineScope

/**
 * Shows the offline mode picker, a description of the chosen mode, and a warning when routing is
 * local but the text model is off. The displayed mode always comes from offlineConfig, so a tap
 * shows only after the repository update reaches the caller.
 */
@Composable
internal fun ColumnScope.OfflineModelsCardContent(
    offlineConfig: OfflineModelConfig,
    repository: AppRepository,
    coroutineScope: CoroutineScope,
    settingsDelegate: State<AppSettings>,
    unloadAllLocalAsync: (CoroutineScope) -> Unit
) {
    // Reading through the State delegate makes this card recompose whenever settings change, not
    // only when offlineConfig does.
    val settings by settingsDelegate
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            tr("离线运行模式", "Offline Routing Mode", "離線執行模式"),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )
        OfflineModeSegmentedRow(
            offlineConfig.mode,
            { next: OfflineMode ->
                repository.updateOfflineConfig { it.copy(mode = next) }
                // Switching fully back to cloud frees any loaded local models
                if (next == OfflineMode.OFF) unloadAllLocalAsync(coroutineScope)
            },
            false
        )
        // Covers every OfflineMode with no else, so a new mode fails to compile here and in the
        // tint choice below until it is handled. tr takes Simplified Chinese, English, then
        // Traditional Chinese.
        val description = when (offlineConfig.mode) {
            OfflineMode.OFF -> tr(
                "当前完全沿用云端 BYOK 配置；已下载的离线模型仍保留在磁盘中，随时可一键开启。",
                "Uses your Cloud BYOK settings exclusively. Downloaded local models stay on disk and can be enabled anytime.",
                "目前完全沿用雲端 BYOK 設定；已下載的離線模型仍保留在磁碟中，隨時可一鍵開啟。"
            )
            OfflineMode.HYBRID -> tr(
                "混合模式（推荐）：主接管任务优先本机执行，超纲任务自动走云端。注意：「本地听音 + 云端润色」仍会将转写文本发送至你配置的云端服务。",
                "Hybrid (Recommended): Supported tasks run on device first and fall back to cloud for advanced tasks. Note: \"Local ASR + Cloud Polish\" still sends transcripts to your configured cloud API.",
                "混合模式（推薦）：主接管任務優先本機執行，進階任務自動走雲端。注意：「本地聽音 + 雲端潤色」仍會將轉寫文字發送至你設定的雲端服務。"
            )
            OfflineMode.OFFLINE_ONLY -> tr(
                "纯离线锁：严格禁止所有语音、文本、补全与端点预热出网（你在本页主动点击下载模型包除外）；当前模型不支持的任务将直接提示并拦截。",
                "Offline Lock: Strictly blocks all network egress for speech, text, completion, and warmup (except manual model downloads on this screen). Unsupported tasks are blocked with a notice.",
                "純離線鎖：嚴格禁止所有語音、文字、補全與端點預熱連網（你在本頁主動點擊下載模型包除外）；目前模型不支援的任務將直接提示並攔截。"
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = when (offlineConfig.mode) {
                // OFF and HYBRID share a neutral tint, with HYBRID slightly stronger at 0.55
                // alpha. Only OFFLINE_ONLY gets the emerald tint.
                OfflineMode.OFF -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
                OfflineMode.HYBRID -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
                OfflineMode.OFFLINE_ONLY -> TypeFreeEmerald.copy(alpha = 0.1f)
            }
        ) {
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(12.dp)
            )
        }
        // Offline routing is on but the text model is disabled
        if (!settings.llmConfig.enabled && offlineConfig.mode != OfflineMode.OFF) {
            // Shown for HYBRID and OFFLINE_ONLY only.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = TypeFreeAmber.copy(alpha = 0.1f),
                border = BorderStroke(1.dp, TypeFreeAmber.copy(alpha = 0.4f))
            ) {
                Text(
                    text = tr("文本模型未启用", "Text model is disabled", "文字模型未啟用"),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(12.dp)
                )
            }
        }
    }
}
