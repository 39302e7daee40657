package com.elsalin.ime.ime.autofill

/**
 * 这里定义“要申请的建议槽位数量 + IME侧按文本 sizeSpec 做的 chip 尺寸”。
 */
data class InlineRequestPlan(
    /**
     * 建议槽位数量。
     */
    val maxSuggestionCount: Int,
    /**
     * IME侧按文本 sizeSpec 做的 regular chip spec 列表。
     */
    val regularChipSpecs: List<InlineChipSizeBoundsPx>,
    /**
     * IME侧按文本 sizeSpec 做的 tooltip chip spec。
     */
    val tooltipSpec: InlineChipSizeBoundsPx,
    /**
     * AndroidX(Jetpack) inline 呈现规范占位。
     */
    val styleSpec: JetpackInlineStyleSpec,
    /**
     * 当前传入的主题态。
     */
    val isDarkTheme: Boolean,
)
