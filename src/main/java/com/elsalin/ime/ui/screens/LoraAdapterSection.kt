/*
 * Renders the optional LoRA adapter part of a local model import dialog from an immutable
 * LocalSlmImportDialogState. Reading and writing go different ways: labels and colours are derived
 * from the passed state, picking is handed to the caller's document launcher, and clearing
 * replaces the whole dialog state through the shared MutableState so recomposition redraws this
 * section.
 */
package com.elsalin.ime.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * The state argument is expected to be the current value held in slmImportDialog, since clearing
 * copies it back into that holder.
 */
@Composable
internal fun LoraAdapterSection(
    state: LocalSlmImportDialogState,
    loraPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    slmImportDialog: MutableState<LocalSlmImportDialogState?>,
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            tr("LoRA 适配器（可选 .gguf）", "LoRA Adapter (Optional .gguf)", "LoRA 適配器（可選 .gguf）"),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
        )
        // The shown text depends on loraName being blank, while the colour depends on loraUri; for
        // example, a non-blank name with a null uri shows that name in the variant colour.
        Text(
            if (state.loraName.isBlank()) tr(
                "不附带 LoRA（合并版模型直接留空）",
                "No LoRA attached (leave empty for merged GGUF)",
                "不附帶 LoRA（合併版模型直接留空）",
            ) else state.loraName,
            color = if (state.loraUri != null) TypeFreeEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = { loraPickerLauncher.launch(arrayOf("*/*")) },
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
            ) {
            // The label switches to the change wording once a uri is set.
            Text(
                if (state.loraUri != null) tr("更换 LoRA", "Change LoRA", "更換 LoRA")
                else tr("选择可选 LoRA", "Select Optional LoRA", "選擇可選 LoRA"),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The clear action appears only while a uri is set.
        if (state.loraUri != null) {
                // Both fields are reset together so the placeholder text and the unselected colour
                // return at the same time.
                TextButton(onClick = {
                    slmImportDialog.value = state.copy(loraUri = null, loraName = "")
                }) { clearLoraLabel() }
            }
        }
    }
}
