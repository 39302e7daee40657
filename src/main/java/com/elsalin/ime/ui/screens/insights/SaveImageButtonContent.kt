/*
 * Supplies a save-image button's label as a RowScope extension. It uses onSurface and semi-bold
 * weight, which sets it apart from the muted onSurfaceVariant cancel label.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.tr

@Composable
fun RowScope.SaveImageButtonContent() {
    Text(tr("保存相册", "Save Image", "儲存相簿"), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
}
