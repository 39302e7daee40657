/*
 * Body text for the reset-statistics confirmation. It puts the number of tracked days into the
 * warning and lists which data is cleared and which is kept.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.data.stats.InsightsSnapshot
import com.elsalin.ime.i18n.tr

@Composable
internal fun ResetStatsConfirmText(statsMeta: InsightsSnapshot) {
    // statsTrackedDays is inserted into all three variants, so a snapshot with 0 days shows "0".
    Text(
        text = tr(
            "确定要清零本机累计的 ${statsMeta.statsTrackedDays} 天纯数字表达统计、24 小时节律与里程碑进度吗？此操作不会影响你的识别历史、个人词典或 Jev 记忆，且无法撤销。",
            "Clear all ${statsMeta.statsTrackedDays} days of local numeric counters, 24-hour rhythm, and milestone progress? Your dictation history, personal dictionary, and Jev memory will NOT be affected. This cannot be undone.",
            "確定要清零本機累計的 ${statsMeta.statsTrackedDays} 天純數字表達統計、24 小時節律與里程碑進度嗎？此操作不會影響您的識別歷史、個人詞典或 Jev 記憶，且無法復原。"
        )
    )
}
