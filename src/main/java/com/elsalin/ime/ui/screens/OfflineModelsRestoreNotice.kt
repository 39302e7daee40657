/*
 * Shows a banner saying that an imported backup turned on offline models and that they will be
 * restored once downloaded, with a Cancel button beside it. The left column holds a bold headline
 * and, when a model list is supplied, a second line naming the target mode and its models. Cancel
 * calls clearPendingOfflineRestore on the repository. The banner keeps no state of its own and
 * renders whenever it is called, so whether it appears is decided by the caller.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.tr

@Composable
internal fun OfflineModelsRestoreNotice(
    repository: AppRepository,
    modelListText: String,
    modeName: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f lets the text column fill whatever width the Cancel button leaves. The 2dp
        // spacing separates the headline from the detail line.
        Column(
            modifier = Modifier.weight(1f).padding(end = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                tr(
                    "检测到导入配置启用了离线模型，下载完成后自动恢复",
                    "Imported backup uses offline models — will auto-restore once downloaded",
                    "偵測到匯入設定啟用了離線模型，下載完成後自動恢復"
                ),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold
            )
            // isNotBlank skips the detail line for an empty or whitespace-only model list; for
            // example, a value of " " shows only the headline. modeName appears only inside this
            // line, so it is also hidden in that case.
            if (modelListText.isNotBlank()) {
                Text(
                    tr(
                        "目标配置（$modeName）：$modelListText",
                        "Target ($modeName): $modelListText",
                        "目標設定（$modeName）：$modelListText"
                    ),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        TextButton(
            onClick = { repository.clearPendingOfflineRestore() },
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
        ) {
            Text(tr("取消", "Cancel", "取消"), color = MaterialTheme.colorScheme.onSurface)
        }
    }
}
