/*
 * Draws the charts of the insights screen with Compose and holds the small helpers they share for
 * number, date and label text. Each chart first normalises its input: it clamps negatives to zero,
 * pads or cuts the data to a fixed length where it needs one, and keeps every maximum at least 1
 * so that divisions are safe. It then animates each bar's target fraction with a spring and paints
 * on a Canvas. Colours come from the keyboard palette's dark flag, the Material colour scheme and
 * the emerald and amber theme colours. The caller owns any selection: the heatmap, month chart and
 * hourly waveform get the selected key and report taps through callbacks. The month chart passes
 * its animation State objects into a separate draw function, so the animated values are read while
 * drawing.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.stats.HeatmapDayCell
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.jev.memory.JevAxisGroup
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeEmeraldLight
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.TypeFreeAmber
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.elsalin.ime.data.stats.MonthlyTrendPoint
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import com.elsalin.ime.data.stats.JevAxisTendencySummary

/**
 * Holds English month abbreviations in calendar order, indexed by month number minus one;
 * localizeHeatmapCellDate reads it only after checking that the month is in 1..12.
 */
internal val EN_SHORT_MONTHS = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/**
 * Negative counts show as 0. Below 10,000 the full count is printed with comma grouping, so 9876
 * becomes "9,876" in both branches. From 10,000 up, English divides by 1000 and appends "k" (12345
 * becomes "12.3k"), while every other language divides by 10,000 and appends "w" (12345 becomes
 * "1.2w"). Locale.US keeps '.' as the decimal mark and ',' as the grouping mark whatever the
 * device locale is.
 */
fun formatChartCompactChars(chars: Int, lang: AppLang = AppLang.ZH_CN): String {
    val c = chars.coerceAtLeast(0)
    return if (lang == AppLang.EN) {
        if (c >= 10_000) "%.1fk".format(Locale.US, c / 1000.0) else "%,d".format(Locale.US, c)
    } else {
        if (c >= 10_000) "%.1fw".format(Locale.US, c / 10_000.0) else "%,d".format(Locale.US, c)
    }
}

/**
 * Only English gets a rebuilt label. Every other language returns the cell's precomputed dateLabel
 * unchanged.
 */
internal fun localizeHeatmapCellDate(cell: HeatmapDayCell, lang: AppLang): String {
    if (lang != AppLang.EN) return cell.dateLabel
    // dateKey is yyyyMMdd; derive "Mon d".
    val m = (cell.dateKey / 100) % 100
    val d = cell.dateKey % 100
    // This guards the array index. A month outside 1..12 or a day outside 1..31 falls back to
    // dateLabel. The day check does not depend on the month.
    if (m !in 1..12 || d !in 1..31) return cell.dateLabel
    return "${EN_SHORT_MONTHS[m - 1]} $d"
}

/**
 * Returns one fixed title per group. The expression-bodied when has no else branch, so it must
 * cover every JevAxisGroup value. The fallback is used only when the picked text is blank.
 */
internal fun localizeJevAxisGroupTitle(group: JevAxisGroup, fallback: String, lang: AppLang): String =
    when (group) {
        JevAxisGroup.PEER_TECH -> AppStrings.pick(lang, "技术与同频探讨", "Technical & Peer Discussion", "技術與同頻探討")
        JevAxisGroup.TKI_GAME -> AppStrings.pick(lang, "沟通博弈策略", "Negotiation & Stance Strategy", "溝通博弈策略")
        JevAxisGroup.GROUP_BYSTANDER -> AppStrings.pick(lang, "群聊旁观互动", "Group Chat Engagement", "群聊旁觀互動")
        JevAxisGroup.BOTTOM_LINE_LOCKED -> AppStrings.pick(lang, "底牌锁定表达", "Bottom-Line Grounded Tone", "底牌鎖定表達")
    }.ifBlank { fallback }

/**
 * Each group has exactly three labels in index order. An index outside 0..2, including a negative
 * one, returns the fallback. Unlike the title function, this one does not replace blank text with
 * the fallback.
 */
internal fun localizeJevAxisLabel(group: JevAxisGroup, index: Int, fallback: String, lang: AppLang): String {
    val text = when (group) {
        JevAxisGroup.PEER_TECH -> listOf(
            AppStrings.pick(lang, "同频升维", "Align & Elevate", "同頻升維"),
            AppStrings.pick(lang, "温和勘误", "Gentle Fix", "溫和勘誤"),
            AppStrings.pick(lang, "极客外推", "Deep Dive", "極客外推"),
        )
        JevAxisGroup.TKI_GAME -> listOf(
            AppStrings.pick(lang, "协同破局", "Win-Win", "協同破局"),
            AppStrings.pick(lang, "温和设限", "Firm Boundary", "溫和設限"),
            AppStrings.pick(lang, "升维重构", "Reframe", "升維重構"),
        )
        JevAxisGroup.GROUP_BYSTANDER -> listOf(
            AppStrings.pick(lang, "场外递梗", "Light Riff", "場外遞梗"),
            AppStrings.pick(lang, "顺题聊事", "On-Topic", "順題聊事"),
            AppStrings.pick(lang, "幽默转场", "Witty Pivot", "幽默轉場"),
        )
        JevAxisGroup.BOTTOM_LINE_LOCKED -> listOf(
            AppStrings.pick(lang, "周全给面", "Save Face", "周全給面"),
            AppStrings.pick(lang, "松弛直给", "Candid", "鬆弛直給"),
            AppStrings.pick(lang, "锚定闭环", "Anchor Goal", "錨定收束"),
        )
    }
    return text.getOrElse(index) { fallback }
}

/**
 * 近 7 天直方图：最右一柱为最新一天，以强调色绘制。
 * 波形只反映近期相对强弱。
 */
@Composable
fun MiniSevenDayWaveform(
    values: List<Int>,
    modifier: Modifier = Modifier,
) {
    // Always yields exactly seven values with the newest at index 6. The code keeps only the last
    // seven, clamps negatives and left-pads with zeros, so [5, 8] becomes [0, 0, 0, 0, 0, 5, 8].
    val last7 = remember(values) {
        val v = values.takeLast(7).map { it.coerceAtLeast(0) }
        List(7 - v.size) { 0 } + v
    }
    // The floor of 1 keeps the division below safe when every day is zero.
    val maxV = remember(last7) {
        last7.maxOrNull()?.coerceAtLeast(1) ?: 1
    }
    // Runs one spring animation per bar. Because last7 always has seven entries, the animation
    // calls stay in the same order on every recomposition. A non-zero day gets at least 0.14 of
    // the range: with a maximum of 50, a value of 3 would be 0.06 and is raised to 0.14. A zero
    // day targets 0.
    val fracAnim = last7.mapIndexed { i, v ->
        val target = if (v <= 0) 0f else (v.toFloat() / maxV).coerceIn(0.14f, 1f)
        val frac by animateFloatAsState(
            targetValue = target,
            animationSpec = spring(
                dampingRatio = 0.78f,
                stiffness = 360f
            ),
            label = "miniWaveBar_$i",
        )
        frac
    }
    // 按主题判定深色，深色下最右柱从 emerald 换 emeraldLight。
    val isDarkTheme = LocalTypeFreeKeyboardPalette.current.isDark
    val barPrimary = MaterialTheme.colorScheme.primary
    val barAccent = if (isDarkTheme) com.elsalin.ime.ui.theme.TypeFreeEmeraldLight else com.elsalin.ime.ui.theme.TypeFreeEmerald
    // 零值柱的灰色轨道色
    val barTrackIdle = MaterialTheme.colorScheme.outline.copy(alpha = if (isDarkTheme) 0.45f else 0.55f)
    // defaultMinSize gives the chart 76×32 dp when the caller sets no size.
    Canvas(modifier = modifier.defaultMinSize(minWidth = 76.dp, minHeight = 32.dp)) {
        val w = size.width
        val h = size.height
        // A canvas of 1 px or less in either direction draws nothing.
        if (w <= 1f || h <= 1f) return@Canvas
        // The gap is 6.5% of the width, clamped to 2.5–5 dp, and the seven bars share what is left
        // after six gaps. At 200 px and density 2, 13 px is clamped to 10 px, so each bar is (200
        // - 60) / 7 = 20 px wide.
        val gap = (w * 0.065f).coerceIn(2.5.dp.toPx(), 5.dp.toPx())
        val barW = ((w - gap * 6f) / 7f).coerceAtLeast(3.dp.toPx())
        // 最小柱高
        val minActive = (h * 0.14f).coerceAtLeast(3.dp.toPx())
        for (i in 0 until 7) {
            val v = last7[i]
            val f = fracAnim[i]
            // A non-zero bar adds f times the space above the floor, so f = 1 fills the whole
            // height. The coerceAtMost keeps a spring overshoot from drawing past the top.
            val barH = if (v <= 0) {
                minActive
            } else {
                (minActive + (h - minActive) * f).coerceAtMost(h)
            }
            val left = i * (barW + gap)
            val top = h - barH
            // A zero day is always grey, even the newest one. Index 6 gets the accent colour. The
            // other bars use primary with alpha rising as 0.24 + 0.42 × i / 6, from 0.24 at i = 0
            // to 0.59 at i = 5.
            val baseColor = when {
                // 零值柱用 outline 灰
                v <= 0 -> barTrackIdle
                i == 6 -> barAccent
                else -> {
                    val t = i / 6f
                    barPrimary.copy(alpha = 0.24f + 0.42f * t)
                }
            }
            // A corner radius of half the bar width gives each bar fully rounded ends.
            drawRoundRect(
                color = baseColor,
                topLeft = Offset(left, top),
                size = androidx.compose.ui.geometry.Size(barW, barH),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(barW / 2f),
            )
        }
    }
}

// Dual-track bar that splits a voice count and a keyboard count into a labelled,
// animated two-colour bar.
@Composable
fun DualTrackRatioBar(
    voiceChars: Int,
    keyboardChars: Int,
    modifier: Modifier = Modifier,
) {
    val voice = voiceChars.coerceAtLeast(0)
    val kb = keyboardChars.coerceAtLeast(0)
    val total = voice + kb
    // The voice percentage is truncated, and the keyboard percentage is its complement, so the two
    // labels add up to 100 whenever there is data. With voice 1 and keyboard 2, 33.3 becomes 33
    // and keyboard shows 67. With no data both show 0%.
    val voicePct = if (total > 0) {
        (voice * 100f / total).toInt().coerceIn(0, 100)
    } else {
        0
    }
    val keyboardPct = if (total > 0) {
        (100 - voicePct).coerceIn(0, 100)
    } else {
        0
    }
    // The bar animates the exact fraction rather than the rounded percentage.
    val targetVoiceFrac = if (total > 0) voice.toFloat() / total else 0f
    val animatedVoiceFrac by animateFloatAsState(
        targetValue = targetVoiceFrac,
        animationSpec = spring(
            dampingRatio = 0.8f,
            stiffness = 340f,
        ),
        label = "dualTrackVoiceFraction",
    )
    val lang = LocalAppLanguage.current
    val keyboardPalette = LocalTypeFreeKeyboardPalette.current
    // In dark palettes voice uses the lighter emerald and keyboard uses primary at 0.72 alpha.
    // Light palettes use plain emerald and 0.78 alpha.
    val voiceBarColor = if (keyboardPalette.isDark) TypeFreeEmeraldLight else TypeFreeEmerald
    val keyboardBarColor = if (keyboardPalette.isDark) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.72f)
    } else {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.78f)
    }
    val emptyBarColor = MaterialTheme.colorScheme.surfaceVariant
    // Counts are shortened with formatChartCompactChars in the current app language, so large
    // totals read as "k" or "w".
    val voiceCharsLabel = formatChartCompactChars(voice, lang)
    val keyboardCharsLabel = formatChartCompactChars(kb, lang)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header mirrors the two legends: voice sits at the left as dot, percent and count,
        // and keyboard sits at the right as count, percent and dot.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(voiceBarColor),
                )
                Text(
                    text = tr(
                        "语音口述 $voicePct%",
                        "Voice $voicePct%",
                        "語音口述 $voicePct%",
                    ),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = tr(
                        "$voiceCharsLabel 字",
                        "$voiceCharsLabel chars",
                        "$voiceCharsLabel 字",
                    ),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(
                    text = tr(
                        "$keyboardCharsLabel 字",
                        "$keyboardCharsLabel chars",
                        "$keyboardCharsLabel 字",
                    ),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = tr(
                        "键盘 $keyboardPct%",
                        "Keyboard $keyboardPct%",
                        "鍵盤 $keyboardPct%",
                    ),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(keyboardBarColor),
                )
            }
        }
        // A 10 dp track whose corner radius of half its height turns every segment into a pill.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp),
        ) {
            val w = size.width
            val h = size.height
            if (w <= 1f || h <= 1f) {
                return@Canvas
            }
            val cr = CornerRadius(h / 2f, h / 2f)
            // When there is no data at all, one full-width surfaceVariant pill is drawn and
            // nothing else.
            if (total <= 0) {
                drawRoundRect(
                    color = emptyBarColor,
                    topLeft = Offset.Zero,
                    size = size,
                    cornerRadius = cr,
                )
                return@Canvas
            }
            val gap = 2.5.dp.toPx()
            // Each segment keeps a minimum width so a small share stays visible.
            val minSeg = 8.dp.toPx().coerceAtMost(w * 0.25f)
            when {
                // When only one source has characters, it fills the whole pill with no gap. Which
                // branch runs depends on the raw counts, not on the animated fraction.
                voice > 0 && kb == 0 -> {
                    drawRoundRect(
                        color = voiceBarColor,
                        topLeft = Offset.Zero,
                        size = size,
                        cornerRadius = cr,
                    )
                }
                kb > 0 && voice == 0 -> {
                    drawRoundRect(
                        color = keyboardBarColor,
                        topLeft = Offset.Zero,
                        size = size,
                        cornerRadius = cr,
                    )
                }
                else -> {
                    // The floor of two minimum widths keeps the coerceIn range non-empty; without
                    // it, coerceIn would throw. Example: width 300, gap 5 and minSeg 16 give
                    // usable = 295. A fraction of 0.02 gives 5.9, which is raised to 16, leaving
                    // 279 for keyboard, so 16 + 5 + 279 = 300.
                    val usable = (w - gap).coerceAtLeast(minSeg * 2f)
                    val voiceWidth = (usable * animatedVoiceFrac)
                        .coerceIn(minSeg, usable - minSeg)
                    val kbWidth = (usable - voiceWidth).coerceAtLeast(minSeg)
                    drawRoundRect(
                        color = voiceBarColor,
                        topLeft = Offset.Zero,
                        size = Size(voiceWidth, h),
                        cornerRadius = cr,
                    )
                    // The keyboard segment starts right after the voice segment plus the gap, so
                    // the two pills never overlap.
                    drawRoundRect(
                        color = keyboardBarColor,
                        topLeft = Offset(voiceWidth + gap, 0f),
                        size = Size(kbWidth, h),
                        cornerRadius = cr,
                    )
                }
            }
        }
    }
}

// Calendar heatmap grid: an empty state, rows of day cells, and a legend
// showing the date range and the colour of each intensity level.
@Composable
fun CalendarHeatmapGrid(
    days: List<HeatmapDayCell>,
    selectedDateKey: Int?,
    onSelectDay: (HeatmapDayCell) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list shows an 84 dp placeholder and returns early. This also protects the
    // days.first() and days.last() calls in the legend, which would throw on an empty list.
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
    // The selection border is amber in dark palettes and onSurface in light ones.
    val highlightAmber = if (dark) TypeFreeAmber else MaterialTheme.colorScheme.onSurface
    // Short ranges use one week per row, longer ones two weeks per row.
    val columns = if (days.size <= 28) 7 else 14
    // Cells fill rows in list order. For example, 30 days use 14 columns and chunk into rows of
    // 14, 14 and 2.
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
                    // Each cell remembers its own interaction source, and the clickable below
                    // passes indication = null, so a tap shows no ripple.
                    val interactionSource = remember { MutableInteractionSource() }
                    // weight(1f) with aspectRatio(1f) keeps every cell square and the same width
                    // across the row.
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(shape)
                            .background(cellColor)
                            .then(
                                if (isSelected) {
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
            // The range label shows the first and last cells in list order, each localised the
            // same way as the cells.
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
                // The five legend swatches call the same colour function for levels 0..4, so the
                // legend always matches the cell colours.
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
internal fun calendarHeatmapLevelColor(
    empty: Color,
    dark: Boolean,
    primary: Color,
    level: Int,
): Color = when (level.coerceIn(0, 4)) {
    // Level 0 is the empty base colour, levels 1 and 2 are translucent emerald, and level 3 is
    // solid emerald (the light variant in dark mode). Level 4, and any higher level after
    // clamping, is primary. Negative levels clamp to 0.
    0 -> empty.copy(alpha = if (dark) 0.55f else 0.9f)
    1 -> TypeFreeEmerald.copy(alpha = if (dark) 0.28f else 0.24f)
    2 -> TypeFreeEmerald.copy(alpha = if (dark) 0.55f else 0.52f)
    3 -> if (dark) TypeFreeEmeraldLight else TypeFreeEmerald
    else -> primary
}

/**
 * Draws one equally wide, tappable column per point in list order over a grid. It highlights the
 * column whose month equals selectedMonth and passes the tapped point to onSelectMonth.
 */
@Composable
fun MonthlyStackedTrendChart(
    points: List<MonthlyTrendPoint>,
    selectedMonth: Int,
    onSelectMonth: (MonthlyTrendPoint) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no points it shows a 128 dp placeholder and returns before any animation starts.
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
    // The maximum runs over every point, future ones included, and has a floor of 1 so the ratios
    // below can divide safely.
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
            // The grid canvas covers only the top 102 dp of the 126 dp box. The column row drawn
            // after it fills the whole box, label area included, and sits on top.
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
                    // Future and empty months target 0. Other months get at least 0.08 of the
                    // maximum: with a maximum of 10,000, a month of 300 would be 0.03 and is
                    // raised to 0.08.
                    val totalRatio = when {
                        point.isFuture || point.totalChars <= 0 -> 0f
                        else -> (point.totalChars.toFloat() / maxTotal.toFloat()).coerceIn(0.08f, 1f)
                    }
                    // The voice share is the fraction of this month's own total, so it sets how
                    // much of the filled bar is emerald.
                    val voiceShare = if (point.totalChars > 0) {
                        point.voiceChars.toFloat() / point.totalChars.toFloat()
                    } else {
                        0f
                    }
                    // These states are kept as State objects rather than delegated, and
                    // drawMonthColumn reads them during drawing. Spring frames therefore redraw
                    // the canvas without recomposing, and the remember keys below stay stable
                    // while the values change.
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
                    // The click lambda is remembered per point and callback, so the clickable gets
                    // the same lambda object until the point or callback changes.
                    val onClick = remember(point, onSelectMonth) { { onSelectMonth(point) } }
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
                    // Each column takes an equal share of the width. It gets a rounded background
                    // only when selected, and taps show no ripple.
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
                        // The bar canvas takes all the height left above the month label, inset by
                        // a few dp on each side.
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
                                // Future months dim their label to 45% alpha; the selected month
                                // is bold in onSurface.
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

        // This legend uses the same emerald and the primary alpha of a selected column's fill,
        // 0.72.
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

/**
 * Paints one month: a full-height track, a short cap line at the top, then a primary fill from the
 * bottom and an emerald voice fill laid over its lower part. A selected column is wider, 58% of
 * the canvas width against 48%, and centred: at 40 px a selected bar is 23.2 px wide starting at
 * 8.4 px.
 */
internal fun DrawScope.drawMonthColumn(
    point: MonthlyTrendPoint,
    trackColor: Color,
    gridColor: Color,
    emerald: Color,
    selected: Boolean,
    primary: Color,
    animatedTotal: State<Float>,
    animatedVoiceShare: State<Float>,
) {
    val barWidth = size.width * if (selected) 0.58f else 0.48f
    val left = (size.width - barWidth) / 2f
    val corner = CornerRadius(barWidth / 2f, barWidth / 2f)
    drawRoundRect(
        color = trackColor,
        topLeft = Offset(left, 0f),
        size = Size(barWidth, size.height),
        cornerRadius = corner,
    )
    // The top cap is brighter on the selected column, at 0.65 alpha against 0.35.
    drawLine(
        color = gridColor.copy(alpha = if (selected) 0.65f else 0.35f),
        start = Offset(left, 0f),
        end = Offset(left + barWidth, 0f),
        strokeWidth = 0.9.dp.toPx(),
    )
    // A future month, an empty month, or a fill still animating from zero stops after the track
    // and the cap.
    if (point.isFuture || point.totalChars <= 0 || animatedTotal.value <= 0f) return

    // The fill is at least 5 dp high, so any month with data stays visible, even early in its
    // animation.
    val filledHeight = (size.height * animatedTotal.value).coerceAtLeast(5.dp.toPx())
    val top = size.height - filledHeight
    drawRoundRect(
        color = primary.copy(alpha = if (selected) 0.72f else 0.52f),
        topLeft = Offset(left, top),
        size = Size(barWidth, filledHeight),
        cornerRadius = corner,
    )
    // The voice part is its share of the filled height. It is drawn from the bottom over the
    // primary fill, so primary shows only above it: a filled height of 80 px with share 0.25 gives
    // 20 px of emerald under 60 px of primary. Parts of 0.5 dp or less are skipped.
    val voiceHeight = (filledHeight * animatedVoiceShare.value).coerceAtLeast(0f)
    if (voiceHeight > 0.5f.dp.toPx()) {
        drawRoundRect(
            color = emerald.copy(alpha = if (selected) 0.95f else 0.82f),
            topLeft = Offset(left, size.height - voiceHeight),
            size = Size(barWidth, voiceHeight),
            cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f),
        )
    }
}

// Draws one month's bar: a short stub for future or empty months, otherwise
// the key segment at the bottom with the voice segment stacked above it.
internal fun DrawScope.drawMonthlyTrendBar(
    point: MonthlyTrendPoint,
    futureColor: Color,
    baseColor: Color,
    voiceColor: Color,
    keyColor: Color,
    highlighted: Boolean,
    barWidthState: State<Float>,
    voiceWidthState: State<Float>
) {
    // The bar is 72% of the canvas width, clamped to 5–13 dp and centred.
    val barWidth = (size.width * 0.72f).coerceIn(5.dp.toPx(), 13.dp.toPx())
    val leftStart = (size.width - barWidth) / 2f
    val corner = CornerRadius(barWidth / 2f, barWidth / 2f)

    // A month with no data draws only a 3.5 dp stub. Future months use futureColor; empty past
    // months use baseColor at 0.55 alpha.
    if (point.isFuture || point.totalChars <= 0) {
        val emptyHeight = 3.5.dp.toPx()
        drawRoundRect(
            color = if (point.isFuture) futureColor else baseColor.copy(alpha = 0.55f),
            topLeft = Offset(leftStart, size.height - emptyHeight),
            size = Size(barWidth, emptyHeight),
            cornerRadius = corner
        )
        return
    }

    // The total height is barWidthState's value times the canvas height, with a 6 dp floor.
    val totalHeight = (size.height * barWidthState.value).coerceAtLeast(6.dp.toPx())
    // A segment is drawn only when its own count is positive, and each drawn segment is at least 3
    // dp. The key segment gets what the voice segment leaves: with a total of 40 px and a share of
    // 0.05, voice becomes 3 px and key 37 px.
    val voiceHeight = if (point.voiceChars > 0) {
        (totalHeight * voiceWidthState.value).coerceAtLeast(3.dp.toPx())
    } else 0f
    val keyHeight = if (point.keyChars > 0) {
        (totalHeight - voiceHeight).coerceAtLeast(3.dp.toPx())
    } else 0f
    val voiceAlpha = if (highlighted) 1f else 0.74f
    val keyAlpha = if (highlighted) 0.86f else 0.42f

    if (keyHeight > 0f) {
        // The key segment starts at the bottom and is clamped to the canvas height.
        val safeKeyHeight = keyHeight.coerceAtMost(size.height)
        drawRoundRect(
            color = keyColor.copy(alpha = keyAlpha),
            topLeft = Offset(leftStart, size.height - safeKeyHeight),
            size = Size(barWidth, safeKeyHeight),
            cornerRadius = corner
        )
    }
    if (voiceHeight > 0f) {
        // The voice segment sits above the key segment with a 1.5 dp gap. Its height is limited to
        // the space left, but never below 3 dp, and its top never rises above 0.
        val gap = if (keyHeight > 0f) 1.5.dp.toPx() else 0f
        val safeVoiceHeight = voiceHeight.coerceAtMost((size.height - keyHeight - gap).coerceAtLeast(3.dp.toPx()))
        drawRoundRect(
            color = voiceColor.copy(alpha = voiceAlpha),
            topLeft = Offset(leftStart, (size.height - keyHeight - gap - safeVoiceHeight).coerceAtLeast(0f)),
            size = Size(barWidth, safeVoiceHeight),
            cornerRadius = corner
        )
    }
}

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
    // Each series always has exactly 24 entries. Missing hours become 0, extra entries are ignored
    // and negatives are clamped.
    val voice = remember(hourlyVoice) { List(24) { i -> (hourlyVoice.getOrElse(i) { 0 }).coerceAtLeast(0) } }
    val key = remember(hourlyKey) { List(24) { i -> (hourlyKey.getOrElse(i) { 0 }).coerceAtLeast(0) } }
    // The scale is the largest combined voice plus key count in any hour, with a floor of 1.
    val max = remember(voice, key) { (0 until 24).maxOfOrNull { voice[it] + key[it] }?.coerceAtLeast(1) ?: 1 }
    val selectedHourSafe = selectedHour.coerceIn(0, 23)
    // The pointerInput(Unit) blocks are never restarted, so they reach the latest callback through
    // this updated state rather than capturing the first one.
    val currentOnSelectHour by rememberUpdatedState(onSelectHour)
    // Remembers the last hour reached by touch, so a drag vibrates only when it crosses into a new
    // hour. It is seeded from the selected hour only on first composition.
    var lastHapticHour by remember { mutableIntStateOf(selectedHourSafe) }
    val haptic = LocalHapticFeedback.current

    val isDark = LocalTypeFreeKeyboardPalette.current.isDark
    val voiceColor = if (isDark) TypeFreeEmeraldLight else TypeFreeEmerald
    val keyColor = MaterialTheme.colorScheme.primary
    val idleColor = MaterialTheme.colorScheme.outline.copy(alpha = if (isDark) 0.30f else 0.42f)
    val selectedTrackColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (isDark) 0.72f else 0.90f)
    val strongOutline = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)

    // Runs 24 spring animations in a fixed order. A non-zero hour targets at least 0.08 of the
    // scale; an empty hour targets 0.
    val animatedBars = (0 until 24).map { i ->
        val rawTotal = voice[i] + key[i]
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
                    // A drag reports its start hour every time, vibrating only if the hour
                    // changed. While moving, it reports and vibrates only when the hour changes.
                    // Consuming each change marks the movement as handled for other pointer
                    // handlers.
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
                                currentOnSelectHour(hour)
                            }
                        },
                    )
                },
        ) {
            if (size.width <= 1f || size.height <= 1f) return@Canvas

            // Each hour gets an equal slot. Its bar is 56% of the slot, clamped to 3.5–9 dp and
            // never wider than the slot. The baseline sits 2 dp above the bottom, and bars leave 6
            // dp of headroom at the top.
            val slotWidth = size.width / 24f
            val barWidth = (slotWidth * 0.56f).coerceIn(3.5.dp.toPx(), 9.dp.toPx()).coerceAtMost(slotWidth)
            val chartHeight = (size.height - 2.dp.toPx()).coerceAtLeast(1f)
            val drawableHeight = (chartHeight - 6.dp.toPx()).coerceAtLeast(1f)
            val radius = CornerRadius(barWidth / 2f, barWidth / 2f)

            drawLine(
                color = strongOutline,
                start = Offset(0f, chartHeight),
                end = Offset(size.width, chartHeight),
                strokeWidth = 0.8.dp.toPx(),
            )

            // The selection band is 1.15 slots wide, at least the bar width plus 6 dp and at most
            // the canvas width. It is centred on the selected slot and shifted to stay inside the
            // canvas: with 20 px slots and a 23 px band, hour 0 would start at -1.5 and is moved
            // to 0.
            val selectedBandWidth = (slotWidth * 1.15f).coerceAtLeast(barWidth + 6.dp.toPx()).coerceAtMost(size.width)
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

                // An hour with no data draws a 3 dp marker on the baseline, tinted with the key
                // colour when it is selected.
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

                // The bar is at least 6 dp high, and the height is split by the voice share. Each
                // present segment is at least 3 dp, so a 6 dp bar with 1% voice still shows 3 dp
                // of each.
                val animatedTotalHeight = (animatedBars[index] * drawableHeight).coerceAtLeast(6.dp.toPx())
                val voiceRatio = voice[index].toFloat() / totalForHour.toFloat()
                val voiceHeight = if (voice[index] > 0) (animatedTotalHeight * voiceRatio).coerceAtLeast(3.dp.toPx()) else 0f
                val keyHeight = if (key[index] > 0) (animatedTotalHeight - voiceHeight).coerceAtLeast(3.dp.toPx()) else 0f
                val voiceAlpha = if (isSelected) 1f else 0.72f
                val keyAlpha = if (isSelected) 0.90f else 0.42f

                // The key segment is drawn from the baseline up and clamped to the drawable
                // height.
                if (keyHeight > 0f) {
                    val top = chartHeight - keyHeight.coerceAtMost(drawableHeight)
                    drawRoundRect(
                        color = keyColor.copy(alpha = keyAlpha),
                        topLeft = Offset(left, top),
                        size = Size(barWidth, keyHeight.coerceAtMost(drawableHeight)),
                        cornerRadius = radius,
                    )
                }

                // The voice segment sits above the key segment with a 1.2 dp gap. It is limited to
                // the drawable height left (at least 3 dp), and its top stays at least 2 dp below
                // the canvas top.
                if (voiceHeight > 0f) {
                    val gap = if (keyHeight > 0f) 1.2.dp.toPx() else 0f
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
            // SpaceBetween spreads the five fixed labels evenly across the width, and the tnum
            // feature keeps digit widths equal.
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

/**
 * Draws the balance bar of a tendency summary: a header with the group title and sample count,
 * a bar of proportional segments, and a legend with each label and its percentage.
 */
@Composable
fun JevAxisBalanceBar(
    tendency: JevAxisTendencySummary,
    modifier: Modifier = Modifier
) {
    // Only as many segments as both lists can supply are shown, and extra entries in the longer
    // list are ignored. With zero segments nothing is drawn, and the function returns before
    // starting any animation.
    val count = minOf(tendency.labels.size, tendency.percents.size)
    if (count == 0) return
    // Percentages are clamped to zero or more and remembered per summary, so the total below
    // reuses them.
    val percents = remember(tendency) { (0 until count).map { tendency.percents[it].coerceAtLeast(0) } }
    val total = remember(percents) { percents.sum() }
    // Shares are divided by their own sum, so the segments fill the whole width even when the
    // percentages don't add up to 100; [30, 30, 30] gives a third each.
    val values = percents.mapIndexed { index, percent ->
        // Segments share the bar evenly when there is no data yet.
        val target = if (total > 0) percent.toFloat() / total else 1f / count
        val animated by animateFloatAsState(
            targetValue = target,
            animationSpec = spring(dampingRatio = 0.8f, stiffness = 400f),
            label = "jevAxisSeg_$index"
        )
        animated
    }
    val language = LocalAppLanguage.current
    val isDark = LocalTypeFreeKeyboardPalette.current.isDark
    // Four colours are cycled with a modulo, so a fifth segment reuses the first colour.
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
            // The localised title falls back to the summary's own groupTitle when the localised
            // text is blank.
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
        // Segments are laid side by side from the left edge, each as wide as its animated share
        // times the canvas width, with square ends.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(9.dp),
            onDraw = remember<DrawScope.() -> Unit>(count, values, colors) {
                {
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
        // Each legend entry shows the clamped raw percentage, not the normalised share, with a dot
        // in the matching segment colour. Labels come from localizeJevAxisLabel, falling back to
        // the summary's own label, and long text is cut with an ellipsis.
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
