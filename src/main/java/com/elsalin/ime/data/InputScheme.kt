/*
 * Lists the input schemes, each with a label, a badge, whether it runs through Rime, a default
 * fixed candidate order and a Rime schema ID.
 */
package com.elsalin.ime.data

enum class InputScheme(
    val label: String,
    val shortBadge: String,
    val usesRime: Boolean,
    val defaultFixedOrder: Boolean,
    /**
     * Rime 方案 ID；不使用 Rime 的方案为空字符串。
     */
    val rimeSchemaId: String = "",
) {
    RIME_PINYIN("全拼（雾凇拼音）", "拼", true, false, rimeSchemaId = "rime_ice"),
    RIME_T9_PINYIN("九键拼音（雾凇 T9）", "九", true, false, rimeSchemaId = "t9"),
    RIME_DOUBLE_PINYIN_FLYPY("小鹤双拼（整句）", "拼", true, false, rimeSchemaId = "double_pinyin_flypy"),
    /**
     * The only scheme without Rime: fixed order is on by default, and rimeSchemaId stays empty.
     */
    FLYPY_TABLE("小鹤音形（四码）", "鹤", false, true),
    RIME_CUSTOM("自定义 Rime 方案", "拼", true, false, rimeSchemaId = "custom"),
    ;

    /**
     * Emoji suggestions are off for RIME_CUSTOM and FLYPY_TABLE.
     */
    val supportsEmojiSuggestions: Boolean
        get() = this == RIME_PINYIN || this == RIME_T9_PINYIN || this == RIME_DOUBLE_PINYIN_FLYPY
}
