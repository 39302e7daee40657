/*
 * Renders setup progress as a bold fraction of the completed count over a fixed total of three.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun KeyboardSetupCompletedLabel(completedCount: Int) {
    // The count is not clamped, so 0 shows "0 / 3" and a value such as 4 shows "4 / 3".
    Text(
        text = "$completedCount / 3",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
    )
}
