/*
 * Builds the content block for the cloud-API (bring-your-own-key) option: a header row with a bold
 * title and a pill-shaped Recommended badge, then a pros line and a limitations line. Both lines
 * go through ProsConsLine, which gets a label, an accent color and body text. Each label and body
 * text is given to tr in simplified Chinese, English and traditional Chinese.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun ProviderChoiceContent() {
    // An 8.dp gap separates the header row and the two lines vertically.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr("☁️ 服务商云端 API", "☁️ Bring Your Own Key (BYOK)", "☁️ 服務商雲端 API"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The badge is built inline here with the same text styling as RecommendedBadge. It is
            // wrapped in a CircleShape Surface that gives it a pill background in
            // primaryContainer.
            Surface(
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                // This literal bypasses tr, so it stays in English in every language.
                Text(
                    "Recommended",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = TypeFreeEmerald,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        ProsConsLine(
            tr("优势", "Pros", "優勢"),
            TypeFreeEmerald,
            tr(
                "约 0.5 秒流式极速出稿，完整支持帮写、选中改写、弧形快译与 ✦ Jev 军师聊天拆招",
                "~0.5s streaming polish via Gemini / OpenAI-compatible / DeepSeek, unlocking Help Write, Voice Edit, Arc Translate & ✦ Jev Copilot.",
                "約 0.5 秒串流極速出稿，完整支援幫寫、選取改寫、弧形快譯與 ✦ Jev 軍師聊天拆招",
            ),
        )
        // The note uses the muted onSurfaceVariant color instead of the emerald used for pros, so
        // it reads as secondary.
        ProsConsLine(
            tr("局限", "Note", "注意"),
            MaterialTheme.colorScheme.onSurfaceVariant,
            tr(
                "需前往对应平台自行获取 API Key（按实际用量向服务商结算，日常使用月均仅几元）",
                "Uses your own provider API key stored encrypted on-device (Google AI Studio offers a generous free tier).",
                "需前往對應平台自行取得 API Key（金鑰加密儲存在本機）",
            ),
        )
    }
}
