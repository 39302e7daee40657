/*
 * Draws a 16dp pin icon for a clipboard entry. Its colour and accessibility text depend on whether
 * the entry is pinned.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.ClipboardEntry
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons

internal class PinIconContent(
    private val item: ClipboardEntry,
) {
    @Composable
    operator fun invoke() {
        Icon(
            TypeFreeIcons.pin,
            contentDescription = if (item.isPinned) {
                tr("取消置顶", "Unpin", "取消置頂")
            } else {
                tr("置顶", "Pin", "置頂")
            },
            modifier = Modifier.size(16.dp),
            tint = if (item.isPinned) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}
