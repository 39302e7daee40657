/*
 * Renders the file-selection part of a codetable import card from state that the caller owns and
 * passes in. The uri state decides which branch shows: a tinted row with the file name and a clear
 * button, or an outlined button that launches the picker. The isImporting flag disables both
 * controls, so the selection cannot change while an import is running.
 */
package com.elsalin.ime.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * Card content for the main codetable file: shows the chosen file with a clear button,
 * or a button that opens the file picker when none is chosen yet.
 */
@Composable
internal fun ColumnScope.RimeDictionaryImportColumnContent(
    mainDictLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    fileMimeTypes: Array<String>,
    mainDictUri: MutableState<Uri?>,
    mainDictFileName: MutableState<String>,
    isImporting: MutableState<Boolean>,
) {
    // Inner column inside the caller's ColumnScope, padded by 12 dp, with 6 dp between the label,
    // the hint and the selection control.
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = tr("主词库文件 (必需)", "Main Codetable File (Required)", "主詞庫檔案 (必需)"),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
        )
        // The doubled backslashes put a literal backslash-t into the string, so the user reads
        // "\t" as the field separator instead of seeing blank tab space.
        Text(
            text = tr(
                "格式: 编码\\t候选词1\\t候选词2...",
                "Format: code\\tword1\\tword2...",
                "格式: 編碼\\t候選詞1\\t候選詞2...",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The branch checks the uri, not the file name, so a chosen file with an empty name still
        // shows this row.
        if (mainDictUri.value != null) {
            // A 12% alpha tint of the same emerald used for the name text, giving a light
            // background with stronger text on top.
            val containerColor = TypeFreeEmerald.copy(alpha = 0.12f)
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(containerColor)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) gives the name all width left over after the 24 dp close button, so a
                // long name cannot push the button out of the row.
                Text(
                    text = mainDictFileName.value,
                    modifier = Modifier.weight(1f),
                    color = TypeFreeEmerald,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // Both states are reset together, so the name is not left over when the next file
                // is picked; the null uri makes the picker button show again.
                IconButton(
                    onClick = {
                        mainDictUri.value = null
                        mainDictFileName.value = ""
                    },
                    enabled = !isImporting.value,
                    modifier = Modifier.size(24.dp),
                ) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        } else {
            // The MIME type array is the launcher's input; the chosen Uri comes back through the
            // launcher's own result callback, not through this button.
            OutlinedButton(
                onClick = { mainDictLauncher.launch(fileMimeTypes) },
                enabled = !isImporting.value,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
                SelectMainFileLabel()
            }
        }
    }
}
