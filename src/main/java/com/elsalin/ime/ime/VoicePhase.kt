/*
 * The voice states form a closed set; because the interface is sealed, a when over VoicePhase can
 * cover every case without an else branch.
 */
package com.elsalin.ime.ime

sealed interface VoicePhase {
    data object Idle : VoicePhase
    data class Recording(val isHandsFree: Boolean) : VoicePhase
    data class Processing(val stageText: String) : VoicePhase
    data class SuccessToast(val preview: String, val latencyMs: Long) : VoicePhase
    data class Error(
        val message: String,
        val canRetryAudio: Boolean,
        val needsApiSetup: Boolean,
        val needsMicPermission: Boolean,
    ) : VoicePhase
}
