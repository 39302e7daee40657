package com.elsalin.ime.ime.predict

/** 英文联想的完整结果，包含当前前缀、需要替换的长度和候选词列表。 */
data class EnglishSuggestionResult(
    val prefix: String,
    val replaceLength: Int,
    val suggestions: List<String>,
)
