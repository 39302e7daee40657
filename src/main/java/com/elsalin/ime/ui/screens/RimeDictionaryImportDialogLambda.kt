/*
 * Draws the main-dictionary part of an import dialog as a callable object. Invoking it draws a
 * labelled column with one of two views: a button that starts a file picker, or, once a file is
 * chosen, its name with a clear button. The object holds no state of its own and only reads and
 * writes the states the caller passes in. It starts the picker and clears the selection but never
 * sets it. Every control is disabled while isImporting is true, so the selection cannot change
 * during an import.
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
import androidx.compose.material.icons.filled.FileOpen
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
 * The MutableState fields are shared with the caller, so writing them here also recomposes any
 * other UI that reads the same states.
 */
internal class RimeDictionaryImportDialogLambda(
    private val mainDictLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val fileMimeTypes: Array<String>,
    private val mainDictUri: MutableState<Uri?>,
    private val mainDictFileName: MutableState<String>,
    private val isImporting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // ========== 主词库文件（必需）==========
            Text(
                text = tr("主词库文件 (必需)", "Main Dictionary File (Required)", "主詞庫檔案 (必需)"),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold
            )
            // The backslashes are escaped, so the hint shows a literal \t to the user instead of
            // inserting a real tab.
            Text(
                text = tr("格式: 编码\\t候选词1\\t候选词2...（如小鹤音形、五笔、虎码等）",
                    "Format: code\\tcandidate1\\tcandidate2... (e.g. Flypy, Wubi, Tiger)",
                    "格式: 編碼\\t候選詞1\\t候選詞2...（如小鶴音形、五筆、虎碼等）"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The branch depends only on the URI. If a URI is set while the file name is still
            // empty, the row still appears, but with blank text.
            if (mainDictUri.value != null) {
                // 已选中，显示文件名
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(TypeFreeEmerald.copy(alpha = 0.12f))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // weight(1f) gives the name all the width the button leaves free, so a long
                    // file name cannot push the clear button out of the row.
                    Text(
                        text = mainDictFileName.value,
                        style = MaterialTheme.typography.bodyMedium,
                        color = TypeFreeEmerald,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    // Clearing both states together keeps them in step. A null URI sends the next
                    // recomposition back to the picker-button branch.
                    IconButton(
                        onClick = { mainDictUri.value = null; mainDictFileName.value = "" },
                        modifier = Modifier.size(24.dp),
                        enabled = !isImporting.value
                    ) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = "Clear", tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(16.dp))
                    }
                }
            } else {
                // The fileMimeTypes array is passed unchanged as the launcher's input. This button
                // is disabled during an import, the same as the clear button.
                OutlinedButton(
                    onClick = { mainDictLauncher.launch(fileMimeTypes) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isImporting.value,
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp)
                ) {
                    // The description is null because the Text beside the icon already labels the
                    // button.
                    Icon(imageVector = Icons.Default.FileOpen, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(text = tr("选择主词库文件", "Select Main Dictionary File", "選擇主詞庫檔案"), style = MaterialTheme.typography.labelMedium)
                }
            }

        }
    }
}
