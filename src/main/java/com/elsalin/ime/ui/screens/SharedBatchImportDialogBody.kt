/*
 * Lays out the scrollable body of the batch-import dialog: a usage hint, a multi-line input, a
 * live count of parsed entries and a preset-pack button. The typed text lives in the caller's
 * rawLines state, which this composable overwrites on every keystroke. parsedFromText is computed
 * outside and passed in, so the count shown only reflects whatever list the caller supplies on
 * recomposition. The preset button passes its list to the same onImportEntries callback that
 * SharedBatchImportAddButton uses.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun SharedBatchImportDialogBody(
    rawLines: MutableState<String>,
    parsedFromText: List<DictionaryEntry>,
    onImportEntries: (List<DictionaryEntry>) -> Unit,
    missingPresetEntries: List<DictionaryEntry>,
) {
    // verticalScroll keeps the field and the preset button reachable when the dialog is shorter
    // than its content, for example with the keyboard open.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            tr(
                "每行填写一个词条。支持仅填标准词，或用 `=` / `:` 附带同音误词：\n示例：OpenTypeFree = 欧盆太普, open typefree",
                "Enter one entry per line. Add optional misrecognized variants after `=` or `:`:\nExample: OpenTypeFree = open type free, type less",
                "每行填寫一個詞條。支援僅填標準詞，或用 `=` / `:` 附帶同音誤詞：\n範例：OpenTypeFree = 歐盆太普, open typefree",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 18.sp
        )

        // minLines 5 and maxLines 8 bound the field's height, so longer input scrolls inside the
        // field instead of stretching the column.
        OutlinedTextField(
            value = rawLines.value,
            onValueChange = { rawLines.value = it },
            modifier = Modifier.fillMaxWidth(),
            maxLines = 8,
            minLines = 5,
            placeholder = { Text("OpenTypeFree = 欧盆太普, open typefree") },
            shape = RoundedCornerShape(12.dp)
        )

        // live preview
        if (rawLines.value.isNotBlank()) {
            // This line appears only when the input holds non-whitespace text, so a blank field
            // shows no "0 entries" line. The number is just the size of the list the caller
            // passed.
            Text(
                tr(
                    "已解析到 ${parsedFromText.size} 个可导入的新词条（已自动去重）",
                    "Parsed ${parsedFromText.size} new entries ready to import (deduplicated)",
                    "已解析到 ${parsedFromText.size} 個可匯入的新詞條（已自動去重）",
                ),
                style = MaterialTheme.typography.labelMedium,
                color = TypeFreeEmerald
            )
        }

        // The faint divider, at 30% outline opacity, separates free-text import from the built-in
        // pack.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))

        // Built-in preset pack import button
        FilledTonalButton(
            onClick = {
                onImportEntries(missingPresetEntries)
            }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)
        ) {
            // The label and the click use the same missingPresetEntries, so the count on the
            // button matches what gets imported.
            SharedBatchImportButtonLabel(missingPresetEntries)
        }
    }
}
