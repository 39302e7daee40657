/*
 * Shows a bold "Pro" text badge whose colour signals whether the Pro feature is locked.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun ProBadge(isProLocked: Boolean) {
    // The colour is amber when isProLocked is true and emerald otherwise. The literal "Pro"
    // bypasses tr, so it reads the same in every language.
    Text(
        text = "Pro",
        color = if (isProLocked) TypeFreeAmber else TypeFreeEmerald,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp)
    )
}
