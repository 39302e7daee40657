/*
 * Immutable result of one chat-model call: the reply text, a diagnostic log, optional token usage,
 * the model name and two timings in milliseconds.
 */
package com.elsalin.ime.network

import com.elsalin.ime.data.stats.TokenUsage

data class ChatCallOutcome(
    val text: String,
    val diagnosticLog: String,
    val tokenUsage: TokenUsage? = null,
    val modelName: String = "",
    /** 首字延迟（ms）。 */
    val ttftMs: Long = 0,
    /** 生成耗时（ms）。 */
    val genMs: Long = 0
)
