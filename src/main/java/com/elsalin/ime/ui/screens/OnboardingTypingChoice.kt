/*
 * Typing schemes; PINYIN_26, PINYIN_T9 and DOUBLE_FLYPY count as pinyin and add the dict step.
 */
package com.elsalin.ime.ui.screens

enum class OnboardingTypingChoice {
    ENGLISH_QWERTY,
    PINYIN_26,
    PINYIN_T9,
    DOUBLE_FLYPY,
    CODETABLE
}
