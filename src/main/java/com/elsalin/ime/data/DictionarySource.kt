/*
 * Enumerates where a dictionary entry came from; each constant carries a Chinese label string.
 */
package com.elsalin.ime.data

enum class DictionarySource(val label: String) {
    MANUAL("手动添加"),
    AUTO_LEARNED("自动学习")
}
