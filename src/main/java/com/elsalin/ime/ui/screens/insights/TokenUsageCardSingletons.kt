package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr

// Hint shown when the selected time range has no recorded usage.
internal val emptyUsageHint: @Composable () -> Unit = {
    Text(
        tr(
            "当前时间范围暂无模型 Token 或语音转写记录。发起语音润色、帮我写、军师、问 AI 或下方连通性实测后，这里会自动统计真实用量。",
            "No model token or voice transcription usage in this range yet. Usage is recorded automatically when you run dictation, Help Write, Jev Copilot, Ask AI, or connectivity tests.",
            "目前時間範圍暫無模型 Token 或語音轉寫記錄。發起語音潤色、幫我寫、軍師、問 AI 或連通性實測後，這裡會自動統計真實用量。"
        ),
        modifier = Modifier.padding(14.dp),
        style = MaterialTheme.typography.bodySmall,
        lineHeight = 19.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
