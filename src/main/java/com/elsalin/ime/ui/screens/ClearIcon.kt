/*
 * Draws a 16 dp close-mark icon in the theme's onSurfaceVariant color, with the string tr returns
 * for three wordings as its content description.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr

@Composable
internal fun ClearIcon() {
    // The label is read only by accessibility services, since the icon shows no visible text.
    val label = tr("清除", "Clear", "清除")
    Icon(
        Icons.Default.Close,
        contentDescription = label,
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
