/*
 * Fetches live market stats and stores them in the given Compose state.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import com.elsalin.ime.bazaar.BazaarMarketStats
import com.elsalin.ime.bazaar.ThemeGitBazaarClient

internal suspend fun loadLiveServerStats(
    liveServerStats: MutableState<Map<String, BazaarMarketStats>>,
) {
    val live = ThemeGitBazaarClient.fetchLiveMarketStats()
    // An empty map leaves the stats already held in place.
    if (live.isNotEmpty()) liveServerStats.value = live
}
