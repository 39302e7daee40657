/*
 * Turns a typed repository reference into a bazaar catalog by probing candidate raw URLs through
 * the caller's fetcher. The trimmed input is resolved to root URLs. A lone root ending in a known
 * file extension (case-insensitive) is fetched and parsed directly. Otherwise each root is paired
 * with a fixed list of relative paths, in order. The first non-empty Success wins, and if none
 * appears a Failure message is returned.
 */
package com.elsalin.ime.bazaar

/**
 * 解析并拉取指定 Git 仓库索引。
 *
 * @param urlFetcher 传入 URL，返回响应文本；失败返回 null
 */
suspend fun fetchFromGitSourceResult(
    sourceInput: String,
    urlFetcher: (url: String) -> String?
): BazaarFetchResult {
    val source = sourceInput.trim()
    if (source.isEmpty()) return BazaarFetchResult.Failure("请输入 Git 仓库地址（如 owner/repo 或完整 URL）")
    val roots = ThemeGitBazaarClient.resolveCandidateRawBases(source)
    if (roots.isEmpty()) {
        return BazaarFetchResult.Failure("仓库格式不正确，支持 owner/repo、GitHub/Gitee 链接或 index.json 直链")
    }
    // A direct file link returns whatever the parse gives, even an empty or failed result.
    if (roots.size == 1 && (roots[0].endsWith(".json", true) ||
            roots[0].endsWith(".tftheme", true) ||
            roots[0].endsWith(".tflayout", true) ||
            roots[0].endsWith(".txt", true))
    ) {
        val text = urlFetcher(roots[0])
            ?: return BazaarFetchResult.Failure("无法拉取目标文件：${roots[0]}")
        return ThemeGitBazaarClient.parseFetchedPayload(source, text, urlFetcher)
    }

    val relCandidates = listOf(
        "bazaar/index.json",
        "index.json",
        "themes.txt",
        "theme.json",
        "layout.json"
    )
    for (root in roots) {
        for (rel in relCandidates) {
            val payloadUrl = "$root/$rel"
            val payloadText = urlFetcher(payloadUrl) ?: continue
            val result = ThemeGitBazaarClient.parseFetchedPayload(source, payloadText, urlFetcher, root, rel)
            // An empty Success does not stop the search; the next path or root is tried.
            if (result is BazaarFetchResult.Success &&
                (result.catalog.themes.isNotEmpty() || result.catalog.layouts.isNotEmpty())
            ) {
                return result
            }
        }
    }
    return BazaarFetchResult.Failure("未在该仓库中找到有效的 index.json、themes.txt、theme.json 或 layout.json")
}
