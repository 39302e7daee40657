/*
 * Five fixed sub-panel values, with NONE used as a value instead of null.
 */
package com.elsalin.ime.ime

enum class VoiceSubPanel {
    NONE,
    HELP_ME_WRITE,
    SPEAK_TO_EDIT,
    JEV_COPILOT,
    ASK_AI_CARD,
}
