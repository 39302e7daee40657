/*
 * Shows a sandbox before-and-after result header inside a FlowRow: a bold emerald label naming the
 * intent, then a monospaced caption with the diff's mode summary and latency. Callers pass the
 * FlowRowScope to invoke, which emits both texts in that order.
 */
package com.elsalin.ime.ui.screens.home

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

internal class SandboxDiffPreviewContent(
    private val intentLabel: String,
    private val diff: SandboxPreviewDiff,
) {
    @Composable
    fun invoke(scope: FlowRowScope) = with(scope) {
        // The three arguments give Simplified Chinese, English and Traditional Chinese wordings of
        // the label, and each one embeds intentLabel.
        Text(
            text = tr("✓ ${intentLabel}完成对比", "✓ $intentLabel Before & After", "✓ ${intentLabel}完成對比"),
            style = MaterialTheme.typography.labelLarge,
            color = TypeFreeEmerald,
            fontWeight = FontWeight.Bold,
        )
        // Latency is printed as-is with no formatting, so a latencyMs of 120 gives "<modeSummary>
        // · 120 ms".
        Text(
            text = "${diff.modeSummary} · ${diff.latencyMs} ms",
            style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
