package com.elsalin.core.ime.coordinator

/**
 * 斜杠片段数据类
 */
data class SlashSnippetEntry(val code: String, val title: String, val content: String)
