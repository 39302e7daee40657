/*
 * Shows a shadow rule's action text in label-medium style, using the theme's primary colour when
 * tagHighlight is true and amber otherwise.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.ui.theme.TypeFreeAmber

@Composable
internal fun RowScope.ShadowRuleActionLabel(
    actionLabel: String,
    tagHighlight: Boolean
) {
    Text(
        actionLabel,
        style = MaterialTheme.typography.labelMedium,
        color = if (tagHighlight) MaterialTheme.colorScheme.primary else TypeFreeAmber
    )
}
