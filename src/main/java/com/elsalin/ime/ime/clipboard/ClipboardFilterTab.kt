package com.elsalin.ime.ime.clipboard

/**
 * 剪贴板 Tab 筛选状态：全部 → 常用 → 提取
 */
enum class ClipboardFilterTab(val label: String) {
    /**
     * Labels are display text, emoji included; entries follow the tab order above.
     */
    ALL("全部"),
    PINNED("📌 常用"),
    SMART("✨ 提取"),
}
