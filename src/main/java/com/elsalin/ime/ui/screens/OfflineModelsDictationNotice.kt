/*
 * Shows a one-row notice that dictation polish is switched off, with an Enable button that turns
 * it back on through the repository. The message sits on the left and the button sits at the right
 * end of the row.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.tr

@Composable
internal fun OfflineModelsDictationNotice(repository: AppRepository) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the message all the width the button leaves, so a long translation wraps
        // instead of pushing the button out of the row. tr receives simplified Chinese, English
        // and traditional Chinese versions of the same text.
        Text(
            tr(
                "听写润色开关当前已关闭，语音听写将仅做转写直出（不影响主动改写/补全）",
                "Dictation Polish is off — dictation outputs raw transcripts (Voice Edit & Completion still work)",
                "聽寫潤飾開關目前已關閉，語音聽寫將僅做轉寫直出（不影響主動改寫/補全）"
            ),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f).padding(end = 8.dp)
        )
        // The click passes updateSettings a transform that copies the current settings, changing
        // only llmConfig.enabled to true, so every other llmConfig field keeps its value.
        TextButton(
            onClick = { repository.updateSettings { it.copy(llmConfig = it.llmConfig.copy(enabled = true)) } },
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        ) {
            Text(tr("前往开启", "Enable", "前往開啟"), color = MaterialTheme.colorScheme.onSurface)
        }
    }
}
