/*
 * Shows the local metrics summary of a pipeline result as one bold, monospaced small label with a
 * chart emoji and a localized prefix.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.network.PipelineExecutionResult

@Composable
internal fun LocalMetricsText(res: PipelineExecutionResult) {
    // The summary string is appended unchanged to each language's prefix, so only the prefix is
    // translated, and the monospace font gives every character of the summary the same width.
    Text(
        tr(
            "📊 本机指标：" + res.localMetricsSummary,
            "📊 Local Metrics: " + res.localMetricsSummary,
            "📊 本機指標：" + res.localMetricsSummary
        ),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall.copy(
            fontFamily = FontFamily.Monospace
        )
    )
}
