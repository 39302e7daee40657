package com.elsalin.ime.ime.clipboard

/**
 * 大一统剪贴板 — 动态分词（选词组词）与多选组合工具
 *
 * 词典优先 + 局部窗口回退 + 实体保护（实体不拆）。
 */
data class BigBangToken(
    val index: Int,
    val text: String,
    val isPunctuation: Boolean = false,
    /** 邮箱 / URL / 链接 / 编号 / 英文数字组合，不拆开、合并时尽量保留分隔 */
    val isEntity: Boolean = false,
)
