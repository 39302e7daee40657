/*
 * A modal dialog that creates or edits a DictionaryEntry used as a voice hotword. The term,
 * misheard variants and note are held in local state and edited through three text fields. Save is
 * enabled only while the trimmed term is non-empty. On Save the fields are trimmed, the variants
 * are normalized, and the result goes to onSave: either a copy of initialEntry or a new enabled
 * MANUAL entry. onSave does not call onDismiss, so hiding the dialog after a save is left to the
 * caller.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.tr

/**
 * A null initialEntry puts the dialog in create mode, which changes the title and makes Save build
 * a fresh entry. A non-null initialEntry is copied, so any other properties it has are kept.
 */
@Suppress("FunctionName")
@Composable
internal fun SharedHotwordEditorDialog(
    initialEntry: DictionaryEntry?,
    onSave: (DictionaryEntry) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so each field is seeded from initialEntry only on first composition. If
    // a different entry is passed while the dialog stays composed, the fields keep their old text.
    // A null entry or null field starts as an empty string.
    val term = remember { mutableStateOf(initialEntry?.term.orEmpty()) }
    val wrongVariants = remember { mutableStateOf(initialEntry?.wrongVariants.orEmpty()) }
    val note = remember { mutableStateOf(initialEntry?.note.orEmpty()) }

    // On Save the variants are split on commas, each item is trimmed, and empty items are dropped.
    // For example, "compose，compost, , com pose " becomes "compose, compost, com pose".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val canSave = term.value.trim().isNotEmpty()
            Button(
                onClick = {
                    // 全角逗号统一为半角，去掉空项后以 ", " 拼接
                    val normalizedVariants = wrongVariants.value
                        .replace('\uFF0C', ',')
                        .split(',')
                        .map(String::trim)
                        .filter(String::isNotEmpty)
                        .joinToString(", ")

                    val entry = initialEntry?.copy(
                        term = term.value.trim(),
                        wrongVariants = normalizedVariants,
                        note = note.value.trim(),
                    ) ?: DictionaryEntry(
                        term = term.value.trim(),
                        wrongVariants = normalizedVariants,
                        note = note.value.trim(),
                        enabled = true,
                        source = com.elsalin.ime.data.DictionarySource.MANUAL,
                    )
                    onSave(entry)
                },
                enabled = canSave,
            ) {
                // Save stays disabled while the term is empty or whitespace only, so an entry with
                // a blank term can never be emitted.
                Text(tr("保存", "Save", "儲存"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel and a tap outside the dialog both call onDismiss, which discards whatever
                // was typed.
                Text(tr("取消", "Cancel", "取消"))
            }
        },
        title = {
            Text(
                text = if (initialEntry == null) tr("新建语音热词", "New Voice Hotword", "新增語音熱詞")
                else tr("编辑语音热词", "Edit Voice Hotword", "編輯語音熱詞")
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The term is stored exactly as typed and only trimmed inside the Save handler.
                OutlinedTextField(
                    value = term.value,
                    onValueChange = { term.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("正确词", "Target Term", "正確詞")) },
                    placeholder = { Text(tr("输入希望最终输出的文本", "What should be output", "輸入希望最終輸出的文字")) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )

                // Only commas separate variants, not newlines. Text such as "a\nb" stays one
                // variant with the line break inside it, because trim only strips the ends.
                OutlinedTextField(
                    value = wrongVariants.value,
                    onValueChange = { wrongVariants.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("常见错听", "Misheard variants", "常見誤聽")) },
                    placeholder = { Text(tr("例如 compose, compost, com pose", "e.g. compose, compost, com pose", "例如 compose, compost, com pose")) },
                    minLines = 2,
                    maxLines = 3,
                    shape = RoundedCornerShape(12.dp),
                )

                // The note is optional; an empty or whitespace-only note is saved as an empty
                // string.
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("备注", "Note", "備註")) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
            }
        },
        shape = RoundedCornerShape(24.dp),
    )
}
