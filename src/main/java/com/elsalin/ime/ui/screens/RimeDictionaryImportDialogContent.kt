/*
 * Renders an optional section, placed inside the caller's column, for choosing a single-character
 * four-code reverse lookup file. The caller owns every piece of state: the picker launcher, the
 * accepted MIME types, the chosen URI, its display name and the importing flag. The URI alone
 * decides which branch is drawn: a chip with the file name and a remove button, or a button that
 * opens the picker. This composable never sets a non-null URI itself; it only launches the picker
 * or clears the URI and name. Both controls are disabled while importing is true, so the selection
 * cannot change during an import.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FolderOpen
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

/** 单字（四码）反查表（可选）区块。 */
@Composable
fun ColumnScope.RimeDictionaryImportDialogContent(
    dzDictLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    fileMimeTypes: Array<String>,
    dzDictUriState: MutableState<Uri?>,
    dzDictFileNameState: MutableState<String>,
    isImportingState: MutableState<Boolean>,
) {
    // A nested column with its own 12dp padding and 6dp spacing between the title, the format hint
    // and the picker row or button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = tr(
                "单字四码反查表 (可选)",
                "Single-Char Reverse Lookup (Optional)",
                "單字四碼反查表 (選填)",
            ),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
        )
        // The "\\t" in source shows as a literal backslash-t, so the hint names the tab separator
        // between the four-character code and the character.
        Text(
            text = tr(
                "格式: 4码编码\\t单字（用于 ` 通配符查音查形）",
                "Format: 4_char_code\\tcharacter (for `` ` `` wildcard reverse lookup)",
                "格式: 4碼編碼\\t單字（用於 ` 萬用字元查音查形）",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Only the URI is checked here, not the name. A non-null URI with an empty name still
        // shows the chip, with blank text.
        if (dzDictUriState.value != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(TypeFreeEmerald.copy(alpha = 0.12f))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 1f weight lets a long file name take the leftover width, so the close button
                // stays on screen.
                Text(
                    text = dzDictFileNameState.value,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = TypeFreeEmerald,
                    fontWeight = FontWeight.SemiBold,
                )
                // Both URI and name are cleared together, so the next recomposition falls back to
                // the picker button. The button is disabled while importing so the selected file
                // cannot be removed mid-import.
                IconButton(
                    onClick = {
                        dzDictUriState.value = null
                        dzDictFileNameState.value = ""
                    },
                    modifier = Modifier.size(24.dp),
                    enabled = !isImportingState.value,
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = tr("移除", "Remove", "移除"),
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        } else {
            // The fileMimeTypes array is passed unchanged as the launcher's input. Any result is
            // handled wherever the launcher was created, not here.
            OutlinedButton(
                onClick = { dzDictLauncher.launch(fileMimeTypes) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isImportingState.value,
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.FolderOpen,
                    contentDescription = tr("选择文件", "Pick File", "選擇檔案"),
                    modifier = Modifier.size(16.dp),
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = tr(
                        "选择反查表文件",
                        "Pick Reverse Lookup File",
                        "選擇反查表檔案",
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
