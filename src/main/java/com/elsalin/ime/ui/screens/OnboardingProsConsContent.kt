/*
 * Builds the onboarding section describing the on-device offline engine: a bold title with a
 * pill-shaped badge, then two ProsConsLine rows, one for advantages in emerald and one for limits
 * in the muted onSurfaceVariant color. Most texts are passed to tr as Simplified Chinese, English
 * and Traditional Chinese wording, while the badge text comes from a string resource.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.R
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun OnboardingProsConsContent() {
    // Left-aligned stack with 8 dp between the title row and each following line.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The title and badge share one line, centered vertically so the smaller badge lines up
        // with the title text.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("📱 本机离线引擎", "📱 On-Device Offline AI", "📱 本機離線引擎"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // CircleShape rounds the badge ends into a pill; the fill is the same emerald at 14%
            // alpha, a faint tint behind the full-strength emerald text.
            Surface(shape = CircleShape, color = TypeFreeEmerald.copy(alpha = 0.14f)) {
                Text(stringResource(R.string.onboarding_pros_badge), modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = TypeFreeEmerald, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
            }
        }
        ProsConsLine(tr("优势", "Pros", "優勢"), TypeFreeEmerald, tr("免注册填 Key、永久免费、断网可用，录音与文字 100% 不出手机", "Zero sign-up, works offline in airplane mode (Moonshine / Whisper / SenseVoice + Qwen 0.8B); audio never leaves your device.", "免註冊填 Key、永久免費、斷網可用，錄音與文字 100% 不出手機"))
        // The muted color sets the limits line apart from the emerald pros line above it.
        ProsConsLine(tr("局限", "Note", "注意"), MaterialTheme.colorScheme.onSurfaceVariant, tr("需下载约 163MB~680MB 模型包；长难句改写、外语互译与 ✦ 军师深度分析弱于云端大模型", "Downloads ~163MB–680MB once (more models like Moonshine & Whisper available in Model Hub); cloud LLMs remain stronger for deep rewrites & Copilot.", "需下載約 163MB~680MB 模型包；長難句改寫、外語互譯與 ✦ 軍師深度分析弱於雲端大模型"))
    }
}
