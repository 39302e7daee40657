/*
 * Draws a 16 dp trash-can icon in the theme's error color, so it stands out from neutral icons
 * such as ClearIcon's.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr

@Composable
internal fun DeleteIcon() {
    // The Chinese wordings name deleting an entry, while the English wording says only Delete.
    val label = tr("删除词条", "Delete", "刪除詞條")
    Icon(
        Icons.Default.Delete,
        contentDescription = label,
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.error
    )
}
