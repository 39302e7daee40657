/*
 * The two voice routes offered: on-device offline recognition or a cloud API.
 */
package com.elsalin.ime.ui.screens

internal enum class OnboardingVoiceRoute {
    LOCAL_OFFLINE,
    CLOUD_API
}
