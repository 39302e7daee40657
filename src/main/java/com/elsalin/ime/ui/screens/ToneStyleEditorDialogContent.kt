/*
 * Renders the body of a dialog for editing a tone style's icon emoji, name, summary and prompt
 * text. Each field and emoji chip writes straight into a MutableState passed in by the caller, so
 * the edited values live with the caller. When a built-in style is supplied and its prompt has
 * been changed, a button copies that style's values back into all four holders.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.i18n.AppStrings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr

/**
 * The caller must create and keep the four MutableState holders, since this function holds no
 * editing state of its own beyond the scroll position.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ToneStyleEditorDialogContent(
    summary: MutableState<String>,
    promptInstruction: MutableState<String>,
    factoryBuiltin: ToneStyle?,
    name: MutableState<String>,
    appLang: AppLang,
    emoji: MutableState<String>,
) {
    // Vertical scrolling keeps every field reachable when the prompt field grows toward eight
    // lines in a short dialog.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            tr("选择图标 Emoji", "Choose Icon Emoji", "選擇圖示 Emoji"),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A chip shows as selected only when the emoji text equals its suggestion exactly, so
            // a typed emoji that matches a suggestion also lights that chip.
            TONE_EMOJI_SUGGESTIONS.forEach { suggestion ->
                FilterChip(
                    selected = emoji.value == suggestion,
                    onClick = { emoji.value = suggestion },
                    label = { Text(suggestion, style = MaterialTheme.typography.titleMedium) },
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = emoji.value,
                // An emoji may span several UTF-16 units, so allow a few.
                onValueChange = { if (it.length <= 4) emoji.value = it },
                label = { Text(tr("图标", "Icon", "圖示")) },
                singleLine = true,
                modifier = Modifier.width(86.dp),
            )
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { Text(tr("风格名称", "Style Name", "風格名稱")) },
                placeholder = { Text(tr("风格名称", "Style Name", "風格名稱")) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
        OutlinedTextField(
            value = summary.value,
            onValueChange = { summary.value = it },
            label = { Text(tr("风格简介", "Style Summary", "風格簡介")) },
            placeholder = { Text(tr("风格简介", "Style Summary", "風格簡介")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The prompt field starts at four lines tall and grows to eight, after which it scrolls
        // inside itself.
        OutlinedTextField(
            value = promptInstruction.value,
            onValueChange = { promptInstruction.value = it },
            label = { Text(tr("风格提示词", "Style Prompt", "風格提示詞")) },
            placeholder = { Text(tr("风格提示词", "Style Prompt", "風格提示詞")) },
            singleLine = false,
            maxLines = 8,
            minLines = 4,
            modifier = Modifier.fillMaxWidth(),
        )
        // Offer to restore the factory values once the built-in prompt has been edited.
        if (factoryBuiltin != null && promptInstruction.value != factoryBuiltin.promptInstruction) {
            // Only the prompt is compared, so changing just the name, emoji or summary leaves this
            // button hidden; the click fills name and summary in appLang.
            TextButton(
                onClick = {
                    name.value = AppStrings.toneStyleName(factoryBuiltin, appLang)
                    emoji.value = factoryBuiltin.emoji
                    summary.value = AppStrings.toneStyleSummary(factoryBuiltin, appLang)
                    promptInstruction.value = factoryBuiltin.promptInstruction
                },
                modifier = Modifier.align(Alignment.End),
            ) {
                // After a click the prompt equals the factory text, so the condition above fails
                // and the button disappears on the next recomposition.
                Text(tr("恢复默认", "Restore Default", "恢復預設"))
            }
        }
    }
}
