/*
 * Picks the text the spacebar shows from the mascot kind, recent typing, custom labels and the
 * available width, as a single pure function with ordered early returns. The priority runs:
 * override state, then no decoration at all, then a live keystroke ticker while typing, then a
 * custom idle label, then the idle base with a mascot or prefix token as a suffix. Two width
 * thresholds split every layout into ultra-narrow (below 76dp), compact (76 to under 118dp) and
 * full tiers, and narrower tiers use shorter strings.
 */
package com.elsalin.ime.ui.theme

import com.elsalin.core.theme.OverhangMascotKind

object SpacebarMascotHelper {
    /**
     * Widths at or above this use the full tier, and widths from ULTRA_NARROW_WIDTH_DP up to below
     * this use the compact tier; for example 100dp is compact and 118dp is full.
     */
    const val COMPACT_WIDTH_DP = 118f
    /**
     * Below this width the ticker drops its prefix and idle states show only the idle base with no
     * token.
     */
    const val ULTRA_NARROW_WIDTH_DP = 76f

    const val ACTIVE_HOLD_MS = 1500L

    fun resolveDisplay(
        mascot: OverhangMascotKind,
        baseLabel: String,
        keystrokeCount: Long,
        isRecentlyTyping: Boolean,
        isOverrideState: Boolean,
        availableWidthDp: Float,
        isEnglishUi: Boolean = false,
        customIdleLabel: String = "",
        customTickerPrefix: String = "",
        hideDefaultText: Boolean = false,
        maxLines: Int = 1,
    ): SpacebarMascotDisplayState {
        // Override state ignores hideDefaultText, the mascot and all custom text, and shows
        // baseLabel unchanged.
        if (isOverrideState) {
            return SpacebarMascotDisplayState(
                primaryText = baseLabel,
            )
        }
        val idleBase = if (hideDefaultText) "" else baseLabel
        // Both custom strings are trimmed, so whitespace-only input counts as absent from here on.
        val idleLabel = customIdleLabel.trim()
        val tickerPrefix = customTickerPrefix.trim()
        val hasCustom = idleLabel.isNotEmpty() || tickerPrefix.isNotEmpty()
        // With no mascot and no custom text there is nothing to decorate, so only the idle base is
        // shown.
        if (mascot == OverhangMascotKind.NONE && !hasCustom) {
            return SpacebarMascotDisplayState(
                primaryText = idleBase,
            )
        }
        // A burst needs both the typing flag and a positive count; with a count of 0 the code
        // falls through to the idle layouts.
        val inFastBurst = isRecentlyTyping && keystrokeCount > 0
        if (inFastBurst && (tickerPrefix.isNotEmpty() || mascot != OverhangMascotKind.NONE)) {
            // Parity flips on every keystroke, so the two cat frames alternate as typing
            // continues.
            val parity = keystrokeCount % 2L == 0L
            // Caps the displayed number so the ticker width stays bounded; for example 12345
            // keystrokes shows +9999.
            val count = keystrokeCount.coerceAtMost(9999L)
            // A custom prefix overrides the mascot's own ticker. For example, prefix "Go", 5
            // keystrokes and 100dp gives "Go +5" with no dot, because 100 is below 118.
            if (tickerPrefix.isNotEmpty()) {
                return SpacebarMascotDisplayState(
                    primaryText = when {
                        availableWidthDp < ULTRA_NARROW_WIDTH_DP -> "+$count"
                        else -> "$tickerPrefix +$count"
                    },
                    isActiveTicker = true,
                    showCyberDot = availableWidthDp >= COMPACT_WIDTH_DP,
                )
            }
            return when {
                availableWidthDp < ULTRA_NARROW_WIDTH_DP -> when (mascot) {
                    OverhangMascotKind.NONE -> SpacebarMascotDisplayState(idleBase)
                    OverhangMascotKind.PIXEL_CAT -> SpacebarMascotDisplayState(
                        primaryText = if (parity) "ฅ•ω•_" else "_•ω•ฅ",
                        isActiveTicker = true,
                    )
                    OverhangMascotKind.CYBER_COMBO -> SpacebarMascotDisplayState(
                        primaryText = "⚡$count",
                        isActiveTicker = true,
                    )
                    OverhangMascotKind.ZEN_WOODFISH -> SpacebarMascotDisplayState(
                        primaryText = "+$count",
                        isActiveTicker = true,
                    )
                    OverhangMascotKind.ZONAI_PULSE -> SpacebarMascotDisplayState(
                        primaryText = "◈$count",
                        isActiveTicker = true,
                    )
                }
                availableWidthDp < COMPACT_WIDTH_DP -> when (mascot) {
                    OverhangMascotKind.NONE -> SpacebarMascotDisplayState(idleBase)
                    OverhangMascotKind.PIXEL_CAT -> SpacebarMascotDisplayState(
                        primaryText = if (parity) "ฅ^•ω•^_" else "_^•ω•^ฅ",
                        isActiveTicker = true,
                    )
                    OverhangMascotKind.CYBER_COMBO -> SpacebarMascotDisplayState(
                        primaryText = "SYNC·$count",
                        isActiveTicker = true,
                        showCyberDot = true,
                    )
                    // isEnglishUi changes only the ZEN_WOODFISH text in this tier.
                    OverhangMascotKind.ZEN_WOODFISH -> SpacebarMascotDisplayState(
                        primaryText = if (isEnglishUi) "◉ Zen +$count" else "◉ +$count",
                        isActiveTicker = true,
                    )
                    OverhangMascotKind.ZONAI_PULSE -> SpacebarMascotDisplayState(
                        primaryText = "◈ +$count",
                        isActiveTicker = true,
                        showCyberDot = true,
                    )
                }
                else -> when (mascot) {
                    OverhangMascotKind.NONE -> SpacebarMascotDisplayState(idleBase)
                    OverhangMascotKind.PIXEL_CAT -> SpacebarMascotDisplayState(
                        primaryText = if (parity) "ฅ^•ω•^_" else "_^•ω•^ฅ",
                        isActiveTicker = true,
                    )
                    OverhangMascotKind.CYBER_COMBO -> SpacebarMascotDisplayState(
                        primaryText = "SYNC · $count",
                        isActiveTicker = true,
                        showCyberDot = true,
                    )
                    OverhangMascotKind.ZEN_WOODFISH -> SpacebarMascotDisplayState(
                        primaryText = if (isEnglishUi) "◉ Zen +$count" else "◉ 功德 +$count",
                        isActiveTicker = true,
                    )
                    OverhangMascotKind.ZONAI_PULSE -> SpacebarMascotDisplayState(
                        primaryText = if (isEnglishUi) "◈ ZONAI +$count" else "◈ 秘石共鸣 +$count",
                        isActiveTicker = true,
                        showCyberDot = true,
                    )
                }
            }
        }
        // This is reached when not bursting, or when bursting with no mascot and no prefix. A
        // custom idle label replaces the base label entirely, even when hideDefaultText is false.
        if (idleLabel.isNotEmpty()) {
            return when {
                // A label that has its own line breaks is shown verbatim and the prefix is
                // dropped.
                idleLabel.contains('\n') ->
                    SpacebarMascotDisplayState(idleLabel)
                // Long labels stack the prefix on a second line when two lines are allowed. For
                // example, a 12-character label with prefix "Go" and maxLines 2 gives "label\nGo".
                // Because this case is checked first, 12 to 14 character labels prefer stacking
                // over the suffix form below.
                tickerPrefix.isNotEmpty() && maxLines >= 2 && idleLabel.length >= 12 ->
                    SpacebarMascotDisplayState("${idleLabel}\n$tickerPrefix")
                // Otherwise the prefix becomes a "· prefix" suffix only at full width and for
                // labels of at most 14 characters; in any other case the label is shown alone.
                tickerPrefix.isNotEmpty() && availableWidthDp >= COMPACT_WIDTH_DP && idleLabel.length <= 14 ->
                    SpacebarMascotDisplayState(idleLabel, "· $tickerPrefix")
                else ->
                    SpacebarMascotDisplayState(idleLabel)
            }
        }
        // An ultra-narrow idle spacebar has no room for a token, so the mascot and prefix are
        // dropped.
        if (availableWidthDp < ULTRA_NARROW_WIDTH_DP) {
            return SpacebarMascotDisplayState(
                primaryText = idleBase,
            )
        }
        val mascotToken = when {
            availableWidthDp < COMPACT_WIDTH_DP -> when (mascot) {
                OverhangMascotKind.NONE -> ""
                OverhangMascotKind.PIXEL_CAT -> "^•ﻌ•^"
                OverhangMascotKind.CYBER_COMBO -> "⚡"
                OverhangMascotKind.ZEN_WOODFISH -> "◉"
                OverhangMascotKind.ZONAI_PULSE -> "◈"
            }
            else -> when (mascot) {
                OverhangMascotKind.NONE -> ""
                OverhangMascotKind.PIXEL_CAT -> "ฅ^•ﻌ•^ฅ"
                OverhangMascotKind.CYBER_COMBO -> "⚡SYNC"
                OverhangMascotKind.ZEN_WOODFISH -> "◉"
                OverhangMascotKind.ZONAI_PULSE -> "◈ ZONAI"
            }
        }
        // A custom prefix replaces the mascot token in the idle state too.
        val tokenForDisplay = if (tickerPrefix.isNotEmpty()) tickerPrefix else mascotToken
        return when {
            // When the idle base is empty, for example with hideDefaultText, the token is shown
            // alone; if the token is also empty, the text is empty.
            idleBase.isEmpty() ->
                SpacebarMascotDisplayState(tokenForDisplay)
            tokenForDisplay.isEmpty() ->
                SpacebarMascotDisplayState(idleBase, null, false)
            else ->
                SpacebarMascotDisplayState(
                    primaryText = idleBase,
                    idleSuffix = "· $tokenForDisplay",
                    isActiveTicker = false,
                )
        }
    }
}
