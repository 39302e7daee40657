/*
 * Builds the base-model section of the local model import dialog: a bold heading, the picked
 * file's name, and a button that opens the system document picker. The section only reads
 * LocalSlmImportDialogState, using ggufName for the shown text and ggufUri for the text color and
 * for the GgufChooseLabel caption. Results from the picker go to whoever created the launcher;
 * nothing here writes to the state.
 */
package com.elsalin.ime.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

internal class GgufPickerContent(
    private val state: LocalSlmImportDialogState,
    private val ggufPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(10.dp),
            Arrangement.spacedBy(6.dp),
            Alignment.Start,
        ) {
            Text(
                tr(
                    "\u4e3b\u6a21\u578b\u6743\u91cd\uff08\u5fc5\u9009 .gguf\uff09",
                    "Base Model Weights (Required .gguf)",
                    "\u4e3b\u6a21\u578b\u6b0a\u91cd\uff08\u5fc5\u9078 .gguf\uff09",
                ),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
            // Any blank name, whether empty or whitespace-only, falls back to the No file selected
            // text rather than showing an empty line.
            val displayName =
                state.ggufName.takeIf { it.isNotBlank() }
                    ?: tr(
                        "\u5c1a\u672a\u9009\u62e9\u6587\u4ef6",
                        "No file selected",
                        "\u5c1a\u672a\u9078\u64c7\u6a94\u6848",
                    )
            // The color depends on ggufUri, not on the name. A picked URI with a blank name
            // therefore shows the fallback text in emerald, while a name with no URI keeps the
            // muted variant color.
            Text(
                displayName,
                style = MaterialTheme.typography.labelSmall,
                color =
                    if (state.ggufUri != null) TypeFreeEmerald
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            OutlinedButton(
                onClick = { ggufPickerLauncher.launch(arrayOf("*/*")) },
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(10.dp, 4.dp),
                content = { GgufChooseLabel(state = state)(this) },
            )
        }
    }
}
