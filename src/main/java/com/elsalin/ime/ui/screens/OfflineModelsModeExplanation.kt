/*
 * Renders the given mode explanation as small body text in the muted onSurfaceVariant color, with
 * 10dp padding on every side and a fixed 18sp line height.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding

@Composable
internal fun OfflineModelsModeExplanation(modeExplanation: String) {
    Text(
        text = modeExplanation,
        modifier = Modifier.padding(10.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        lineHeight = 18.sp
    )
}
