/*
 * Draws the small, bold, one-line label that marks a setting as experimental, with its color
 * chosen by theme.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber

@Composable
internal fun ExperimentalBadge(isDark: Boolean) {
    // The dark theme uses TypeFreeAmber directly, while the light theme uses a fixed opaque color
    // literal instead.
    val tone = if (isDark) TypeFreeAmber else Color(0xFFB45309)
    // The padding sets the inset between this text and the Surface that wraps it.
    Text(
        text = tr("实验功能", "Experimental", "實驗功能"),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = tone,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}
