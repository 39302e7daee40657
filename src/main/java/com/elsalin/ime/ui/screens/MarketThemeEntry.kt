/*
 * Pairs a keyboard theme spec with its bazaar market stats.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.core.theme.KeyboardThemeSpec
import com.elsalin.ime.bazaar.BazaarMarketStats

internal data class MarketThemeEntry(
    val spec: KeyboardThemeSpec,
    val stats: BazaarMarketStats
)
