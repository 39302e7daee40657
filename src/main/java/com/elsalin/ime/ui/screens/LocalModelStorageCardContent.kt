/*
 * Lays out the body of the local model storage card. The left side shows a title and a line with
 * the already formatted usage text, and the right side shows a clear-all button. The button only
 * sets showClearAllDialog, so no data is removed here. It is enabled while bytes are reported on
 * disk or the registry snapshot still holds records. It must be called inside a Column because it
 * extends ColumnScope.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeRose

@Composable
internal fun ColumnScope.LocalModelStorageCardContent(
    storageBytes: Long,
    registrySnapshot: LocalModelRegistrySnapshot,
    storageText: String,
    showClearAllDialog: MutableState<Boolean>
) {
    // SpaceBetween places the text block at the start and the button at the end of the full-width
    // row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all the width the button leaves, so long translations wrap
        // instead of squeezing the button.
        Column(
            modifier = Modifier.weight(1f).padding(end = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = tr("本机离线权重存储", "Local Model Storage", "本機離線權重儲存"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = tr(
                    "当前占用 $storageText · 存放于应用私有不备份目录",
                    "Using $storageText · Stored in private non-backup app directory",
                    "目前佔用 $storageText · 存放於應用私有不備份目錄"
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // Either condition enables the button. For example, 0 bytes with one leftover registry
        // record still allows clearing, while 0 bytes and no records disables it.
        OutlinedButton(
            onClick = { showClearAllDialog.value = true },
            enabled = storageBytes > 0L || registrySnapshot.records.isNotEmpty(),
            shape = RoundedCornerShape(10.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
        ) {
            // The color repeats the enabled condition, so the two must change together. When the
            // button is disabled, the label uses onSurfaceVariant.
            Text(
                text = tr("一键清理全部", "Clear All", "一鍵清理全部"),
                color = if (storageBytes > 0L || registrySnapshot.records.isNotEmpty()) TypeFreeRose else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
