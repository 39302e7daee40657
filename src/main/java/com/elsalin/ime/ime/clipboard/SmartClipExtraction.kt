package com.elsalin.ime.ime.clipboard

/** 一次提取结果 */
data class SmartClipExtraction(
    val kind: SmartClipKind,
    val extractedValue: String,
    val chipLabel: String,
)
