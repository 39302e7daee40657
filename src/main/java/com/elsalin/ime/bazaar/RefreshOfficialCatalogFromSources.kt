/*
 * Refreshes the official catalog from a fixed index URL, then from the default repository's
 * candidate roots joined with bazaar/index.json, tried in that order. The first text that parses
 * to a non-empty Success is cached under filesDir and its catalog is returned. If no source does,
 * the cached or bundled catalog is loaded instead.
 */
package com.elsalin.ime.bazaar

import android.content.Context

/**
 * 从官方清单与市场默认仓库刷新主题列表。
 */
suspend fun refreshOfficialCatalogFromSources(
    context: Context,
    httpFetcher: (url: String) -> String?
): BazaarFetchedCatalog? {
    val sources = mutableListOf(
        "https://typefree.example/bazaar/index.json"
    )
    // 仅市场默认仓库作为补充（读 bazaar/index.json）
    val defaultRepo = "example-owner/typefree-bazaar"
    ThemeGitBazaarClient.resolveCandidateRawBases(defaultRepo).forEach { base ->
        sources.add("$base/bazaar/index.json")
    }

    for (url in sources) {
        val indexText = httpFetcher(url) ?: continue
        val result = ThemeGitBazaarClient.parseFetchedPayload(defaultRepo, indexText, httpFetcher)
        if (result is BazaarFetchResult.Success &&
            (result.catalog.themes.isNotEmpty() || result.catalog.layouts.isNotEmpty())
        ) {
            ThemeGitBazaarClient.persistOfficialCatalogCache(context.filesDir, indexText)
            return result.catalog
        }
    }
    return ThemeGitBazaarClient.loadCachedOrBundledCatalog(context)
}
