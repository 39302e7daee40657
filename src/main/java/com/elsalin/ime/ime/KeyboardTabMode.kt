package com.elsalin.ime.ime

/**
 * Main 键盘三个 tab：语音 / 键盘 / 翻译。
 */
enum class KeyboardTabMode {
    /**
     * Declaration order sets ordinal and entries order, so reordering changes both.
     */
    VOICE,
    QWERTY,
    TRANSLATE,
}
