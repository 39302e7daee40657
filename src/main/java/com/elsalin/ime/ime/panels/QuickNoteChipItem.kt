package com.elsalin.ime.ime.panels

/**
 * 速记标签的三种文案（zh-CN / en / zh-TW）。
 */
internal data class QuickNoteChipItem(
    val zhCn: String,
    val en: String,
    val zhTw: String,
)
