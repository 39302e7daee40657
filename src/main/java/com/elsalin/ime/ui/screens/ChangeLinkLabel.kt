/*
 * Renders the small bold "Change ›" link caption as a Text, passing three language variants to tr
 * and using the theme's labelSmall style.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.ChangeLinkLabel() {
    Text(tr("切换 ›", "Change ›", "切換 ›"), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
}
