/*
 * Reloads the official bazaar catalog and then the live market stats, writing both into
 * caller-held Compose state so the observing screens recompose.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elsalin.ime.bazaar.BazaarFetchedCatalog
import com.elsalin.ime.bazaar.BazaarMarketStats
import com.elsalin.ime.bazaar.ThemeGitBazaarClient

suspend fun refreshOfficialBazaar(
    context: Context,
    officialOrCustomCatalog: MutableState<BazaarFetchedCatalog?>,
    liveServerStats: MutableState<Map<String, BazaarMarketStats>>
) {
    // The catalog is assigned unconditionally, so whatever the client returns replaces the one on
    // screen.
    officialOrCustomCatalog.value = ThemeGitBazaarClient.refreshOfficialCatalog(context)
    val stats = ThemeGitBazaarClient.fetchLiveMarketStats()
    // An empty stats map leaves the previously shown stats in place.
    if (stats.isNotEmpty()) liveServerStats.value = stats
}
