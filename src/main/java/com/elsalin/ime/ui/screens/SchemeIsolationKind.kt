package com.elsalin.ime.ui.screens

/**
 * 方案隔离原因类别
 *
 * - XIAOHE_YINXING: 小鹤音形
 * - CUSTOM_CODETABLE: 自定义码表
 * - PINYIN_OR_DOUBLE_PINYIN: 全拼/双拼
 */
internal enum class SchemeIsolationKind {
    /**
     * Declaration order sets ordinal, so reordering changes ordinal and compareTo results.
     */
    XIAOHE_YINXING,
    CUSTOM_CODETABLE,
    PINYIN_OR_DOUBLE_PINYIN
}
