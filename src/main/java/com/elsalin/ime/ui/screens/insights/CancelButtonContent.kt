/*
 * Supplies a cancel button's label in medium-weight onSurfaceVariant text. As a RowScope
 * extension, it can only be called inside a Row-based slot such as a Button's content.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.tr

@Composable
fun RowScope.CancelButtonContent() {
    Text(tr("取消", "Cancel", "取消"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium)
}
