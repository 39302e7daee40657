package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.stats.HeatmapDayCell
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.typeFreeAmber
import com.elsalin.ime.ui.theme.typeFreeEmerald
import com.elsalin.ime.ui.theme.typeFreeEmeraldLight

// Calendar heatmap grid: an empty state, rows of day cells, and a legend
// showing the date range and the colour of each intensity level.
@Composable
fun CalendarHeatmapGrid(
    days: List<HeatmapDayCell>,
    selectedDateKey: Int?,
    onSelectDay: (HeatmapDayCell) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This early return keeps the list non-empty below, where the legend reads days.first() and
    // days.last().
    if (days.isEmpty()) {
        Box(modifier.fillMaxWidth().height(84.dp), contentAlignment = Alignment.Center) {
            Text(
                text = tr("暂无热力足迹数据", "No activity heatmap data yet", "暫無熱力足跡資料"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        return
    }

    val lang = LocalAppLanguage.current
    val dark = LocalTypeFreeKeyboardPalette.current.isDark
    val emptyBase = MaterialTheme.colorScheme.surfaceVariant
    val primary = MaterialTheme.colorScheme.primary
    // The selection border is amber on a dark palette and onSurface otherwise.
    val highlightAmber = if (dark) typeFreeAmber else MaterialTheme.colorScheme.onSurface
    // Short ranges use one week per row, longer ones two weeks per row.
    val columns = if (days.size <= 28) 7 else 14
    // Rows are rebuilt only when the list or the column count changes. For example, 30 days use 14
    // columns and give rows of 14, 14 and 2.
    val rows = remember(days, columns) { days.chunked(columns) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(3.5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { cell ->
                    val isSelected = selectedDateKey != null && cell.dateKey == selectedDateKey
                    val cellColor = calendarHeatmapLevelColor(emptyBase, dark, primary, cell.intensityLevel)
                    val shape = RoundedCornerShape(4.dp)
                    // Each cell remembers its own interaction source at its place in the row. With
                    // indication set to null, a tap shows no ripple, and the border is the only
                    // sign of selection.
                    val interactionSource = remember { MutableInteractionSource() }
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(shape)
                            .background(cellColor)
                            .then(
                                if (isSelected) {
                                    // The selected cell gets a thicker border than the faint
                                    // outline on other cells, so it stands out without a change of
                                    // fill.
                                    Modifier.border(1.8.dp, highlightAmber, shape)
                                } else {
                                    Modifier.border(0.5.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.2f), shape)
                                },
                            )
                            .clickable(interactionSource = interactionSource, indication = null) { onSelectDay(cell) },
                    )
                }
                // Pad a short last row so cells keep the same width.
                repeat(columns - row.size) {
                    // Each padding spacer takes the same weight and square ratio as a cell. For
                    // example, a 2-cell last row in 14 columns gets 12 spacers, so its cells are
                    // as wide as those above.
                    Spacer(Modifier.weight(1f).aspectRatio(1f))
                }
            }
        }

        Spacer(Modifier.height(2.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${localizeHeatmapCellDate(days.first(), lang)} – ${localizeHeatmapCellDate(days.last(), lang)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.5.sp,
                style = MaterialTheme.typography.labelSmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = tr("轻", "Less", "輕"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The legend draws levels 0 through 4, the same range the colour mapping clamps
                // to, so each swatch matches a cell colour.
                repeat(5) { i ->
                    Box(
                        Modifier
                            .size(9.dp)
                            .clip(RoundedCornerShape(2.5.dp))
                            .background(calendarHeatmapLevelColor(emptyBase, dark, primary, i)),
                    )
                }
                Text(
                    text = tr("高产", "More", "高產"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

// Maps an intensity level (clamped to 0..4) to its cell colour.
private fun calendarHeatmapLevelColor(
    empty: Color,
    dark: Boolean,
    primary: Color,
    level: Int,
): Color = when (level.coerceIn(0, 4)) {
    // Level 0 uses the neutral surface variant instead of emerald. Negative levels clamp here, and
    // levels above 4 fall through to primary.
    0 -> empty.copy(alpha = if (dark) 0.55f else 0.9f)
    1 -> typeFreeEmerald.copy(alpha = if (dark) 0.28f else 0.24f)
    2 -> typeFreeEmerald.copy(alpha = if (dark) 0.55f else 0.52f)
    3 -> if (dark) typeFreeEmeraldLight else typeFreeEmerald
    else -> primary
}
