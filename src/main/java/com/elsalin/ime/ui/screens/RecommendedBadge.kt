/*
 * Renders the emerald Recommended caption on its own with no background. A caller must wrap it in
 * a shaped Surface to get a pill like the one ProviderChoiceContent draws inline.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun RecommendedBadge() {
    Text(
        "Recommended",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = TypeFreeEmerald,
        fontWeight = FontWeight.Bold,
    )
}
