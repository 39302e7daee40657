package com.elsalin.ime.ui.screens.insights

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.stats.JevAxisTendencySummary
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeEmeraldLight

/**
 * Draws the balance bar of a tendency summary: a header with the group title and sample count,
 * a bar of proportional segments, and a legend with each label and its percentage.
 */
@Composable
fun JevAxisBalanceBar(
    tendency: JevAxisTendencySummary,
    modifier: Modifier = Modifier
) {
    // Only indices present in both lists are used, so a labels list longer than percents (or the
    // reverse) never indexes out of range. With no pairs, nothing is drawn at all.
    val count = minOf(tendency.labels.size, tendency.percents.size)
    if (count == 0) return
    // Negative percents become 0 so they cannot give a segment negative width or lower the total.
    val percents = remember(tendency) { (0 until count).map { tendency.percents[it].coerceAtLeast(0) } }
    val total = remember(percents) { percents.sum() }
    // Each share is divided by the sum rather than 100, so the segments always fill the bar even
    // when the percents do not add up to 100. Example: [30, 30, 20] has total 80, giving 0.375,
    // 0.375 and 0.25.
    val values = percents.mapIndexed { index, percent ->
        // Segments share the bar evenly when there is no data yet.
        val target = if (total > 0) percent.toFloat() / total else 1f / count
        // Each index keeps its own spring, so a segment animates from its previous width when the
        // tendency changes.
        val animated by animateFloatAsState(
            targetValue = target,
            animationSpec = spring(dampingRatio = 0.8f, stiffness = 400f),
            label = "jevAxisSeg_$index"
        )
        animated
    }
    val language = LocalAppLanguage.current
    val isDark = LocalTypeFreeKeyboardPalette.current.isDark
    val colors = listOf(
        if (isDark) TypeFreeEmeraldLight else TypeFreeEmerald,
        MaterialTheme.colorScheme.primary.copy(alpha = if (isDark) 0.76f else 0.82f),
        TypeFreeAmber,
        MaterialTheme.colorScheme.outline
    )
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = localizeJevAxisGroupTitle(tendency.group, tendency.groupTitle, language),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = tr(
                    "${tendency.sampleCount} 次参考",
                    "${tendency.sampleCount} samples",
                    "${tendency.sampleCount} 次參考"
                ),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(9.dp),
            onDraw = remember<DrawScope.() -> Unit>(count, values, colors) {
                {
                    // Segments are laid edge to edge from the left, each starting where the
                    // previous one ended.
                    var left = 0f
                    for (i in 0 until count) {
                        val width = size.width * values[i]
                        drawRect(
                            color = colors[i % colors.size],
                            topLeft = Offset(left, 0f),
                            size = Size(width, size.height)
                        )
                        left += width
                    }
                }
            }
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            repeat(count) { index ->
                val label = localizeJevAxisLabel(tendency.group, index, tendency.labels[index], language)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(colors[index % colors.size])
                    )
                    // The legend shows the clamped input percent, not the normalized share, so
                    // these numbers need not sum to 100.
                    Text(
                        text = "$label ${percents[index]}%",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
