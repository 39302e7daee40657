/*
 * Shows the placeholder message for token usage when the selected time range has no model token or
 * voice transcription records, in small muted body text.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr

@Composable
fun TokenUsageEmptyText() {
    // The explicit 19.sp lineHeight overrides the bodySmall style's spacing for this
    // multi-sentence message. The 14 dp padding sits inside whatever container calls this.
    Text(
        text = tr(
            "当前时间范围暂无模型 Token 或语音转写记录。发起语音润色、帮我写、军师或问 AI 后，这里会自动统计真实用量。",
            "No model token or voice transcription records in this range yet. Real usage appears here after using Dictate, Help Write, Jev Copilot, or Ask AI.",
            "目前時間範圍尚無模型 Token 或語音轉寫記錄。發起語音潤飾、幫我寫、軍師或問 AI 後，這裡會自動統計真實用量。"
        ),
        modifier = Modifier.padding(14.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        lineHeight = 19.sp
    )
}
