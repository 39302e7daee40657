/*
 * Fetches the live stats text, which may be null, and lets parseLiveStatsJson turn it into a keyed
 * map.
 */
package com.elsalin.ime.bazaar

suspend fun loadLiveMarketStats(
    httpFetcher: (url: String) -> String?
): Map<String, BazaarMarketStats> {
    val text = httpFetcher("https://typefree.example/api/v1/bazaar/stats")
    return ThemeGitBazaarClient.parseLiveStatsJson(text)
}
