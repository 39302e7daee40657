/*
 * Maps an input scheme and mode to a stats key, and a stats key to a display name.
 */
package com.elsalin.ime.data.stats

import com.elsalin.ime.data.InputScheme

object SchemeStatsKeys {
    const val ENGLISH_DIRECT = "ENGLISH"

    /**
     * Outside Chinese mode every scheme collapses to ENGLISH_DIRECT; otherwise the enum constant
     * name is the key.
     */
    fun fromInputScheme(scheme: InputScheme, isChineseMode: Boolean): String {
        return if (!isChineseMode) ENGLISH_DIRECT else scheme.name
    }

    fun displayNameForKey(key: String): String {
        // Unknown keys fall back to the key string itself.
        return when (key) {
            ENGLISH_DIRECT -> "英文直输"
            "RIME_PINYIN" -> "雾凇全拼"
            "RIME_DOUBLE_PINYIN_FLYPY" -> "小鹤双拼"
            "RIME_T9_PINYIN" -> "九键拼音"
            "FLYPY_TABLE" -> "小鹤音形"
            "RIME_CUSTOM" -> "自定义码表"
            else -> key
        }
    }
}
