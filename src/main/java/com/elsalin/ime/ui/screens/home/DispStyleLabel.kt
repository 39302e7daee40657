/*
 * Shows a display-style string as a compact, semibold, single-line label in the colour scheme's
 * onSurface colour.
 */
package com.elsalin.ime.ui.screens.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Suppress("FunctionNaming")
internal data class DispStyleLabel(val dispStyle: String) {
    @Composable
    operator fun invoke(composer: Composer? = null, changed: Int = 0) {
        // The string is shown as given, with no tr translation. softWrap false and maxLines 1 keep
        // it on one line, so a long value is cut off instead of making the label taller.
        Text(
            text = dispStyle,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        )
    }
}
