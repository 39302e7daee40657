/*
 * Onboarding stages in display order; PINYIN_DICT_PACKS is reached only in pinyin flows.
 */
package com.elsalin.ime.ui.screens

internal enum class OnboardingStage {
    ENABLE_SWITCH,
    TYPING_SCHEME,
    PINYIN_DICT_PACKS,
    VOICE_AI_ROUTE,
    LIVE_TRIAL
}
