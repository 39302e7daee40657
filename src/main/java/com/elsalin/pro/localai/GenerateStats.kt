package com.elsalin.pro.localai

/**
 * Generation result returned by [LlamaNativeBridge.nativeGenerate].
 */
data class GenerateStats(
    val text: String,
    val ttftMs: Long,
    val totalMs: Long,
    val totalTokens: Int,
    val aborted: Boolean = false,
    val errorMessage: String? = null
)
