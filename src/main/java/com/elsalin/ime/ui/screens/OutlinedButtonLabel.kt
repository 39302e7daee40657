/*
 * Shows a button label in the small label style, cut to one line.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class OutlinedButtonLabel(
    private val label: String,
) {
    @Composable
    operator fun RowScope.invoke() {
        // maxLines = 1 with Ellipsis ends long labels with "…" instead of wrapping, so the button
        // keeps its height.
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
