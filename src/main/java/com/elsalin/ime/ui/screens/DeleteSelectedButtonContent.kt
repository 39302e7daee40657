/*
 * Lays out the inside of a delete-selected button as a small delete icon, a short gap and a bold
 * label that shows how many items are selected.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr

/**
 * The RowScope receiver means this can only be called inside a Row-based slot, such as a Material
 * button's content, so the three children sit side by side.
 */
@Composable
fun RowScope.DeleteSelectedButtonContent(validSelectedIds: Set<String>) {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = null,
        modifier = Modifier.size(15.dp)
    )
    Spacer(Modifier.width(4.dp))
    // tr gets Simplified Chinese, English and Traditional Chinese variants, and each one embeds
    // the set's size, so three selected ids give the English label "Delete (3)".
    Text(
        tr(
            "删除已选 (${validSelectedIds.size})",
            "Delete (${validSelectedIds.size})",
            "刪除已選 (${validSelectedIds.size})" 
        ),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold
    )
}
