package com.elsalin.ime.ime.predict

/** 补全结果缓存的键，由上下文末尾 + 风格 + 后端类型唯一确定。 */
data class CompletionCacheKey(
    val contextTail: String, // tail of the context
    val styleId: String,
    val backendId: String = "cloud",
)
