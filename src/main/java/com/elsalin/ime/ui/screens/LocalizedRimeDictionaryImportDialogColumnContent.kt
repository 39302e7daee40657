/*
 * Renders the optional reverse lookup table part of a dictionary import dialog: a bold heading, a
 * format hint, and then either a picker button or a row showing the chosen file. Which of the two
 * shows depends only on whether dzDictUri holds a value. The picker launches the supplied launcher
 * with mimeTypes, and the clear button resets both dzDictUri and dzDictFileName. While isImporting
 * is true both buttons are disabled, so the selection can't change during an import.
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

@Composable
fun ColumnScope.LocalizedRimeDictionaryImportDialogColumnContent(
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    mimeTypes: Array<String>,
    dzDictUri: MutableState<Uri?>,
    dzDictFileName: MutableState<String>,
    isImporting: MutableState<Boolean>,
) {
    // The inner column adds 12dp padding and 6dp gaps between the heading, the hint and the picker
    // area.
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            tr(
                "单字四码反查表 (可选)",
                "4-Code Reverse Lookup Table (Optional)",
                "單字四碼反查表 (可選)",
            ),
            style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold,
        )
        // The doubled backslash makes the text show a literal backslash-t, which names the tab
        // separator between the 4-code and the character; it does not insert a tab.
        Text(
            tr(
                "格式: 4码编码\\t单字（用于 ` 通配符反查）",
                "Format: 4code\\tchar (used for '`' wildcard lookup)",
                "格式: 4碼編碼\\t單字（用於 ` 萬用字元反查）",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The name comes from its own state, so the row shows whatever dzDictFileName holds, even
        // an empty string, as long as the uri is set.
        if (dzDictUri.value != null) {
            Row(modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(TypeFreeEmerald.copy(alpha = 0.12f))
                .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween) {
                // weight(1f) gives the name the width left after the 24dp close button, which
                // keeps the button at the row's end.
                Text(dzDictFileName.value,
                    modifier = Modifier.weight(1f),
                    color = TypeFreeEmerald, style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold)
                // Both states are cleared together, and with the uri null the next recomposition
                // shows the picker button again.
                IconButton(onClick = { dzDictUri.value = null; dzDictFileName.value = "" },
                    modifier = Modifier.size(24.dp), enabled = !isImporting.value) { Icon(
                    Icons.Default.Close,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp)
                ) }
            }
        } else {
            // Passes mimeTypes as the launcher input; the resulting Uri? arrives through the
            // launcher's own callback and is not handled here.
            OutlinedButton(onClick = { launcher.launch(mimeTypes) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isImporting.value,
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp)
            ) {
                Text(tr(
                    "选择反查表文件（选填）",
                    "Choose Lookup Table (Optional)",
                    "選擇反查表檔案（選填）",
                ))
            }
        }
    }
}
