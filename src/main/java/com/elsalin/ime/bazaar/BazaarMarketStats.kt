package com.elsalin.ime.bazaar

/**
 * 样式集市市场统计数据。
 */
data class BazaarMarketStats(
    val downloadsTotal: Int = 0,
    val downloads7d: Int = 0,
    val stars: Int = 0,
    val updatedAt: String = "",
)
