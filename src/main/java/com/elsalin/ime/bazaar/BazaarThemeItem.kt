package com.elsalin.ime.bazaar

import com.elsalin.core.theme.KeyboardThemeSpec

/**
 * 样式集市展示项：对单个 ThemeSpec 及其来源仓库/校验信息的封装。
 */
data class BazaarThemeItem(
    val spec: KeyboardThemeSpec,
    val sourceRepo: String,
    val sha256: String,
    val auditWarnings: Int,
    val stats: BazaarMarketStats = BazaarMarketStats(),
)
