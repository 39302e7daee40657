/*
 * Renders a status message with 10.dp padding in small body text, using whatever color the caller
 * passes, so the caller decides how success or error messages look.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun StatusMessageText(msg: String, statusColor: Color) {
    Text(
        msg,
        modifier = Modifier.padding(10.dp),
        color = statusColor,
        style = MaterialTheme.typography.bodySmall
    )
}
