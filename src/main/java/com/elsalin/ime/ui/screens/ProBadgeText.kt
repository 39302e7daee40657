/*
 * Pro badge label as a receiver-less composable lambda; its bold text is fixed to Color.White
 * instead of following the theme, so the caller's background must contrast with white.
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

val ProBadgeText: @Composable () -> Unit = {
    val text = tr("Pro启用", "Pro", "Pro啟用")
    Text(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
       text = text,
       color = Color.White,
       fontSize = 11.sp,
       fontWeight = FontWeight.Bold)
}
