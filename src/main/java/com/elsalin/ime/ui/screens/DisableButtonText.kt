/*
 * Disable label as a plain composable lambda with no receiver, for slots typed @Composable () ->
 * Unit.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr

val DisableButtonText: @Composable () -> Unit = {
    val text = tr("停用", "Disable", "停用")
    Text(modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
       text = text,
       fontSize = 11.sp,
       fontWeight = FontWeight.SemiBold)
}
