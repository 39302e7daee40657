package com.elsalin.ime.ime.chrome

/**
 * Visibility flags and labels for the start cluster of the top bar.
 */
data class TopBarLeftSlotState(
    val showUndoButton: Boolean,
    val showClipboardQuickPaste: Boolean,
    val showVoicePenPill: Boolean,
    val voicePenLabel: String,
    val showJevCopilotPill: Boolean = false,
    val showClipboardButton: Boolean = true,
    val showStyleBadge: Boolean = false,
    val showQwertyHoldVoiceCapsule: Boolean = false,
)
