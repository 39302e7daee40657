/*
 * Pairs a custom keyboard layout spec with its bazaar market stats.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.core.theme.CustomKeyboardLayoutSpec
import com.elsalin.ime.bazaar.BazaarMarketStats

internal data class MarketLayoutEntry(
    val spec: CustomKeyboardLayoutSpec,
    val stats: BazaarMarketStats
)
