/*
 * Draws a 24 dp left-arrow back icon tinted with the theme's onBackground color. The auto-mirrored
 * vector flips under right-to-left layouts.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr

@Composable
fun BackIconContent() {
    // The tr text is the icon's content description, so accessibility services can announce it.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, tr("返回", "Back", "返回"), modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onBackground)
}
