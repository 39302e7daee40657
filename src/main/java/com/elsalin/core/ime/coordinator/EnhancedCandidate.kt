package com.elsalin.core.ime.coordinator

/** 增强候选词 */
data class EnhancedCandidate(
    val displayText: String,              // 候选栏显示文本
    val commitText: String = displayText,  // 上屏文本
    val codeHint: String = "",            // 辅助码提示
    val action: CommitAction = CommitAction.PlainText(commitText)
)
