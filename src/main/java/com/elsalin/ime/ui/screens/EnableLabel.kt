/*
 * Defines two separate labels that share the name EnableLabel: a RowScope extension function and a
 * top-level composable lambda value. They differ in wording, padding and color, so changing one
 * does not change the other.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.tr
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Uses the theme's labelSmall style in bold, with no padding or color of its own.
 */
@Composable
internal fun RowScope.EnableLabel() {
    Text(
        tr("一键开启", "Enable", "一鍵開啟"),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Held as a value so it can be passed where a composable lambda is expected; it pads itself and
 * uses onSecondaryContainer color.
 */
val EnableLabel: @Composable () -> Unit = {
    val text = tr("启用", "Enable", "啟用")
    Text(modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
       text = text,
       color = MaterialTheme.colorScheme.onSecondaryContainer,
       fontSize = 11.sp,
       fontWeight = FontWeight.Bold)
}
