package com.elsalin.ime.bazaar

/**
 * 一次拉取得到的集市清单：来源标签、主题与配列条目，以及拉取过程中的审计提示。
 */
data class BazaarFetchedCatalog(
    val sourceLabel: String,
    val themes: List<BazaarThemeItem>,
    val layouts: List<BazaarLayoutItem>,
    val auditWarnings: List<String> = emptyList(),
)
