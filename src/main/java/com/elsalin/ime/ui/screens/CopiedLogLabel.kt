/*
 * Shows the copy-log label in small onSurfaceVariant text, switching to a check-marked
 * confirmation while copiedDiagLog is true.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.CopiedLogLabel(copiedDiagLog: Boolean) {
    // Each tr call gets a simplified Chinese, an English and a traditional Chinese variant, in
    // that order.
    Text(
        if (copiedDiagLog) {
            tr(
                "✓ 已复制日志",
                "✓ Log Copied",
                "✓ 已複製日誌"
            )
        } else {
            tr(
                "复制日志",
                "Copy Log",
                "複製日誌"
            )
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
}
