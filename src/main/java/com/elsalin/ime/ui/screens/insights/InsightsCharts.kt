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
import com.elsalin.ime.ui.theme.localTypeFreeKeyboardPalette

import java.util.Locale

private val EN_SHORT_MONTHS = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

fun formatChartCompactChars(chars: Int, lang: AppLang = AppLang.ZH_CN): String {
    val c = chars.coerceAtLeast(0)
    return if (lang == AppLang.EN) {
        // Locale.US keeps '.' as the decimal separator and ',' for grouping on any device locale.
        // From 10,000 up the count is shortened, so 12,345 gives "12.3k" in English and "1.2w"
        // otherwise. Below that it stays grouped, so 9,999 gives "9,999".
        if (c >= 10_000) "%.1fk".format(Locale.US, c / 1000.0) else "%,d".format(Locale.US, c)
    } else {
        if (c >= 10_000) "%.1fw".format(Locale.US, c / 10_000.0) else "%,d".format(Locale.US, c)
    }
}

private fun localizeHeatmapCellDate(cell: HeatmapDayCell, lang: AppLang): String {
    if (lang != AppLang.EN) return cell.dateLabel
    // dateKey is yyyyMMdd; derive "Mon d".
    val m = (cell.dateKey / 100) % 100
    val d = cell.dateKey % 100
    // This guards the array index below. A key with month 13 or day 0 falls back to the stored
    // label.
    if (m !in 1..12 || d !in 1..31) return cell.dateLabel
    return "${EN_SHORT_MONTHS[m - 1]} $d"
}

private fun localizeJevAxisGroupTitle(group: JevAxisGroup, fallback: String, lang: AppLang): String =
    when (group) {
        JevAxisGroup.PEER_TECH -> AppStrings.pick(lang, "技术与同频探讨", "Technical & Peer Discussion", "技術與同頻探討")
        JevAxisGroup.TKI_GAME -> AppStrings.pick(lang, "沟通博弈策略", "Negotiation & Stance Strategy", "溝通博弈策略")
        JevAxisGroup.GROUP_BYSTANDER -> AppStrings.pick(lang, "群聊旁观互动", "Group Chat Engagement", "群聊旁觀互動")
        JevAxisGroup.BOTTOM_LINE_LOCKED -> AppStrings.pick(lang, "底牌锁定表达", "Bottom-Line Grounded Tone", "底牌鎖定表達")
    }.ifBlank { fallback }

private fun localizeJevAxisLabel(group: JevAxisGroup, index: Int, fallback: String, lang: AppLang): String {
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
    // Each group has exactly three labels, so any index outside 0..2 returns the fallback.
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
    val last7 = remember(values) {
        val v = values.takeLast(7).map { it.coerceAtLeast(0) }
        // Negatives are clamped and the list is left-padded to exactly seven, so the newest value
        // is always at index 6. For example, [5, 9] becomes [0, 0, 0, 0, 0, 5, 9].
        List(7 - v.size) { 0 } + v
    }
    val maxV = remember(last7) {
        // The floor of 1 keeps the division below finite when every value is zero.
        last7.maxOrNull()?.coerceAtLeast(1) ?: 1
    }
    // Always seven iterations, so the animateFloatAsState calls keep a stable order across
    // recompositions.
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
    val isDarkTheme = localTypeFreeKeyboardPalette.current.isDark
    val barPrimary = MaterialTheme.colorScheme.primary
    val barAccent = if (isDarkTheme) com.elsalin.ime.ui.theme.typeFreeEmeraldLight else com.elsalin.ime.ui.theme.typeFreeEmerald
    // 零值柱的灰色轨道色
    val barTrackIdle = MaterialTheme.colorScheme.outline.copy(alpha = if (isDarkTheme) 0.45f else 0.55f)
    Canvas(modifier = modifier.defaultMinSize(minWidth = 76.dp, minHeight = 32.dp)) {
        val w = size.width
        val h = size.height
        if (w <= 1f || h <= 1f) return@Canvas
        val gap = (w * 0.065f).coerceIn(2.5.dp.toPx(), 5.dp.toPx())
        // There are seven bars and six gaps. The 3dp floor can make the total exceed w on very
        // narrow canvases.
        val barW = ((w - gap * 6f) / 7f).coerceAtLeast(3.dp.toPx())
        // 最小柱高
        val minActive = (h * 0.14f).coerceAtLeast(3.dp.toPx())
        for (i in 0 until 7) {
            val v = last7[i]
            val f = fracAnim[i]
            val barH = if (v <= 0) {
                minActive
            } else {
                (minActive + (h - minActive) * f).coerceAtMost(h)
            }
            val left = i * (barW + gap)
            val top = h - barH
            val baseColor = when {
                // 零值柱用 outline 灰
                v <= 0 -> barTrackIdle
                i == 6 -> barAccent
                else -> {
                    // Older bars fade: alpha runs from 0.24 at i=0 to about 0.59 at i=5.
                    val t = i / 6f
                    barPrimary.copy(alpha = 0.24f + 0.42f * t)
                }
            }
            drawRoundRect(
                color = baseColor,
                topLeft = Offset(left, top),
                size = androidx.compose.ui.geometry.Size(barW, barH),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(barW / 2f),
            )
        }
    }
}
