/*
 * Renders a small emerald check-and-text status row for a selected entry. The single flag only
 * switches the wording between a plain selected label and one that also says the entry is in use;
 * icon, colour and style stay the same.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * Both states use TypeFreeEmerald for the icon and the text, so they differ only in wording.
 */
@Composable
internal fun ActiveStatusLabel(isEffective: Boolean) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null, so the icon is treated as decorative and the adjacent Text
        // carries the meaning.
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            tint = TypeFreeEmerald,
            modifier = Modifier.size(14.dp)
        )
        // When isEffective is true the label adds the in-use part; when false it shows only the
        // selected wording. Each case hands tr three language variants.
        Text(
            text = if (isEffective) tr("已启用 · 生效中", "Active · In Use", "已啟用 · 生效中") else tr("已启用", "Selected", "已啟用"),
            color = TypeFreeEmerald,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold
        )
    }
}
