/*
 * Sends all local AI logging to android.util.Log under one tag and wraps every call in
 * runCatching, so a logging failure never reaches the caller. Debug output is dropped while
 * redactPayloads is true, but info, warning and error messages always go through. safePreview is
 * meant for putting user text into those messages.
 */
package com.elsalin.ime.localai

import android.util.Log

/**
 * 本地 AI 进程日志门面，基于 `android.util.Log`。
 *
 * 默认脱敏：[redactPayloads] 为 true 时不输出 debug 日志，[safePreview] 只给出文本长度。
 */
object LocalAiLog {

    private const val TAG = "TypeFreeLocalAi"

    /**
     * 是否脱敏用户文本：为 true 时 [d] 不输出，[safePreview] 只返回长度。
     */
    @Volatile
    var redactPayloads: Boolean = true

    fun d(message: String) {
        if (redactPayloads) return
        runCatching { Log.d(TAG, message) }
    }

    fun i(message: String) {
        runCatching { Log.i(TAG, message) }
    }

    fun w(message: String, throwable: Throwable? = null) {
        runCatching {
            if (throwable != null) Log.w(TAG, message, throwable) else Log.w(TAG, message)
        }
    }

    fun e(message: String, throwable: Throwable? = null) {
        runCatching {
            if (throwable != null) Log.e(TAG, message, throwable) else Log.e(TAG, message)
        }
    }

    /**
     * 生成预览：脱敏时返回 `<redacted:Nch>`，否则最多保留前 [maxChars] 个字符。
     */
    fun safePreview(text: String, maxChars: Int = 24): String {
        // For example, the text "hello" becomes "<redacted:5ch>", so only its length is shown.
        if (redactPayloads) return "<redacted:${text.length}ch>"
        // A 30-character text with the default maxChars of 24 keeps its first 24 characters and
        // adds "...".
        return if (text.length <= maxChars) text else text.take(maxChars) + "..."
    }
}
