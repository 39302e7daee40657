/*
 * Shows the given tier label as small bold text in the TypeFreeEmerald color, padded 8dp
 * horizontally and 4dp vertically.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun TierLabelText(tierLabel: String) {
    // The text is shown as passed, with no translation here, so callers supply the final label.
    Text(
        text = tierLabel,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = TypeFreeEmerald,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
    )
}
