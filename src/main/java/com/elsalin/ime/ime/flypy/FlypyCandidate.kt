/*
 * One candidate; displayText differs from text only when given explicitly.
 */
package com.elsalin.ime.ime.flypy

data class FlypyCandidate(
    /** 上屏写入输入框的文字。 */
    val text: String,
    /** 编码提示；默认为空。 */
    val codeHint: String = "",
    /** 候选栏展示的文字，默认同 [text]。 */
    val displayText: String = text,
)
