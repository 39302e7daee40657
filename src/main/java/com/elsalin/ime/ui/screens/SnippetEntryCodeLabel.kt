/*
 * Shows a snippet's normalized code as a small, bold, monospace label, with a language-specific
 * prefix chosen through tr.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr

/** 快简条目编码标签。 */
@Composable
fun SnippetEntryCodeLabel(normCode: String) {
    // The monospace font keeps code characters evenly spaced. Only the prefix changes with the
    // language; normCode is shown unchanged in every variant.
    Text(
        text = tr("鹤 $normCode", "Code $normCode", "鶴 $normCode"),
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
    )
}
