/*
 * Holds a composable that lays out a privacy card as a padded column with 8 dp between children: a
 * header row pairs a lock icon with a bold label, and a body text block follows below it. Every
 * visible string comes from a tr call given three variants of the same text, so the wording shown
 * depends on what tr returns rather than on any state kept here.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * Singleton holding the lambda in a val, so every reference to content gets the same composable
 * instance.
 */
internal object AccountSettingsScreenLambda19 {
    // Privacy card: lock header followed by the connection and storage notes.
    val content: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Vertical centring keeps the 16 dp icon level with the label text, and 6 dp separates
            // them.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it and read only the adjacent label.
                Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp), tint = TypeFreeEmerald)
                Text(
                    tr("自有 API 直连 · 数据仅存本机", "Direct BYOK Connection · Local-First Data", "自有 API 直連 · 資料僅存本機"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            // All three bullet paragraphs sit in one string split by newline characters, so they
            // render and wrap as a single Text; the 19 sp line height and the onSurfaceVariant
            // colour set this body apart from the bold header.
            Text(
                tr(
                    "• 自有接口直连：音频与文本由手机直接发送至你配置的 Gemini、DeepSeek、阿里云百炼、火山豆包、硅基流动或自定义网关接口，无第三方中转。\n• 本机存储：API Key、历史记录、个人词典、剪贴板与风格配置均保存在当前设备本地。\n• v3.5 主要功能：支持流式语音输入、雾凇/小鹤中文键盘、✦ Jev 军师、✍️ 帮写与选中改写、🔍 问AI、弧形快译与智能剪贴板。",
                    "• Direct API Connection: Audio and text are sent directly from your phone to your configured Gemini, OpenAI, DeepSeek, DashScope, Doubao, SiliconFlow, or custom gateway with zero middleman servers.\n• On-Device Storage: API keys, history, personal dictionary, clipboard, and tone styles stay locally on this device.\n• Key Features: Streaming voice dictation, Rime/Flypy keyboard, ✦ Jev Copilot, ✍️ Help Write & Rewrite, 🔍 Ask AI, Arc Translate, and Smart Clipboard.",
                    "• 自有介面直連：音訊與文字由手機直接傳送至你設定的 Gemini、DeepSeek、阿里雲百煉、火山豆包、矽基流動或自訂閘道介面，無第三方中轉。\n• 本機儲存：API Key、歷史記錄、個人詞典、剪貼簿與風格設定均儲存在目前裝置本機。\n• 核心功能：支援串流語音輸入、霧凇/小鶴中文鍵盤、✦ Jev 軍師、✍️ 幫寫與選取改寫、🔍 問AI、弧形快譯與智慧剪貼簿。"
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 19.sp,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
