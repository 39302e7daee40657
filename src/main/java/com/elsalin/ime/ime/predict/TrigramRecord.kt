package com.elsalin.ime.ime.predict

/** One learned (prevPrevWord, prevWord) → nextWord continuation with its use count. */
data class TrigramRecord(
    val prevPrevWord: String,
    val prevWord: String,
    val nextWord: String,
    val count: Int = 1,
    val lastUsedMs: Long = System.currentTimeMillis(),
)
