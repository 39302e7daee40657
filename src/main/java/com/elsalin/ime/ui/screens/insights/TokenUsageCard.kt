/*
 * Renders the token-usage and voice-duration statistics as a full card and as a compact link
 * strip, plus the number and duration formatters that both use. Both composables read
 * repository.dailyStatsRevision and use its value only as a remember key. Each change in that
 * revision makes them call computeTokenUsageSnapshot again for their range, and between changes
 * the snapshot is reused. The full card takes its range from the caller or from its own saveable
 * tab index. It then hands the snapshot's parts to the composition bar, the share rows and the
 * voice split section. Each of these scales its bars against a total clamped to at least 1 and
 * gives small non-zero parts a minimum width.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.stats.StatsTimeRange
import com.elsalin.ime.data.stats.TokenShareItem
import com.elsalin.ime.data.stats.TokenUsageSnapshot
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.ContinuousRoundedCornerShape
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeEmeraldLight

import java.util.Locale

/**
 * Order matters because the full card stores a position in this list, not a range. Index 0, the
 * default, is DAYS_7, and reordering or shortening the list changes what a saved index means. An
 * index outside the list falls back to DAYS_7.
 */
internal val TOKEN_USAGE_RANGES = listOf(StatsTimeRange.DAYS_7, StatsTimeRange.THIS_MONTH, StatsTimeRange.ALL)

/**
 * The when has no else branch, so as an expression it must cover every StatsTimeRange; THIS_YEAR
 * gets a label here even though TOKEN_USAGE_RANGES does not offer it. Each branch passes three
 * variants: simplified Chinese, English and traditional Chinese text.
 */
internal fun localizeStatsTimeRangeLabel(range: StatsTimeRange, lang: AppLang): String = when (range) {
    StatsTimeRange.DAYS_7 -> AppStrings.pick(lang, "近 7 天", "7 Days", "近 7 天")
    StatsTimeRange.THIS_MONTH -> AppStrings.pick(lang, "本月", "Month", "本月")
    StatsTimeRange.THIS_YEAR -> AppStrings.pick(lang, "本年", "Year", "本年")
    StatsTimeRange.ALL -> AppStrings.pick(lang, "全部", "All", "全部")
}

/**
 * On the model tab, rows are model names and pass through unchanged; only the catch-all bucket,
 * recognised by either its key or its label, is swapped for a localized name. On the feature tab
 * the row key selects a fixed label, and any key not listed falls back to item.label.
 */
internal fun localizeTokenShareLabel(item: TokenShareItem, isModelTab: Boolean, lang: AppLang): String {
    if (isModelTab) {
        if (item.key == "其他模型" || item.label == "其他模型") {
            return AppStrings.pick(lang, "其他模型", "Other Models", "其他模型")
        }
        return item.label
    }
    return when (item.key) {
        "JEV_COPILOT" -> AppStrings.pick(lang, "✦ Jev 军师", "✦ Jev Copilot", "✦ Jev 軍師")
        "SPEAK_TO_EDIT" -> AppStrings.pick(lang, "语音/快捷改写", "Speak-to-Edit & Rewrite", "語音/快捷改寫")
        "HELP_ME_WRITE" -> AppStrings.pick(lang, "帮我写 / 灵感成稿", "Help Write / Drafting", "幫我寫 / 靈感成稿")
        "TRANSLATE" -> AppStrings.pick(lang, "实时语音翻译", "Live Voice Translation", "即時語音翻譯")
        "SENTENCE_COMPLETION" -> AppStrings.pick(lang, "AI 整句续写", "AI Sentence Completion", "AI 整句續寫")
        "VOICE_POLISH" -> AppStrings.pick(lang, "语音口述润色", "Voice Dictation & Polish", "語音口述潤飾")
        "API_TEST" -> AppStrings.pick(lang, "连通性实测", "API Connectivity Test", "連通性實測")
        "ASK_AI" -> AppStrings.pick(lang, "问 AI / == 直问", "Ask AI / == Query", "問 AI / == 直問")
        "MULTIMODAL_AUDIO" -> AppStrings.pick(lang, "多模态音频直出", "Multimodal Audio Direct", "多模態音訊直出")
        else -> item.label
    }
}

/**
 * 「模型 Token 与语音时长统计」主卡片：周期切换、四段式 Token 构成条、
 * 模型 / 功能占比以及语音时长分布。
 */
@Composable
fun TokenUsageObservabilityCard(
    repository: AppRepository,
    modifier: Modifier = Modifier,
    /** 由外层统一提供时间范围时传入；为 null 时卡片内自行切换周期 */
    range: StatsTimeRange? = null,
) {
    // Read here rather than inside the remembered snapshot, because the share-tab and range-tab
    // labels below are built from it on every composition.
    val lang = LocalAppLanguage.current
    // Collected as Compose state so a new revision recomposes the card. Its value is never
    // displayed and serves only as a key for the snapshot below.
    val revision by repository.dailyStatsRevision.collectAsState()
    // Saved across configuration changes. Only the header tabs write it, and they appear only when
    // range is null, so while a caller supplies the range this index keeps its old value and is
    // ignored.
    var selectedRangeIndex by rememberSaveable { mutableIntStateOf(0) }
    // 0 shows byModel, and any other value shows byFeature.
    var selectedTabIndex by rememberSaveable { mutableIntStateOf(0) }

    // Precedence is the caller's range, then the locally selected entry of TOKEN_USAGE_RANGES,
    // then DAYS_7 if the stored index is out of bounds. Example: range = null and
    // selectedRangeIndex = 1 gives THIS_MONTH.
    val actualRange = range ?: TOKEN_USAGE_RANGES.getOrNull(selectedRangeIndex) ?: StatsTimeRange.DAYS_7
    // 周期或 dailyStatsRevision 变化时重新计算快照
    val snap = remember(actualRange, revision) { repository.computeTokenUsageSnapshot(actualRange) }

    // 语义配色
    val palette = LocalTypeFreeKeyboardPalette.current
    // Each accent has a dark and a light variant chosen from the keyboard palette, while output
    // always uses the same amber. The four colors are also remember keys inside the composition
    // bar, so a theme switch rebuilds its segment list.
    val isDarkCard = palette.isDark
    val brandTeal = if (isDarkCard) TypeFreeEmeraldLight else TypeFreeEmerald
    val cloudColor = if (isDarkCard) Color(0xFF60A5FA) else Color(0xFF2563EB)   // 蓝
    val cachedColor = if (isDarkCard) Color(0xFFA78BFA) else Color(0xFF7C3AED)  // 紫
    val outputColor = TypeFreeAmber                                            // 琥珀（输出）
    val reasoningColor = brandTeal                                             // 品牌绿（推理）

    // The sections below are independent: the empty-token message does not hide the share tabs or
    // the voice section, which each check their own data.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = ContinuousRoundedCornerShape(20.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.50f)),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // 顶栏：标题 + 周期切换
            if (range == null) {
                // The header appears only when the card owns its range; with an outer range the
                // card starts directly at the token section.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        tr("📊 模型 Token 与语音时长统计", "📊 Model Token & Voice Duration Stats", "📊 模型 Token 與語音時長統計"),
                        modifier = Modifier.weight(1f, fill = false).padding(end = 8.dp),
                        fontWeight = FontWeight.ExtraBold,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Both header texts use weight(1f, fill = false), so they shrink only as
                    // needed, and this one ellipsizes on a single line rather than wrapping when
                    // space runs out.
                    Text(
                        tr("模型 Token 统计", "Model Stats", "模型 Token 統計"),
                        modifier = Modifier.weight(1f, fill = false).padding(end = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Indicator and divider are emptied, so the selected range is marked only
                    // through each Tab's selected state; the row takes 58% of the header width.
                    TabRow(
                        selectedTabIndex = selectedRangeIndex,
                        modifier = Modifier.fillMaxWidth(fraction = 0.58f),
                        containerColor = Color.Transparent,
                        indicator = {},
                        divider = {},
                    ) {
                        // Tab positions match TOKEN_USAGE_RANGES indices, which is what lets
                        // selectedRangeIndex drive actualRange.
                        TOKEN_USAGE_RANGES.forEachIndexed { i, value ->
                            Tab(
                                selected = selectedRangeIndex == i,
                                onClick = { selectedRangeIndex = i },
                                text = {
                                    Text(
                                        localizeStatsTimeRangeLabel(value, lang),
                                        fontWeight = FontWeight.SemiBold,
                                        softWrap = false,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                },
                            )
                        }
                    }
                }
            }

            // ── Token 构成 ──
            if (snap.totalTokens == 0L) {
                // Shown when the snapshot has no tokens at all; in that case TokenCompositionBar
                // would find no non-zero part and return without drawing.
                Text(
                    tr("当前周期暂无 LLM Token 记录。完成一次问 AI、翻译或帮我写后，统计会在此呈现。", "No LLM token records in this period yet. Run Ask AI, Translate, or Help Write — stats will show here.", "目前周期暫無 LLM Token 記錄。完成一次問 AI、翻譯或幫我寫後，統計會在此呈現。"),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // ── 构成条（未命中输入 / 缓存 / 输出 / 推理）──
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only reached when totalTokens is non-zero; the bar still drops any of its
                    // four parts that are zero.
                    TokenCompositionBar(snapshot = snap, cloudColor = cloudColor, cachedColor = cachedColor, outputColor = outputColor, reasoningColor = reasoningColor)
                    // The four chips use the same snapshot fields, order and colors as the bar
                    // segments above, so they act as its key.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        TokenLegendChip(cloudColor, tr("未命中", "Miss Input", "未命中"), formatCompactTokens(snap.uncachedPromptTokens))
                        TokenLegendChip(cachedColor, tr("命中", "Hit", "命中"), formatCompactTokens(snap.cachedTokens))
                        TokenLegendChip(outputColor, tr("输出", "Output", "輸出"), formatCompactTokens(snap.visibleOutputTokens))
                        TokenLegendChip(reasoningColor, tr("推理", "Reasoning", "推理"), formatCompactTokens(snap.reasoningTokens))
                    }
                }
            }

            // ── 模型 / 功能占比（标签 tab 切换）──
            if (snap.byModel.isNotEmpty() || snap.byFeature.isNotEmpty()) {
                // Tab index 0 is the model share and 1 the feature share, matching the order of
                // this list. The section appears if either list has rows, so the selected list can
                // still be empty, which leaves only the tab control.
                val tabs = listOf(AppStrings.pick(lang, "模型占比", "Model Share", "模型佔比"), AppStrings.pick(lang, "功能占比", "Feature Share", "功能佔比"))
                val activeItems = if (selectedTabIndex == 0) snap.byModel else snap.byFeature
                val isModelTab = selectedTabIndex == 0

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(11.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                        border = BorderStroke(0.5.dp, brandTeal.copy(alpha = 0.20f)),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // A hand-built segmented control in which each option is a Box with
                            // weight(1f), so both take equal width. Clip comes before background
                            // and clickable so the highlight and the touch ripple both follow the
                            // circle shape.
                            tabs.forEachIndexed { index, label ->
                                val selected = selectedTabIndex == index
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(CircleShape)
                                        .background(
                                            if (selected) brandTeal.copy(alpha = 0.18f)
                                            else Color.Transparent
                                        )
                                        .clickable { selectedTabIndex = index },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        label,
                                        modifier = Modifier.padding(vertical = 6.dp),
                                        fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                                        color = if (selected) brandTeal else MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }

                    // Rows keep the snapshot's order. On the model tab the labels are set in
                    // monospace, and every bar uses brandTeal.
                    activeItems.forEach { item ->
                        TokenBreakdownRow(
                            item = item,
                            label = localizeTokenShareLabel(item, isModelTab, lang),
                            monospace = isModelTab,
                            barColor = brandTeal,
                        )
                    }
                }
            }

            // ── 语音时长分布（仅展示有真实数据时）──
            if (snap.cloudVoiceDurationMs > 0L || snap.offlineVoiceDurationMs > 0L) {
                // The voice colors differ from the token bar: cloud transcription uses brandTeal,
                // which the token bar uses for reasoning, and on-device uses cachedColor.
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.34f))
                VoiceDurationSplitSection(
                    cloudMs = snap.cloudVoiceDurationMs,
                    offlineMs = snap.offlineVoiceDurationMs,
                    savedCalls = snap.offlineSavedCloudCalls,
                    cloudColor = brandTeal,
                    offlineColor = cachedColor,
                )
            }
        }
    }
}

/**
 * 总 token 构成条：未命中输入 / 缓存命中 / 输出 / 推理 四段式。
 * 各段宽度做最小占比兜底，确保小段也可被看见。
 */
@Composable
internal fun TokenCompositionBar(
    snapshot: TokenUsageSnapshot,
    cloudColor: Color,
    cachedColor: Color,
    outputColor: Color,
    reasoningColor: Color,
) {
    // Clamped to at least 1 so the divisions below cannot divide by zero; the full card already
    // skips the bar when the total is 0.
    val total = snapshot.totalTokens.coerceAtLeast(1L).toFloat()
    // Zero parts are dropped here so they don't get the 3% minimum and show as slivers. The list
    // is rebuilt only when the snapshot or a segment color changes.
    val segments = remember(snapshot, cloudColor, cachedColor, outputColor, reasoningColor) {
        listOf(
            snapshot.uncachedPromptTokens to cloudColor,
            snapshot.cachedTokens to cachedColor,
            snapshot.visibleOutputTokens to outputColor,
            snapshot.reasoningTokens to reasoningColor,
        ).filter { it.first > 0L }
    }
    // Nothing is drawn when every part is zero, not even the grey track.
    if (segments.isEmpty()) return
    // Children share the width by weight, and weights are relative, so clamped minimums scale
    // everything. Parts 970, 10, 10 and 10 of 1000 give weights 0.97, 0.03, 0.03 and 0.03 (sum
    // 1.06). Each small part then ends up near 2.8% of the width instead of 1%.
    Row(
        modifier = Modifier.fillMaxWidth()
            .height(10.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each segment animates its weight with a non-bouncy spring, so a snapshot change slides
        // the boundaries instead of jumping.
        segments.forEach { (value, color) ->
            val animatedWeight by animateFloatAsState(
                targetValue = (value / total).coerceAtLeast(0.03f),
                animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow),
                label = "tokenSegWeight",
            )
            Box(
                modifier = Modifier.weight(animatedWeight)
                    .fillMaxHeight()
                    .background(color),
            )
        }
    }
}

/**
 * This legend entry is used by both the token bar and the voice split. It draws a dot in the
 * segment's color, a muted label, then the preformatted value.
 */
@Composable
internal fun TokenLegendChip(color: Color, label: String, valueText: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(color))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        // Tabular figures and a monospace family keep every digit the same width, so values do not
        // shift sideways as they change between ranges.
        Text(
            valueText,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelSmall.copy(
                fontFeatureSettings = "tnum",
                fontFamily = FontFamily.Monospace,
            ),
        )
    }
}

/** 模型 / 功能占比单行：标签与用量，下方为按占比绘制的条形。 */
@Composable
internal fun TokenBreakdownRow(item: TokenShareItem, label: String, monospace: Boolean, barColor: Color) {
    // 按该行 token 占比 0~1 渲染，至少可见 2% 避免极小值消失
    val animatedProgress by animateFloatAsState(
        targetValue = (item.percent / 100f).coerceIn(0.02f, 1f),
        animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
        label = "tokenBreakdownBar",
    )
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes the remaining width with weight(1f) and ellipsizes on one line, so a long
            // model name never pushes the usage text off the row.
            Text(
                label,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = if (monospace) {
                    MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
                } else {
                    MaterialTheme.typography.bodySmall
                },
            )
            Spacer(Modifier.width(8.dp))
            // The text shows the item's raw percent, while the bar below is floored and capped. A
            // row at 0% still shows a 2% bar, and one above 100 fills the whole track.
            Text(
                "${formatCompactTokens(item.tokens)} · ${item.percent}%",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontFeatureSettings = "tnum",
                    fontFamily = FontFamily.Monospace,
                ),
            )
        }
        Box(
            modifier = Modifier.fillMaxWidth()
                .height(5.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)),
        ) {
            // fillMaxWidth(animatedProgress) fills that fraction of the grey track; for example,
            // percent 35 gives 0.35 of the track width.
            Box(
                modifier = Modifier.fillMaxWidth(animatedProgress)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(barColor.copy(alpha = 0.85f)),
            )
        }
    }
}

/**
 * 语音转写时长分布：精炼双段进度条 + 图例。
 */
@Composable
internal fun VoiceDurationSplitSection(
    cloudMs: Long,
    offlineMs: Long,
    savedCalls: Int,
    cloudColor: Color,
    offlineColor: Color,
) {
    // Needed only for formatVoiceDuration, which takes the language explicitly rather than through
    // tr.
    val lang = LocalAppLanguage.current
    // Clamped to at least 1 so the shares below never divide by zero.
    val total = (cloudMs + offlineMs).coerceAtLeast(1L)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr("语音转写时长分布", "Voice Transcription Duration", "語音轉寫時長分佈"),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )

            // The badge appears only when the snapshot counts at least one avoided cloud call; the
            // count is inserted into all three language variants.
            if (savedCalls > 0) {
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(offlineColor.copy(alpha = 0.13f))
                        .border(0.6.dp, offlineColor.copy(alpha = 0.35f), CircleShape)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text(
                        tr("本机离线免去 $savedCalls 次云端调用", "$savedCalls cloud calls saved on-device", "本機離線免去 $savedCalls 次雲端呼叫"),
                        color = offlineColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }

        // Repeats the caller's check, so when called with two zero durations this section shows
        // only the heading row.
        if (cloudMs > 0 || offlineMs > 0) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .height(8.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (cloudMs > 0) {
                    // Each non-zero side gets at least 4% weight. With cloud 3,540,000 ms and
                    // offline 60,000 ms the shares are about 0.983 and 0.017, and the latter is
                    // raised to 0.04. The thin side then takes about 3.9% of the width.
                    Box(Modifier.weight((cloudMs.toFloat() / total).coerceAtLeast(0.04f)).fillMaxHeight().background(cloudColor))
                }
                if (offlineMs > 0) {
                    Box(Modifier.weight((offlineMs.toFloat() / total).coerceAtLeast(0.04f)).fillMaxHeight().background(offlineColor))
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Both legend entries appear whenever the bar does, so a zero side reads as "0s"
                // or its Chinese form.
                TokenLegendChip(cloudColor, tr("云端转写", "Cloud STT", "雲端轉寫"), formatVoiceDuration(cloudMs, lang))
                TokenLegendChip(offlineColor, tr("本机离线", "On-Device", "本機離線"), formatVoiceDuration(offlineMs, lang))
            }
        }
    }
}

/** 跳转到表达洞察的入口条：显示近 7 天 Token 或语音转写摘要。 */
@Composable
fun TokenUsageSummaryJumpStrip(
    repository: AppRepository,
    onOpenInsights: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Always covers the last seven days, independent of any range chosen on the full card.
    val lang = LocalAppLanguage.current
    val revision by repository.dailyStatsRevision.collectAsState()
    // Keyed only on revision because the range is fixed.
    val snap = remember(revision) { repository.computeTokenUsageSnapshot(StatsTimeRange.DAYS_7) }
    // Subtitle priority is the token total first, then combined voice time, then a generic
    // description when the week has neither. Example: 1,234,567 tokens with 40% hits in English
    // gives "Last 7d cloud usage: 1.23M Tokens · 40% cached".
    val summarySubtitle = remember(snap, lang) {
        if (snap.totalTokens > 0) {
            // At 0% the cache suffix is left out entirely rather than showing "0% cached".
            val cacheText = if (snap.cacheHitPercent > 0) AppStrings.pick(lang, " · 缓存命中 ${snap.cacheHitPercent}%", " · ${snap.cacheHitPercent}% cached", " · 快取命中 ${snap.cacheHitPercent}%") else ""
            AppStrings.pick(lang, "近 7 天云端消耗 ${formatCompactTokens(snap.totalTokens)} Tokens$cacheText", "Last 7d cloud usage: ${formatCompactTokens(snap.totalTokens)} Tokens$cacheText", "近 7 天雲端消耗 ${formatCompactTokens(snap.totalTokens)} Tokens$cacheText")
        } else if (snap.offlineVoiceDurationMs > 0 || snap.cloudVoiceDurationMs > 0) {
            // Cloud and on-device time are added into one figure here; for example, 90,000 ms +
            // 30,000 ms gives "2m 0s".
            val voiceMs = snap.offlineVoiceDurationMs + snap.cloudVoiceDurationMs
            AppStrings.pick(lang, "近 7 天语音转写 ${formatVoiceDuration(voiceMs, lang)}", "Last 7d voice transcription: ${formatVoiceDuration(voiceMs, lang)}", "近 7 天語音轉寫 ${formatVoiceDuration(voiceMs, lang)}")
        } else {
            AppStrings.pick(lang, "按功能与模型统计真实 Token 与转写时长，已统一归入表达洞察", "Real token & voice duration breakdown by feature and model in Insights", "依功能與模型統計真實 Token 與轉寫時長，已統一歸入表達洞察")
        }
    }
    // Clipped to its shape before clickable so the ripple stays inside the rounded corners. The
    // same shape is also given to Surface for its border and background.
    Surface(
        modifier = modifier.fillMaxWidth()
            .clip(ContinuousRoundedCornerShape(16.dp))
            .clickable { onOpenInsights() },
        shape = ContinuousRoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 0.dp,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.48f)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f).padding(end = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    tr("📊 模型 Token 与语音时长统计", "📊 Model Token & Voice Duration Stats", "📊 模型 Token 與語音時長統計"),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Kept to one line with an ellipsis, since the subtitle's length depends on the
                // numbers and the language.
                Text(
                    summarySubtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = tr("查看统计", "View Stats", "查看統計"),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = tr("查看表达洞察", "Open Expression Insights", "查看表達洞察"),
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}
/**
 * Negative counts display as 0. At the cutoffs, 12,345,678 gives "12.3M", 1,234,567 gives "1.23M",
 * 123,456 gives "123.5K", and 99,999 stays "99,999". Locale.US fixes the decimal point and comma
 * grouping regardless of the device language.
 */
fun formatCompactTokens(tokens: Long): String {
    val value = tokens.coerceAtLeast(0L)
    return when {
        value >= 10_000_000L -> String.format(Locale.US, "%.1fM", value / 1_000_000.0)
        value >= 1_000_000L -> String.format(Locale.US, "%.2fM", value / 1_000_000.0)
        value >= 100_000L -> String.format(Locale.US, "%.1fK", value / 1_000.0)
        else -> String.format(Locale.US, "%,d", value)
    }
}

/**
 * Uses the same clamping and grouping as the low range of formatCompactTokens, without
 * abbreviation: 1234567 gives "1,234,567".
 */
internal fun formatExactNumber(value: Long): String = String.format(Locale.US, "%,d", value.coerceAtLeast(0L))

/** 语音时长精确展示：≥1h 显示「x小时y分」/ ≥1min 显示「x分y秒」/ 否则「x秒」。 */
fun formatVoiceDuration(durationMs: Long, lang: AppLang = AppLang.ZH_CN): String {
    // Adding 500 before integer division rounds to the nearest second. 1,499 ms gives 1 s, 1,500
    // ms gives 2 s, and anything under 500 ms gives 0 and the zero text.
    val totalSeconds = (durationMs.coerceAtLeast(0L) + 500L) / 1_000L
    return when {
        totalSeconds <= 0L -> AppStrings.pick(lang, "0 秒", "0s", "0 秒")
        // Seconds are dropped once an hour is reached: 3,725,000 ms is 3,725 s, shown as "1h 2m".
        totalSeconds >= 3_600L -> {
            val h = totalSeconds / 3_600L
            val m = (totalSeconds % 3_600L) / 60L
            AppStrings.pick(lang, "${h}小时${m}分", "${h}h ${m}m", "${h}小時${m}分")
        }
        // Between one minute and one hour both minutes and seconds are shown: 125,400 ms rounds to
        // 125 s, giving "2m 5s".
        totalSeconds >= 60L -> {
            val m = totalSeconds / 60L
            val s = totalSeconds % 60L
            AppStrings.pick(lang, "${m}分${s}秒", "${m}m ${s}s", "${m}分${s}秒")
        }
        else -> AppStrings.pick(lang, "${totalSeconds}秒", "${totalSeconds}s", "${totalSeconds}秒")
    }
}
