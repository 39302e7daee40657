/*
 * Three outcomes of the voice step: ready, offline model downloading, or skipped.
 */
package com.elsalin.ime.ui.screens

internal enum class OnboardingStep3Result {
    VOICE_READY,
    OFFLINE_DOWNLOADING,
    SKIPPED_TYPING_ONLY
}
