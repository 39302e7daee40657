package com.elsalin.ime.bazaar

import com.elsalin.core.theme.CustomKeyboardLayoutSpec

/**
 * 样式集市展示项：对单个配列及其来源仓库/校验信息的封装。
 */
data class BazaarLayoutItem(
    val spec: CustomKeyboardLayoutSpec,
    val sourceRepo: String,
    val sha256: String,
    val auditWarnings: Int,
    val stats: BazaarMarketStats = BazaarMarketStats(),
)
