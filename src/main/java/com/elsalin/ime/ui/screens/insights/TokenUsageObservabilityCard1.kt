/*
 * Draws an insights card that reports cloud model token use and voice time for one stats range, in
 * three languages. All data comes in through the constructor as a ready TokenUsageSnapshot plus
 * colours. The only state the card writes is two MutableIntState holders, changed by its segmented
 * controls. Sections appear in a fixed order: header, optional range selector, then either an
 * empty-state notice or the total, composition bar, breakdown and voice split, and finally a
 * footnote. Each section is shown only when the snapshot has something for it.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.data.stats.StatsTimeRange
import com.elsalin.ime.data.stats.TokenUsageSnapshot
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.ContinuousRoundedCornerShape
import com.elsalin.ime.ui.components.SpringSegmentedControl
import com.elsalin.ime.ui.components.RollingDigitCounter
import com.elsalin.ime.ui.theme.TypeFreeAmber

/**
 * Holds every input for one render. rangeIndex and breakdownTab are shared state objects owned by
 * the caller, so tab and range choices survive a new instance being built. Reading intValue during
 * composition subscribes this card to later changes.
 */
internal class TokenUsageObservabilityCard1(
    private val externalRange: StatsTimeRange?,
    private val rangeIndex: MutableIntState,
    private val snapshot: TokenUsageSnapshot,
    private val selectedRange: StatsTimeRange,
    private val appLang: AppLang,
    private val promptColor: Color,
    private val cachedColor: Color,
    private val outputColor: Color,
    private val reasoningColor: Color,
    private val breakdownTab: MutableIntState,
    private val emerald: Color,
) {
    /**
     * The opt-in is needed because FlowRow, used for the legend chips, is marked as experimental
     * layout API.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(card: ColumnScope) {
        // The outer column pads the card by 16dp and puts 12dp between sections. Sections that are
        // skipped leave no gap because they are never emitted.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Header: title, subtitle and the "includes estimate" pill
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title column take all the width the pill leaves, so long
                // titles wrap instead of pushing the pill off the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Each tr call passes a Simplified Chinese, an English and a Traditional
                    // Chinese variant of the same text.
                    Text(
                        text = tr(
                            "模型 Token 与语音时长用量",
                            "Model Token & Voice Duration Usage",
                            "模型 Token 與語音時長用量",
                        ),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // This subtitle makes claims about the data, including zero counting in
                    // incognito. No code in this card enforces them; it only displays the snapshot
                    // it is given.
                    Text(
                        text = tr(
                            "纯用量观测 · 不做费用估算 · 无痕自动零计数",
                            "Pure usage telemetry · No cost estimates · Zero tracking in incognito",
                            "純用量觀測 · 不做費用估算 · 無痕自動零計數",
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The amber pill appears as soon as one call's usage was estimated. When
                // estimatedCallCount is 0 the pill and its 8dp spacer are both omitted, so the
                // title column fills the row.
                if (snapshot.estimatedCallCount > 0) {
                    Spacer(modifier = Modifier.width(8.dp))
                    // Uses the same amber as the pill label that the footnote at the bottom refers
                    // to, so the two read as linked.
                    Surface(
                        shape = CircleShape,
                        color = TypeFreeAmber.copy(alpha = 0.14f),
                        border = BorderStroke(0.6.dp, TypeFreeAmber.copy(alpha = 0.45f)),
                    ) {
                        Text(
                            text = tr("含估算", "Includes Est.", "含估算"),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                            color = TypeFreeAmber,
                        )
                    }
                }
            }

            // A non-null externalRange means the range is chosen outside the card, so the selector
            // is hidden. The selector only writes rangeIndex. The snapshot and selectedRange shown
            // here still come from the constructor, so a new choice appears only when a new card
            // is built from the updated state.
            if (externalRange == null) {
                // Option order follows TOKEN_USAGE_RANGES, so rangeIndex is an index into that
                // list.
                SpringSegmentedControl(
                    options = TOKEN_USAGE_RANGES.map { localizeStatsTimeRangeLabel(it, appLang) },
                    selectedIndex = rangeIndex.intValue,
                    onSelect = { rangeIndex.intValue = it },
                    modifier = Modifier.fillMaxWidth(),
                    compact = true,
                )
            }

            // With no data, the notice replaces every figure section, but the footnote below still
            // renders.
            if (!snapshot.hasData) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = ContinuousRoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                ) {
                    Text(
                        text = tr(
                            "暂无 token 用量记录，使用云端 AI 后将自动统计",
                            "No token usage yet. Cloud AI calls will be counted automatically.",
                            "暫無 token 用量記錄，使用雲端 AI 後將自動統計",
                        ),
                        modifier = Modifier.padding(14.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        lineHeight = 18.sp,
                    )
                }
            } else {
                // Total tokens hero
                val rangeLabel = localizeStatsTimeRangeLabel(selectedRange, appLang)
                // Read once so the hero counter, the exact-total line and the bar guard all use
                // the same value.
                val totalTokens = snapshot.totalTokens
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The left column holds the range label, the animated total and, for large
                    // totals, the exact figure.
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = tr(
                                "${rangeLabel}云端模型消耗",
                                "$rangeLabel Cloud Token Usage",
                                "${rangeLabel}雲端模型消耗",
                            ),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Aligned to the bottom so the small "Tokens" unit, lifted 4dp, sits on
                        // the baseline area of the large counter digits.
                        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Receives a formatted string rather than a number. The rolling
                            // animation works on whatever characters formatCompactTokens returns.
                            RollingDigitCounter(
                                text = formatCompactTokens(totalTokens),
                                style = MaterialTheme.typography.headlineMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.ExtraBold,
                            )
                            Text(
                                text = "Tokens",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(bottom = 4.dp),
                            )
                        }
                        // The exact count is added only from one million upward. A total of
                        // 999,999 shows just the compact counter, while 1,000,000 also gets the
                        // monospace exact line.
                        if (snapshot.totalTokens >= 1_000_000L) {
                            Text(
                                text = tr(
                                    "精确累计 ${formatExactNumber(totalTokens)} Tokens",
                                    "Exact total: ${formatExactNumber(totalTokens)} Tokens",
                                    "精確累計 ${formatExactNumber(totalTokens)} Tokens",
                                ),
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontFamily = FontFamily.Monospace,
                                ),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }

                    // Cache hit pill
                    if (snapshot.cacheHitPercent > 0) {
                        // Shown only when cacheHitPercent is above 0, so a 0% hit rate hides the
                        // pill entirely. SpaceBetween in the parent row pushes it to the right
                        // edge.
                        Surface(
                            shape = CircleShape,
                            color = emerald.copy(alpha = 0.14f),
                            border = BorderStroke(0.6.dp, emerald.copy(alpha = 0.4f)),
                        ) {
                            // The 10dp horizontal padding inside the circle-shaped Surface keeps
                            // the text clear of its rounded ends.
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // A 20dp tinted circle keeps the icon the same size whatever glyph
                                // width the font gives.
                                Box(
                                    modifier = Modifier
                                        .size(20.dp)
                                        .background(emerald.copy(alpha = 0.2f), CircleShape),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text("⚡", style = MaterialTheme.typography.labelSmall)
                                }
                                // Puts the percentage and effectiveBilledTokens side by side, both
                                // taken as computed by the snapshot; nothing is derived here.
                                Text(
                                    text = tr(
                                        "缓存命中率 ${snapshot.cacheHitPercent}%  ·  有效计费 ${formatExactNumber(snapshot.effectiveBilledTokens)}",
                                        "Cache hit ${snapshot.cacheHitPercent}%  ·  Effective ${formatExactNumber(snapshot.effectiveBilledTokens)} tokens",
                                        "快取命中率 ${snapshot.cacheHitPercent}%  ·  有效計費 ${formatExactNumber(snapshot.effectiveBilledTokens)}",
                                    ),
                                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                                    color = emerald,
                                )
                            }
                        }
                    }
                }

                // Composition bar
                if (totalTokens > 0L) {
                    // The bar and legend are drawn only when totalTokens is above 0. If hasData is
                    // true but no tokens were counted, the card goes straight to the breakdown and
                    // voice sections. Prompt tokens are passed as cloudColor, matching the "Input"
                    // legend chip.
                    TokenCompositionBar(
                        snapshot = snapshot,
                        cloudColor = promptColor,
                        cachedColor = cachedColor,
                        outputColor = outputColor,
                        reasoningColor = reasoningColor,
                    )
                    // FlowRow wraps the four chips onto extra lines on narrow widths, with 6dp
                    // between rows.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Chip colours match the bar segments, so each chip's number labels the
                        // segment of that colour.
                        TokenLegendChip(promptColor, tr("输入", "Input", "輸入"), formatExactNumber(snapshot.promptTokens))
                        TokenLegendChip(cachedColor, tr("缓存", "Cache", "快取"), formatExactNumber(snapshot.cachedTokens))
                        // The Output chip shows visibleOutputTokens, while reasoning has its own
                        // chip, so the two output figures are listed separately.
                        TokenLegendChip(outputColor, tr("输出", "Output", "輸出"), formatExactNumber(snapshot.visibleOutputTokens))
                        TokenLegendChip(reasoningColor, tr("推理", "Reasoning", "推理"), formatExactNumber(snapshot.reasoningTokens))
                    }
                }

                // Breakdown: feature + model
                if (snapshot.byFeature.isNotEmpty() || snapshot.byModel.isNotEmpty()) {
                    // The section appears if either list has entries. The currently selected tab
                    // may still be empty, which the branch further down handles.
                    HorizontalDivider(thickness = 0.6.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))

                    // Order matters: index 0 is the feature view and index 1 is the model view,
                    // matching the checks below.
                    val breakdownTabs = listOf(
                        tr("按功能分布", "By Feature", "依功能分佈"),
                        tr("按模型分布", "By Model", "依模型分佈"),
                    )
                    // Writes breakdownTab, and the write recomposes this card because the same
                    // state is read just below.
                    SpringSegmentedControl(
                        options = breakdownTabs,
                        selectedIndex = breakdownTab.intValue,
                        onSelect = { breakdownTab.intValue = it },
                        modifier = Modifier.fillMaxWidth(),
                        compact = true,
                    )

                    // Index 0 selects byFeature; any other value selects byModel.
                    val items = if (breakdownTab.intValue == 0) snapshot.byFeature else snapshot.byModel
                    // Feature bars reuse the input colour and model bars the output colour, tying
                    // each tab to a legend colour.
                    val barColor = if (breakdownTab.intValue == 0) promptColor else outputColor
                    // For example, byFeature can be empty while byModel is not. The feature tab
                    // then shows this message while the section itself still renders.
                    if (items.isEmpty()) {
                        Text(
                            text = if (breakdownTab.intValue == 0)
                                tr("暂无功能明细", "No feature breakdown yet", "暫無功能明細")
                            else
                                tr("暂无模型明细", "No model breakdown yet", "暫無模型明細"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    } else {
                        // Rows are drawn in the order the snapshot lists them; no sorting or limit
                        // is applied here.
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The flag passed as true when breakdownTab is 1 marks model rows. It
                            // chooses how the label is localized and switches the row to a
                            // monospace label.
                            items.forEach { item ->
                                TokenBreakdownRow(
                                    item = item,
                                    label = localizeTokenShareLabel(
                                        item,
                                        breakdownTab.intValue == 1,
                                        appLang,
                                    ),
                                    monospace = breakdownTab.intValue == 1,
                                    barColor = barColor,
                                )
                            }
                        }
                    }
                }

                // Voice duration: cloud API vs offline
                if (snapshot.cloudVoiceDurationMs + snapshot.offlineVoiceDurationMs > 0L ||
                    snapshot.offlineSavedCloudCalls > 0
                ) {
                    // The voice section appears when cloud and offline durations add up to more
                    // than 0 ms, or when offlineSavedCloudCalls is positive, even with zero
                    // recorded duration.
                    HorizontalDivider(thickness = 0.6.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
                    // Cloud time uses the input colour and offline time uses emerald, the same
                    // colour as the cache pill.
                    VoiceDurationSplitSection(
                        cloudMs = snapshot.cloudVoiceDurationMs,
                        offlineMs = snapshot.offlineVoiceDurationMs,
                        savedCalls = snapshot.offlineSavedCloudCalls,
                        cloudColor = promptColor,
                        offlineColor = emerald,
                    )
                }
            }

            // The footnote is outside the hasData branch, so it renders in both the empty state
            // and the data state. It explains when the amber "Includes Est." pill appears.
            Text(
                text = tr(
                    "注：仅统计接口返回的 usage 实测值；若第三方反代未回传 usage，会按字符数估算并标记「含估算」。数据仅存于本机。",
                    "Note: Counts exact API `usage` values when returned; gateways omitting `usage` are estimated from character length and marked \"Includes Est.\". Stored on-device only.",
                    "註：僅統計介面回傳的 usage 實測值；若第三方閘道未回傳 usage，會依字元數估算並標記「含估算」。資料僅存於本機。",
                ),
                style = MaterialTheme.typography.labelSmall,
                lineHeight = 16.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
            )
        }
    }
}
