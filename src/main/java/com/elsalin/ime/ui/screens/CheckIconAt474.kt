/*
 * Draws a 15 dp check-mark icon. Its null content description marks it as decorative, so
 * accessibility services skip it.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CheckIconAt474() {
    Icon(Icons.Default.Check, null, modifier = Modifier.size(15.dp))
}
