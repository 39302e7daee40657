/*
 * Places four backup-module toggle chips into the caller's FlowRow, for history, daily stats,
 * predictions and pinned clipboard. Checked state and counts come from the caller. Each chip
 * passes the negation of its current flag to its own callback, so the caller owns and stores the
 * state.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

/** 备份/恢复 · 模块筛选芯片流式排版 */
@Composable
internal fun FlowRowScope.ConfigBackupFilterChips(
    includeHistory: Boolean,
    historyCount: Int,
    onIncludeHistoryChange: (Boolean) -> Unit,
    includeDailyStats: Boolean,
    dailyStatsDaysCount: Int,
    onIncludeDailyStatsChange: (Boolean) -> Unit,
    includePredictions: Boolean,
    onIncludePredictionsChange: (Boolean) -> Unit,
    includePinnedClipboard: Boolean,
    pinnedClipboardCount: Int,
    onIncludePinnedClipboardChange: (Boolean) -> Unit,
) {
    // A count is shown in the label only when it is above zero; zero or negative counts give the
    // plain label.
    BackupModuleFilterChip(
        checked = includeHistory,
        label = if (historyCount > 0) {
            tr(
                "识别历史 ($historyCount)",
                "History ($historyCount)",
                "識別歷史 ($historyCount)"
            )
        } else tr("识别历史", "History", "識別歷史"),
        onCheckedChange = { onIncludeHistoryChange(!includeHistory) },
    )
    // The count here is in days: with 7, the English label reads Stats & Tokens (7d) and the
    // others end in (7天).
    BackupModuleFilterChip(
        checked = includeDailyStats,
        label = if (dailyStatsDaysCount > 0) {
            tr(
                "统计与 Token (${dailyStatsDaysCount}天)",
                "Stats & Tokens (${dailyStatsDaysCount}d)",
                "統計與 Token (${dailyStatsDaysCount}天)"
            )
        } else tr("统计与 Token", "Stats & Tokens", "統計與 Token"),
        onCheckedChange = { onIncludeDailyStatsChange(!includeDailyStats) },
    )
    // No count is passed for predictions, so this label never shows one.
    BackupModuleFilterChip(
        checked = includePredictions,
        label = tr("L2 私人连词库", "L2 Predictions", "L2 私人連詞庫"),
        onCheckedChange = { onIncludePredictionsChange(!includePredictions) },
    )
    // Follows the same count rule as history: with pinnedClipboardCount 3, the English label reads
    // Pinned Clips (3).
    BackupModuleFilterChip(
        checked = includePinnedClipboard,
        label = if (pinnedClipboardCount > 0) {
            tr(
                "置顶剪贴板 ($pinnedClipboardCount)",
                "Pinned Clips ($pinnedClipboardCount)",
                "置頂剪貼簿 ($pinnedClipboardCount)"
            )
        } else tr("置顶剪贴板", "Pinned Clips", "置頂剪貼簿"),
        onCheckedChange = { onIncludePinnedClipboardChange(!includePinnedClipboard) },
    )
}
