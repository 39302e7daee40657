/*
 * Provides the snippet editor's save button, enabled only when canSave is true. On click it builds
 * an entry, either from a copy of initialSnippet or from a blank new entry, and hands it to
 * onSave.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.i18n.tr

/** 快简编辑对话框的保存按钮。 */
@Composable
fun SnippetEditorDialogContent(
    title: MutableState<String>,
    normCode: String,
    voiceTriggers: MutableState<String>,
    initialSnippet: SnippetEntry?,
    onSave: (SnippetEntry) -> Unit,
    expandedContent: MutableState<String>,
    canSave: Boolean,
) {
    // The title falls back to normCode when the trimmed title is blank, then to the first 10
    // characters of the trimmed voice triggers. For example, title "  ", code "" and triggers "
    // hello world " give "hello worl". Copying keeps initialSnippet's other fields while forcing
    // enabled to true.
    Button(
        onClick = {
            val t = title.value.trim().ifBlank { normCode.ifBlank { voiceTriggers.value.trim().take(10) } }
            onSave(
                (initialSnippet ?: SnippetEntry(title = t, voiceTriggers = "", flypyCode = "", content = "")).copy(
                    title = t,
                    voiceTriggers = voiceTriggers.value.trim(),
                    flypyCode = normCode,
                    content = expandedContent.value.trim(),
                    enabled = true,
                ),
            )
        },
        enabled = canSave,
    ) {
        Text(tr("保存", "Save", "儲存"))
    }
}
