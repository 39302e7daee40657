/*
 * Draws the content of a delete-selected button inside a row: a 15 dp delete icon, a 4 dp gap,
 * then bold label text that shows how many selected ids are currently valid.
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

@Composable
internal fun RowScope.DeleteSelectedLabel(validSelectedIds: Set<String>) {
    // The icon has no content description because the text beside it already names the action.
    Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(15.dp))
    Spacer(Modifier.width(4.dp))
    // tr gets three variants of the label, and each one embeds the same size of validSelectedIds,
    // so an empty set shows (0).
    Text(tr("删除已选 (${validSelectedIds.size})", "Delete (${validSelectedIds.size})", "刪除已選 (${validSelectedIds.size})"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
}
