/*
 * Draws a small emerald copy icon, a 4.dp gap, then a Copy or Copied label, all placed directly in
 * the caller's row. copiedResult is the only input and decides which wording appears.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
internal fun RowScope.CopyResultLabel(copiedResult: Boolean) {
    // contentDescription is null, so accessibility services treat the icon as decoration and the
    // text beside it carries the meaning.
    Icon(
        TypeFreeIcons.copy,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = TypeFreeEmerald
    )
    Spacer(Modifier.width(4.dp))
    // The text uses the same emerald tint as the icon, so the two read as one control.
    Text(
        if (copiedResult) {
            tr(
                "已复制",
                "Copied",
                "已複製"
            )
        } else {
            tr(
                "复制",
                "Copy",
                "複製"
            )
        },
        color = TypeFreeEmerald,
        style = MaterialTheme.typography.labelSmall
    )
}
