/*
 * Bundles the tab mode and editor flags chosen for the starting keyboard.
 */
package com.elsalin.ime.ime

data class InitialKeyboardResolution(
    val tabMode: KeyboardTabMode,
    val flypyChineseMode: Boolean,
    val muteVoiceForEditor: Boolean,
)
