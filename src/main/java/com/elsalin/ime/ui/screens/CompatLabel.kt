/*
 * Draws a compatibility label as bold small text in a colour the caller supplies. Any mapping from
 * compatibility level to text and colour happens in the caller.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun CompatLabel(compatLabel: String, compatColor: Color) {
    // No background or border is drawn, so only the 6dp by 2dp padding separates the text from
    // neighbouring content.
    Text(
        text = compatLabel,
        color = compatColor,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
