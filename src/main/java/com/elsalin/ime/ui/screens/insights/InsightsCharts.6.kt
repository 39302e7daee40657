package com.elsalin.ime.ui.screens.insights

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.typeFreeEmerald
import com.elsalin.ime.ui.theme.typeFreeEmeraldLight

// Dual-track 24-hour waveform: draws voice and key bars per hour, handles tap and drag
// selection, and labels the time axis.
@Composable
fun DualTrack24hWaveform(
    hourlyVoice: List<Int>,
    hourlyKey: List<Int>,
    selectedHour: Int,
    onSelectHour: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Always exactly 24 entries: missing hours read as 0, extra entries are dropped and negatives
    // become 0.
    val voice = remember(hourlyVoice) { List(24) { i -> (hourlyVoice.getOrElse(i) { 0 }).coerceAtLeast(0) } }
    val key = remember(hourlyKey) { List(24) { i -> (hourlyKey.getOrElse(i) { 0 }).coerceAtLeast(0) } }
    // Scale reference for the stacked voice + key total, never below 1, so all-zero input still
    // divides safely.
    val max = remember(voice, key) { (0 until 24).maxOfOrNull { voice[it] + key[it] }?.coerceAtLeast(1) ?: 1 }
    val selectedHourSafe = selectedHour.coerceIn(0, 23)
    // pointerInput(Unit) never restarts its gesture block, so the handlers read the callback
    // through this state and always call the latest one.
    val currentOnSelectHour by rememberUpdatedState(onSelectHour)
    // Hour of the last selection. A drag buzzes only when it crosses into a new hour. A tap
    // updates it without a buzz, so a drag starting on the tapped hour stays silent.
    var lastHapticHour by remember { mutableIntStateOf(selectedHourSafe) }
    val haptic = LocalHapticFeedback.current

    val isDark = LocalTypeFreeKeyboardPalette.current.isDark
    val voiceColor = if (isDark) typeFreeEmeraldLight else typeFreeEmerald
    val keyColor = MaterialTheme.colorScheme.primary
    val idleColor = MaterialTheme.colorScheme.outline.copy(alpha = if (isDark) 0.30f else 0.42f)
    val selectedTrackColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (isDark) 0.72f else 0.90f)
    val strongOutline = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)

    // A fixed 24 calls keep each hour bound to its own animation state across recompositions.
    val animatedBars = (0 until 24).map { i ->
        val rawTotal = voice[i] + key[i]
        // Any non-empty hour gets at least 8% of the drawable height so small counts stay visible;
        // with max 100, a total of 1 gives 0.01, raised to 0.08.
        val target = if (rawTotal <= 0) 0f else (rawTotal.toFloat() / max.toFloat()).coerceIn(0.08f, 1f)
        val animatedFraction by animateFloatAsState(
            targetValue = target,
            animationSpec = spring(dampingRatio = 0.80f, stiffness = 380f),
            label = "hourBar_$i",
        )
        animatedFraction
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(92.dp)
                .pointerInput(Unit) {
                    detectTapGestures { offset ->
                        val hour = (offset.x / size.width.coerceAtLeast(1) * 24f).toInt().coerceIn(0, 23)
                        lastHapticHour = hour
                        currentOnSelectHour(hour)
                    }
                }
                .pointerInput(Unit) {
                    detectHorizontalDragGestures(
                        onDragStart = { offset ->
                            val hour = (offset.x / size.width.coerceAtLeast(1) * 24f).toInt().coerceIn(0, 23)
                            if (hour != lastHapticHour) {
                                lastHapticHour = hour
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            }
                            currentOnSelectHour(hour)
                        },
                        onHorizontalDrag = { change, _ ->
                            change.consume()
                            val hour = (change.position.x / size.width.coerceAtLeast(1) * 24f).toInt().coerceIn(0, 23)
                            if (hour != lastHapticHour) {
                                lastHapticHour = hour
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                // During a drag, selection is reported only when the hour changes.
                                // Drag start reports on every press.
                                currentOnSelectHour(hour)
                            }
                        },
                    )
                },
        ) {
            if (size.width <= 1f || size.height <= 1f) return@Canvas

            val slotWidth = size.width / 24f
            // Bar takes 56% of its slot, held between 3.5 dp and 9 dp but never wider than the
            // slot; a 20 px slot gives 11.2 px.
            val barWidth = (slotWidth * 0.56f).coerceIn(3.5.dp.toPx(), 9.dp.toPx()).coerceAtMost(slotWidth)
            // Leaves 2 dp under the baseline; the drawable height keeps 6 dp free at the top.
            val chartHeight = (size.height - 2.dp.toPx()).coerceAtLeast(1f)
            val drawableHeight = (chartHeight - 6.dp.toPx()).coerceAtLeast(1f)
            val radius = CornerRadius(barWidth / 2f, barWidth / 2f)

            drawLine(
                color = strongOutline,
                start = Offset(0f, chartHeight),
                end = Offset(size.width, chartHeight),
                strokeWidth = 0.8.dp.toPx(),
            )

            val selectedBandWidth = (slotWidth * 1.15f).coerceAtLeast(barWidth + 6.dp.toPx()).coerceAtMost(size.width)
            // Centres the band on the selected slot, shifted inward so hours 0 and 23 stay inside
            // the canvas.
            val selectedX = (selectedHourSafe * slotWidth + slotWidth / 2f - selectedBandWidth / 2f)
                .coerceIn(0f, (size.width - selectedBandWidth).coerceAtLeast(0f))
            drawRoundRect(
                color = selectedTrackColor,
                topLeft = Offset(selectedX, 0f),
                size = Size(selectedBandWidth, chartHeight),
                cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
            )

            for (index in 0 until 24) {
                val totalForHour = voice[index] + key[index]
                val isSelected = index == selectedHourSafe
                val left = index * slotWidth + (slotWidth - barWidth) / 2f

                // Empty hours show a flat 3 dp marker instead of a bar.
                if (totalForHour <= 0) {
                    val markerHeight = 3.dp.toPx()
                    drawRoundRect(
                        color = if (isSelected) keyColor.copy(alpha = 0.45f) else idleColor,
                        topLeft = Offset(left, chartHeight - markerHeight),
                        size = Size(barWidth, markerHeight),
                        cornerRadius = radius,
                    )
                    continue
                }

                val animatedTotalHeight = (animatedBars[index] * drawableHeight).coerceAtLeast(6.dp.toPx())
                val voiceRatio = voice[index].toFloat() / totalForHour.toFloat()
                // Each non-empty track is at least 3 dp, so together they can exceed the animated
                // total. Key takes the remainder above voice.
                val voiceHeight = if (voice[index] > 0) (animatedTotalHeight * voiceRatio).coerceAtLeast(3.dp.toPx()) else 0f
                val keyHeight = if (key[index] > 0) (animatedTotalHeight - voiceHeight).coerceAtLeast(3.dp.toPx()) else 0f
                val voiceAlpha = if (isSelected) 1f else 0.72f
                val keyAlpha = if (isSelected) 0.90f else 0.42f

                // Key sits on the baseline and voice stacks above it, separated by a gap only when
                // key is present.
                if (keyHeight > 0f) {
                    val top = chartHeight - keyHeight.coerceAtMost(drawableHeight)
                    drawRoundRect(
                        color = keyColor.copy(alpha = keyAlpha),
                        topLeft = Offset(left, top),
                        size = Size(barWidth, keyHeight.coerceAtMost(drawableHeight)),
                        cornerRadius = radius,
                    )
                }

                if (voiceHeight > 0f) {
                    val gap = if (keyHeight > 0f) 1.2.dp.toPx() else 0f
                    // Voice is shrunk to fit the space left above key, and its top never rises
                    // above 2 dp.
                    val availableVoiceHeight = (drawableHeight - keyHeight - gap).coerceAtLeast(3.dp.toPx())
                    val height = voiceHeight.coerceAtMost(availableVoiceHeight)
                    val top = (chartHeight - keyHeight - gap - height).coerceAtLeast(2.dp.toPx())
                    drawRoundRect(
                        color = voiceColor.copy(alpha = voiceAlpha),
                        topLeft = Offset(left, top),
                        size = Size(barWidth, height),
                        cornerRadius = radius,
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // SpaceBetween spreads these evenly, with the first and last labels flush to the
            // edges.
            listOf("00:00", "06:00", "12:00", "18:00", "23:00").forEach { label ->
                Text(
                    text = label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}
