package com.elsalin.ime.ui.screens.insights

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.stats.MonthlyTrendPoint
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeEmeraldLight

@Composable
fun MonthlyStackedTrendChart(
    points: List<MonthlyTrendPoint>,
    selectedMonth: Int,
    onSelectMonth: (MonthlyTrendPoint) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no points, only a placeholder is shown and nothing below is composed.
    if (points.isEmpty()) {
        Box(
            modifier = modifier.fillMaxWidth().height(128.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = tr("暂无月度成长记录", "No monthly trend data yet", "暫無月度成長記錄"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        return
    }

    val palette = LocalTypeFreeKeyboardPalette.current
    val emerald = if (palette.isDark) TypeFreeEmeraldLight else TypeFreeEmerald
    val primary = MaterialTheme.colorScheme.primary
    val gridColor = MaterialTheme.colorScheme.outline.copy(alpha = if (palette.isDark) 0.28f else 0.35f)
    val selectedBackground = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (palette.isDark) 0.55f else 0.75f)
    val trackColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f)
    // Clamped to at least 1 so the ratio below never divides by zero, even when every month has
    // zero characters.
    val maxTotal = remember(points) { points.maxOfOrNull { it.totalChars }?.coerceAtLeast(1) ?: 1 }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(126.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Dashed guide lines near the top and middle, solid baseline at the bottom.
            val drawGrid = remember<DrawScope.() -> Unit>(gridColor) {
                {
                    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
                    // The first two lines are dashed and the last one is a solid baseline.
                    listOf(0.08f, 0.54f, 0.99f).forEachIndexed { index, ratio ->
                        val y = size.height * ratio
                        drawLine(
                            color = gridColor,
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = 0.8.dp.toPx(),
                            pathEffect = if (index < 2) dashEffect else null,
                        )
                    }
                }
            }
            // This Canvas comes before the Row, so the bars paint over the grid. It covers only
            // the top 102dp, leaving room for the month labels.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(102.dp)
                    .align(Alignment.TopCenter),
                onDraw = drawGrid,
            )

            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                points.forEach { point ->
                    val selected = point.month == selectedMonth
                    // Future months and months with no characters get no bar. Any other month is
                    // raised to at least 8% of the track so it stays visible. For example, 50
                    // characters against a maximum of 2000 gives 0.025, which is shown as 0.08.
                    val totalRatio = when {
                        point.isFuture || point.totalChars <= 0 -> 0f
                        else -> (point.totalChars.toFloat() / maxTotal.toFloat()).coerceIn(0.08f, 1f)
                    }
                    // This guard keeps an empty month from dividing by zero. The share is measured
                    // against the month's own total, not against maxTotal.
                    val voiceShare = if (point.totalChars > 0) {
                        point.voiceChars.toFloat() / point.totalChars.toFloat()
                    } else {
                        0f
                    }
                    val animatedTotal = animateFloatAsState(
                        targetValue = totalRatio,
                        animationSpec = spring(dampingRatio = 0.78f, stiffness = 360f),
                        label = "monthTotal_${point.month}",
                    )
                    val animatedVoiceShare = animateFloatAsState(
                        targetValue = voiceShare,
                        animationSpec = spring(dampingRatio = 0.80f, stiffness = 360f),
                        label = "monthVoice_${point.month}",
                    )

                    val interactionSource = remember { MutableInteractionSource() }
                    // Keyed on the point and the callback, so clickable gets the same lambda
                    // across recompositions.
                    val onClick = remember(point, onSelectMonth) { { onSelectMonth(point) } }
                    // The State objects are passed in rather than their values, so .value is read
                    // inside the draw lambda. Each animation frame then only redraws this Canvas
                    // instead of recomposing the column.
                    val drawColumn = remember<DrawScope.() -> Unit>(point, trackColor, gridColor, emerald, selected, primary, animatedTotal, animatedVoiceShare) {
                        {
                            drawMonthColumn(
                                point = point,
                                trackColor = trackColor,
                                gridColor = gridColor,
                                emerald = emerald,
                                selected = selected,
                                primary = primary,
                                animatedTotal = animatedTotal,
                                animatedVoiceShare = animatedVoiceShare,
                            )
                        }
                    }
                    // Every month takes an equal share of the width. Ripple is turned off, so
                    // selection shows only through the background.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) selectedBackground else Color.Transparent)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = onClick,
                            )
                            .padding(vertical = 3.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Bottom,
                    ) {
                        // weight(1f) gives the bar all the height left above the label.
                        Canvas(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(horizontal = 3.dp, vertical = 2.dp),
                            onDraw = drawColumn,
                        )
                        Spacer(modifier = Modifier.height(3.dp))
                        Text(
                            text = point.month.toString(),
                            color = when {
                                selected -> MaterialTheme.colorScheme.onSurface
                                point.isFuture -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            fontSize = 10.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(emerald))
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = tr("语音", "Voice", "語音"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.5.sp,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(modifier = Modifier.width(10.dp))
            // This alpha matches the selected bar's primary alpha in drawMonthColumn.
            Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(primary.copy(alpha = 0.72f)))
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = tr("键盘", "Keyboard", "鍵盤"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.5.sp,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

private fun DrawScope.drawMonthColumn(
    point: MonthlyTrendPoint,
    trackColor: Color,
    gridColor: Color,
    emerald: Color,
    selected: Boolean,
    primary: Color,
    animatedTotal: State<Float>,
    animatedVoiceShare: State<Float>,
) {
    // The selected bar is wider and centred. With a 30px canvas it is 17.4px wide, starting at
    // 6.3px.
    val barWidth = size.width * if (selected) 0.58f else 0.48f
    val left = (size.width - barWidth) / 2f
    // A radius of half the bar width gives fully rounded ends.
    val corner = CornerRadius(barWidth / 2f, barWidth / 2f)
    drawRoundRect(
        color = trackColor,
        topLeft = Offset(left, 0f),
        size = Size(barWidth, size.height),
        cornerRadius = corner,
    )
    drawLine(
        color = gridColor.copy(alpha = if (selected) 0.65f else 0.35f),
        start = Offset(left, 0f),
        end = Offset(left + barWidth, 0f),
        strokeWidth = 0.9.dp.toPx(),
    )
    // The track and its top line are drawn before this return, so future and empty months still
    // show an empty column. The spring settling toward 0 can dip below zero, and the last check
    // skips drawing in that case.
    if (point.isFuture || point.totalChars <= 0 || animatedTotal.value <= 0f) return

    // At least 5dp tall, so the pill-shaped caps still render on very small months.
    val filledHeight = (size.height * animatedTotal.value).coerceAtLeast(5.dp.toPx())
    val top = size.height - filledHeight
    drawRoundRect(
        color = primary.copy(alpha = if (selected) 0.72f else 0.52f),
        topLeft = Offset(left, top),
        size = Size(barWidth, filledHeight),
        cornerRadius = corner,
    )
    // The voice segment is painted over the primary bar from the bottom, so the keyboard part is
    // whatever primary stays visible above it. For example, an 80px bar with a 0.25 share gets a
    // 20px voice segment. The spring can overshoot below zero, hence the clamp.
    val voiceHeight = (filledHeight * animatedVoiceShare.value).coerceAtLeast(0f)
    // Segments under half a dp are skipped rather than drawn as a sliver.
    if (voiceHeight > 0.5f.dp.toPx()) {
        drawRoundRect(
            color = emerald.copy(alpha = if (selected) 0.95f else 0.82f),
            topLeft = Offset(left, size.height - voiceHeight),
            size = Size(barWidth, voiceHeight),
            cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f),
        )
    }
}
