/*
 * Lists the five voice input modes, each with a Chinese display label.
 */
package com.elsalin.ime.data

enum class VoiceIntentMode(val label: String) {
    DICTATE("口述净写"),
    HELP_ME_WRITE("帮我写"),
    SPEAK_TO_EDIT("语音编辑"),
    TRANSLATE("实时快译"),
    JEV_COPILOT("Jev 军师")
}
