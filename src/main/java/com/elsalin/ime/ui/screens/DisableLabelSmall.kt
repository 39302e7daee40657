/*
 * Smaller Disable label, with the same wordings and SemiBold weight, as a receiver-less composable
 * lambda.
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

val DisableLabelSmall: @Composable () -> Unit = {
    val text = tr("停用", "Disable", "停用")
    Text(modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
       text = text,
       fontSize = 10.5.sp,
       fontWeight = FontWeight.SemiBold)
}
