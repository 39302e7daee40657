package com.elsalin.ime.ime.predict

/**
 * 一条 bigram 使用记录。
 */
data class BigramRecord(
    val prevWord: String,     // previous word
    val nextWord: String,     // following word
    val count: Int,           // 使用次数
    val lastUsedMs: Long,     // last use timestamp (ms)
)
