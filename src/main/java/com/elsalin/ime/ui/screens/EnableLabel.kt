package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.tr

/**
 * Starts from labelSmall typography, and bold overrides only the weight.
 */
@Composable
private fun RowScope.EnableLabel() {
    Text(
        tr("一键开启", "Enable", "一鍵開啟"),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold
    )
}
