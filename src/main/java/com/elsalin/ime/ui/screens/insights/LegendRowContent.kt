/*
 * Emits legend chips into the caller's FlowRow, one per token category of a TokenUsageSnapshot,
 * each pairing a color with a label localized through tr and a count from formatCompactTokens.
 * Chips come in the order input, cached, output, reasoning; input and output are always emitted.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.elsalin.ime.data.stats.TokenUsageSnapshot
import com.elsalin.ime.i18n.tr

/** Legend chips of the token usage card; cached and reasoning chips only appear when non-zero. */
@Composable
internal fun FlowRowScope.LegendRowContent(
    promptColor: Color,
    snapshot: TokenUsageSnapshot,
    cachedColor: Color,
    outputColor: Color,
    reasoningColor: Color,
) {
    TokenLegendChip(
        promptColor,
        tr("输入", "Input", "輸入"),
        formatCompactTokens(snapshot.uncachedPromptTokens),
    )
    // Only a count above zero emits this chip, so cachedTokens of 0 leaves just input and output,
    // unless reasoning is also non-zero.
    if (snapshot.cachedTokens > 0L) {
        TokenLegendChip(
            cachedColor,
            tr("缓存命中", "Cached", "快取命中"),
            formatCompactTokens(snapshot.cachedTokens),
        )
    }
    TokenLegendChip(
        outputColor,
        tr("输出", "Output", "輸出"),
        formatCompactTokens(snapshot.visibleOutputTokens),
    )
    // Same rule as the cached chip, so the row holds two to four chips.
    if (snapshot.reasoningTokens > 0L) {
        TokenLegendChip(
            reasoningColor,
            tr("思考推理", "Reasoning", "思考推理"),
            formatCompactTokens(snapshot.reasoningTokens),
        )
    }
}
