/*
 * Shows the batch-delete warning with the number of selected hotwords, so the figure matches the
 * count on the confirm button, which reads the same set.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.elsalin.ime.i18n.tr

// Confirmation text of the batch-delete dialog.
@Composable
internal fun VoiceHotwordsDeleteMessage(
    validSelectedIds: Set<String>
) {
    Text(text = tr(
        zhCn = "确定要删除已选中的 ${validSelectedIds.size} 个热词吗？删除后无法恢复。",
        en = "Delete ${validSelectedIds.size} selected hotwords? This cannot be undone.",
        zhHant = "確定要刪除已選取的 ${validSelectedIds.size} 個熱詞嗎？刪除後無法復原。"
    ))
}
